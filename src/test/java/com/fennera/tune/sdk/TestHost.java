package com.fennera.tune.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.e;

import android.content.Context;
import android.os.Looper;

import com.fennera.tune.stubs.AdPlatformServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests and the example runner share: the ad platform stand-in, a clean SDK for each test,
 * and waiting for the SDK's threads while its delays run on the main looper.
 */
public final class TestHost {

    /** Starts the platform stand-in (once) and clears what an earlier test left behind. */
    public static AdPlatformServer cleanStart() throws Exception {
        AdPlatformServer server = AdPlatformServer.start();
        server.reset();
        System.clearProperty("gms.ads.id");
        System.clearProperty("gms.ads.limitAdTracking");
        ReflectionHelpers.setStaticField(MobtuneSDK.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventWrapper.class, "mEventList", null);
        return server;
    }

    /** Runs what is due on the main looper until done; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** After init: the platform answers first, then the SDK's 100 ms timer asks for the AUID. */
    public static void awaitAuid(Context app) throws InterruptedException {
        waitFor("the SDK info", () -> !e.c(app, "SECRET_KEY").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the AUID", () -> !CommonUtils.getAUID(app).isEmpty());
    }

    /** Gives the SDK's threads time to act, before a check that they did nothing. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
    }

    /** The events of all batches, in the order the platform received them. */
    public static List<JSONObject> events(List<Map<String, String>> batches) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Map<String, String> batch : batches) {
            JSONArray data = new JSONArray(batch.get("trackingDatas"));
            for (int i = 0; i < data.length(); i++) events.add(data.getJSONObject(i));
        }
        return events;
    }
}
