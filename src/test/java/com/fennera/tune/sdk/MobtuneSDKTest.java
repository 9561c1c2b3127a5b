/*
 * Checks MobtuneSDK's public entry points against the local platform server: init's argument
 * checks, the stored media key and single instance, the once-a-day SDK info request and what it
 * stores, the install referrer sent once, and how setWebView prepares a WebView. Each test begins
 * with TestHost.cleanStart(), which clears the SDK's static instance and event queue. Replies are
 * handled on other threads, so tests wait on the server's records or on stored values.
 */
package com.fennera.tune.sdk;

import static com.fennera.tune.sdk.TestHost.awaitAuid;
import static com.fennera.tune.sdk.TestHost.events;
import static com.fennera.tune.sdk.TestHost.settle;
import static com.fennera.tune.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import a.a.a.b.Today;
import a.a.a.b.e;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fennera.tune.stubs.AdPlatformServer;
import com.fennera.tune.stubs.PlayStoreReferrer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobtuneSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdPlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.cleanStart();
    }

    @Test
    public void initStoresTheMediaKeyAndBuildsTheInstanceThatGetReturns() {
        // With logging off, init writes nothing under the mobtune_sdk tag, and after setLog(true)
        // a second init does. The flag is static, so it is set back off at the end.
        MobtuneSDK.setLog(false);
        MobtuneSDK sdk = MobtuneSDK.init(app, "MEDIA_01");
        assertTrue(ShadowLog.getLogsForTag("mobtune_sdk").isEmpty());

        assertNotNull(sdk);
        assertEquals("MEDIA_01", e.c(app, "Key.MEDIA_CODE"));
        // The instance init returns is the one get() gives for a context; get(null) gives null.
        assertSame(sdk, MobtuneSDK.get(app));
        assertNull(MobtuneSDK.get(null));

        MobtuneSDK.setLog(true);
        MobtuneSDK.init(app, "MEDIA_01");
        assertFalse(ShadowLog.getLogsForTag("mobtune_sdk").isEmpty());
        MobtuneSDK.setLog(false);
    }

    @Test
    public void initRefusesANullContextOrAnEmptyMediaKey() {
        assertThrows(IllegalArgumentException.class, () -> MobtuneSDK.init(null, "MEDIA_01"));
        assertThrows(IllegalArgumentException.class, () -> MobtuneSDK.init(app, ""));
    }

    @Test
    public void sdkInfoStoresThePeriodTheDayTheKeyAndTheRefreshFlag() throws Exception {
        // The reply gives a three-day AUID period and refresh=Y in its domain URL.
        server.auidPeriod = 3;
        server.refresh = "Y";
        MobtuneSDK.init(app, "MEDIA_01");
        waitFor("the SDK info", () -> e.a(app, "Key.FENNERA_AUID_REFRESH"));
        // The app key sent with the SDK info request is the media key given to init.
        assertEquals("MEDIA_01", server.sdkInfoAppKeys.get(0));

        assertEquals(3, e.b(app, "Key.FENNERA_MEDIA_AUID_FQ_VALUE"));
        // Stored from the reply: the period, today's date as yyyyMMdd, and the key taken from the
        // domain URL.
        assertEquals(Today.date(), e.c(app, "Key.FENNERA_URL_LIST_DOWNLOAD_SAVE_DATE"));
        assertEquals(server.key, e.c(app, "SECRET_KEY"));

        // Another day, a reply with refresh=N and no key: the flag clears, the stored key stays.
        e.a(app, "Key.FENNERA_URL_LIST_DOWNLOAD_SAVE_DATE", "19990101");
        e.a(app, "SECRET_KEY", "KEPT");
        server.refresh = "N";
        server.handsOutKey = false;
        MobtuneSDK.init(app, "MEDIA_01");
        // The flag turning false shows that the second reply was handled; the stored key is still
        // checked after it.
        waitFor("the second SDK info", () -> !e.a(app, "Key.FENNERA_AUID_REFRESH"));
        assertEquals("KEPT", e.c(app, "SECRET_KEY"));
    }

    @Test
    public void sdkInfoIsRetriedAfterAFailedReplyAndAskedOnceADay() throws Exception {
        // A reply with resultCode 500: the request is made, but neither the date nor the key is
        // stored, so the next init asks again.
        server.resultCode = 500;
        MobtuneSDK.init(app, "MEDIA_01");
        waitFor("the SDK info request", () -> !server.sdkInfoAppKeys.isEmpty());
        settle();
        assertEquals("", e.c(app, "Key.FENNERA_URL_LIST_DOWNLOAD_SAVE_DATE"));
        assertEquals("", e.c(app, "SECRET_KEY"));

        server.resultCode = 200;
        // With no stored date, this init repeats the request, and it now succeeds.
        MobtuneSDK.init(app, "MEDIA_01");
        waitFor("the retried SDK info", () -> !e.c(app, "SECRET_KEY").isEmpty());

        // The same day: no request, so the platform's new period is not seen.
        server.auidPeriod = 30;
        MobtuneSDK.init(app, "MEDIA_01");
        settle();
        // Still the default period of 7 from the earlier reply, not 30.
        assertEquals(7, e.b(app, "Key.FENNERA_MEDIA_AUID_FQ_VALUE"));
    }

    @Test
    public void theInstallReferrerIsSentOnceAsAnInstallEvent() throws Exception {
        System.setProperty("gms.ads.id", "AD-1");
        // Puts a referrer string in place for the SDK to read at init.
        PlayStoreReferrer.install(app, "utm_source=test");
        MobtuneSDK.init(app, "MEDIA_01");
        awaitAuid(app);
        // out sends the queued install event with it in the first batch.
        MobtuneSDK.setEvent("out");
        waitFor("the first batch", () -> server.batches.size() == 1);

        // A second init must not send the referrer again: its batch holds only out, making three
        // events in all.
        MobtuneSDK.init(app, "MEDIA_01");
        settle();
        MobtuneSDK.setEvent("out");
        waitFor("the second batch", () -> server.batches.size() == 2);

        List<JSONObject> events = events(server.batches);
        assertEquals("install", events.get(0).getString("type"));
        assertEquals("utm_source=test", events.get(0).getString("referer"));
        assertEquals(3, events.size());
    }

    @Test
    public void setWebViewNeedsInitAndAWebViewAndPreparesIt() throws Exception {
        WebView webView = new WebView(app);
        // Before init, setWebView refuses even a real WebView.
        assertThrows(IllegalArgumentException.class, () -> MobtuneSDK.setWebView(webView));

        System.setProperty("gms.ads.id", "AD-1");
        MobtuneSDK.init(app, "MEDIA_01");
        awaitAuid(app);
        // Read before setWebView, so the check below shows the suffix appended to the old string.
        String userAgent = webView.getSettings().getUserAgentString();
        MobtuneSDK.setWebView(webView);

        // setWebView appends ;iapps_aos to the user agent, turns JavaScript on and makes the
        // CookieManager accept cookies.
        assertEquals(userAgent + ";iapps_aos", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // After init, a null WebView is still refused.
        assertThrows(IllegalArgumentException.class, () -> MobtuneSDK.setWebView(null));
    }
}
