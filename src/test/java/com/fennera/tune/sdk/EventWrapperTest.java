/*
 * Checks how EventWrapper queues events and sends them to the tracking path. Ten queued events go
 * as one batch, an out event goes at once, nothing is sent before an AUID exists, and stop() sends
 * what is queued. Screen changes through MobtuneLifecycleCallbacks are checked as visit, pageView
 * and out events. Each test starts clean with a device ad ID set and reads the events of all
 * batches in arrival order.
 */
package com.fennera.tune.sdk;

import static com.fennera.tune.sdk.TestHost.awaitAuid;
import static com.fennera.tune.sdk.TestHost.events;
import static com.fennera.tune.sdk.TestHost.settle;
import static com.fennera.tune.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import a.a.a.b.e;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennera.tune.stubs.AdPlatformServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdPlatformServer server;

    /**
     * Empty screens that give the lifecycle callbacks two distinct class names.
     */
    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.cleanStart();
        // Set after cleanStart(), which clears this property.
        System.setProperty("gms.ads.id", "AD-1");
    }

    @Test
    public void eventsAreSentInBatchesOfTenAndOutAtOnce() throws Exception {
        MobtuneSDK.init(app, "MEDIA_01");
        // Events are sent only with an AUID, so the test waits for init's SDK info and AUID steps
        // first.
        awaitAuid(app);
        for (int i = 1; i <= 10; i++) {
            MobtuneSDK.setEvent("event" + i, new Bundle());
        }
        // The tenth event fills a batch, so exactly one batch goes out without an out event.
        waitFor("the batch of ten", () -> server.batches.size() == 1);
        // out is sent at once, without waiting for ten events.
        MobtuneSDK.setEvent("out");
        waitFor("the out batch", () -> server.batches.size() == 2);

        // Each batch form carries the device ad ID, the AUID, the platform code and the media key
        // given to init.
        Map<String, String> batch = server.batches.get(0);
        assertEquals("AD-1", batch.get("adid"));
        assertEquals(CommonUtils.getAUID(app), batch.get("auid"));
        assertEquals("aos", batch.get("platformCd"));
        assertEquals("MEDIA_01", batch.get("appKey"));
        List<JSONObject> events = events(server.batches);
        // Eleven events in all: ten in the first batch and out alone in the second.
        assertEquals(11, events.size());
        assertEquals("event10", events.get(9).getString("type"));
        assertEquals("out", events.get(10).getString("type"));
    }

    @Test
    public void eventsWaitForAnAuidAndStopSendsWhatIsQueued() throws Exception {
        // With no key in the SDK info reply no AUID is issued, so the out below stays queued.
        server.handsOutKey = false;
        MobtuneSDK.init(app, "MEDIA_01");
        MobtuneSDK.setEvent("out");
        settle();
        assertTrue(server.batches.isEmpty());

        // An AUID written straight into storage lets the queued events be sent.
        e.a(app, "Key.AUID", "AU-1");
        Bundle overrides = new Bundle();
        // A bundle's type replaces the event type, but its dttm is not taken; the SDK sets its
        // own.
        overrides.putString("type", "custom");
        overrides.putString("dttm", "then");
        MobtuneSDK.setEvent("purchase", overrides);
        Bundle withNull = new Bundle();
        withNull.putString("item", null);
        // An event whose bundle holds a null value does not arrive: only two events reach the
        // platform.
        MobtuneSDK.setEvent("dropped", withNull);
        settle();
        // stop() sends the queued out and custom events as one batch, though there are fewer than
        // ten.
        EventWrapper.stop();
        waitFor("the flushed batch", () -> server.batches.size() == 1);

        List<JSONObject> events = events(server.batches);
        assertEquals(2, events.size());
        assertEquals("out", events.get(0).getString("type"));
        assertEquals("custom", events.get(1).getString("type"));
        assertNotEquals("then", events.get(1).getString("dttm"));
        // The batch carries the AUID that was written to storage.
        assertEquals("AU-1", server.batches.get(0).get("auid"));
    }

    @Test
    public void screensSendVisitPageViewAndOut() throws Exception {
        MobtuneSDK.init(app, "MEDIA_01");
        app.registerActivityLifecycleCallbacks(new MobtuneLifecycleCallbacks(app));
        awaitAuid(app);

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("example://promo/42"));
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class, deepLink).setup();
        // Pausing, resuming and pausing the first screen add no events of their own; three events
        // arrive in all.
        first.pause().resume().pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        first.stop();
        second.pause().stop();
        // Each event arrives in its own batch, so none was held for ten. settle() then gives any
        // late event time to show before the count is checked.
        waitFor("three batches", () -> server.batches.size() == 3);
        settle();

        List<JSONObject> events = events(server.batches);
        Map<String, JSONObject> byType = new HashMap<>();
        // Keyed by type; the size check of 3 together with the three lookups shows each type came
        // once.
        for (JSONObject event : events) byType.put(event.getString("type"), event);
        assertEquals(3, events.size());
        // The deep link of the intent that started the first screen goes into the visit event.
        assertEquals("example://promo/42", byType.get("visit").getString("deeplink"));
        assertTrue(byType.get("pageView").getString("pvInName").endsWith("SecondActivity"));
        assertTrue(byType.get("out").getString("pvOutName").endsWith("SecondActivity"));
    }
}
