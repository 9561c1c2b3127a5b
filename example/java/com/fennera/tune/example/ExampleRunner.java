package com.fennera.tune.example;

import android.content.Intent;
import android.net.Uri;

import com.fennera.tune.sdk.EventWrapper;
import com.fennera.tune.sdk.TestHost;
import com.fennera.tune.stubs.AdPlatformServer;
import com.fennera.tune.stubs.PlayStoreReferrer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric, the host here, and prints what the ad platform received.
 * The host's part: a device ad ID, the Play Store's referrer and the ad platform stand-ins, and
 * time that passes between the user's steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRunner.HostedApplication.class)
public class ExampleRunner {
    private static AdPlatformServer server;

    /** The example app as the host starts it, with the device's services in place first. */
    public static class HostedApplication extends ExampleApplication {
        @Override
        public void onCreate() {
            System.setProperty("gms.ads.id", "38400000-8cf0-11bd-b23e-10b96e40000d");
            try {
                server = AdPlatformServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            PlayStoreReferrer.install(this, "utm_source=example&utm_medium=banner");
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        TestHost.awaitAuid(RuntimeEnvironment.getApplication());

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("example://promo/42"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, deepLink).setup();
        main.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        main.stop();
        second.pause().stop();

        TestHost.waitFor("the batch with out", () -> server.batches.stream().anyMatch(b -> b.get("trackingDatas").contains("\"out\"")));
        EventWrapper.stop();

        System.out.println("The ad platform received " + server.batches.size() + " batches:");
        for (Map<String, String> batch : server.batches) {
            System.out.println("adid=" + batch.get("adid") + " auid=" + batch.get("auid")
                    + " appKey=" + batch.get("appKey") + " platformCd=" + batch.get("platformCd"));
            System.out.println("  trackingDatas=" + batch.get("trackingDatas"));
        }
    }
}
