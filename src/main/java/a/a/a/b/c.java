/*
 * Writes the SDK's log lines under one tag, debug for messages and error with a throwable, only
 * while a shared volatile flag is on. The flag starts off, and any thread may switch it.
 */
package a.a.a.b;

import android.util.Log;

/**
 * The SDK's log, silent until an app turns it on with MobtuneSDK.setLog(true).
 */
public class c {
    private static final String TAG = "mobtune_sdk";
    private static volatile boolean enabled = false;

    public static void a(boolean enable) {
        enabled = enable;
    }

    public static boolean a() {
        return enabled;
    }

    public static void a(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void a(String title, String message) {
        if (enabled) Log.d(TAG, title + " " + message);
    }

    public static void a(String message, Throwable throwable) {
        if (enabled) Log.e(TAG, message, throwable);
    }
}
