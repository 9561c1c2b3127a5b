package com.fennera.tune.example;

import android.app.Application;

import com.fennera.tune.sdk.MobtuneLifecycleCallbacks;
import com.fennera.tune.sdk.MobtuneSDK;

/**
 * An app that hosts the SDK: it starts it once and lets it follow the app's screens.
 */
public class ExampleApplication extends Application {
    public static final String MEDIA_KEY = "EXAMPLE_MEDIA_01";

    @Override
    public void onCreate() {
        super.onCreate();
        MobtuneSDK.setLog(true);
        MobtuneSDK.init(this, MEDIA_KEY);
        registerActivityLifecycleCallbacks(new MobtuneLifecycleCallbacks(this));
    }
}
