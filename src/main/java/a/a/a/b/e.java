/*
 * Reads and writes the SDK's string, boolean and int values in one private SharedPreferences file.
 * The a, b and c overloads differ only by value type and by whether they read or write.
 */
package a.a.a.b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored state, all in one SharedPreferences file. An unset value reads as false, 0 or "".
 */
public class e {
    private static final String PREFS_NAME = "mobtune_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void a(Context context, String key, String value) {
        // apply() writes to disk in the background, but a read of the same file right after it
        // already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void a(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void a(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean a(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int b(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static String c(Context context, String key) {
        return prefs(context).getString(key, "");
    }
}
