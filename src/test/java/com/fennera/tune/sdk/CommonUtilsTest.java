/*
 * Checks CommonUtils against the local platform server: storing the device ad ID or a fallback
 * UUID, when an AUID is requested or kept, and the text helpers for time and HTTP. Each test
 * starts from TestHost.cleanStart() and sets stored values through e first. It then calls
 * CommonUtils and polls with waitFor, because the SDK finishes its work on other threads.
 */
package com.fennera.tune.sdk;

import static com.fennera.tune.sdk.TestHost.settle;
import static com.fennera.tune.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.a.b.e;

import android.app.Application;

import com.fennera.tune.stubs.AdPlatformServer;

import java.text.SimpleDateFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * One day in milliseconds, used to age the stored AUID time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private AdPlatformServer server;

    @Rule
    public final MockWebServer web = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server = TestHost.cleanStart();
    }

    @Test
    public void adIdIsStoredFromTheDevice() throws Exception {
        String adId = "0b4a3f6e-2c1d-4e5f-8a9b-7c6d5e4f3a2b";
        // AdvertisingIdClient reads the device ad ID from this system property.
        System.setProperty("gms.ads.id", adId);
        CommonUtils.getAdId(app);
        waitFor("the ad ID", () -> adId.equals(e.c(app, "Key.ADID")));
    }

    @Test
    public void limitedTrackingKeepsTheStoredAdId() throws Exception {
        System.setProperty("gms.ads.id", "AD-2");
        // With limit tracking on, the device's AD-2 is not taken, and the stored AD-1 must
        // survive.
        System.setProperty("gms.ads.limitAdTracking", "true");
        e.a(app, "Key.ADID", "AD-1");
        // The platform's key lets the AUID request that ends the lookup be deciphered and
        // answered.
        e.a(app, "SECRET_KEY", server.key);
        CommonUtils.getAdId(app);
        // The lookup ends by asking for the AUID, with the ad ID that it kept.
        waitFor("the AUID", () -> !CommonUtils.getAUID(app).isEmpty());
        assertEquals("AD-1", e.c(app, "Key.ADID"));
    }

    @Test
    public void unusableAdIdsTakeOneStableUuid() throws Exception {
        // The first lookup, with tracking limited, creates the UUID. The later lookups, with
        // tracking allowed but an unusable device ID, must each get that same UUID back, and it is
        // kept under Key.UUID.
        System.setProperty("gms.ads.limitAdTracking", "true");
        String uuid = fallbackAdId("AD-1");
        System.setProperty("gms.ads.limitAdTracking", "false");
        assertEquals(uuid, fallbackAdId(""));
        assertEquals(uuid, fallbackAdId("00000000-0000-0000-0000-000000000000"));
        assertEquals(uuid, fallbackAdId(null));
        assertEquals(uuid, e.c(app, "Key.UUID"));
    }

    /**
     * Sets or clears the device ID property and empties the stored ad ID so the lookup must fill
     * it again, then returns what the lookup stored.
     */
    private String fallbackAdId(String deviceAdId) throws Exception {
        if (deviceAdId == null) System.clearProperty("gms.ads.id");
        else System.setProperty("gms.ads.id", deviceAdId);
        e.a(app, "Key.ADID", "");
        CommonUtils.getAdId(app);
        waitFor("the fallback ad ID", () -> !e.c(app, "Key.ADID").isEmpty());
        return e.c(app, "Key.ADID");
    }

    @Test
    public void auidIsIssuedForTheEncipheredAdId() throws Exception {
        e.a(app, "Key.ADID", "AD-1");
        e.a(app, "SECRET_KEY", server.key);
        long before = System.currentTimeMillis();
        CommonUtils.onConnectGetAUID_API(app);
        waitFor("the AUID", () -> !CommonUtils.getAUID(app).isEmpty());
        // The stored request time is epoch milliseconds as text, set no earlier than the start of
        // the call.
        assertTrue(Long.parseLong(e.c(app, "Key.AUID_GET_TIME")) >= before);
    }

    @Test
    public void auidIsRequestedOnceItsPeriodIsOver() throws Exception {
        e.a(app, "Key.ADID", "AD-1");
        e.a(app, "Key.AUID", "AU-OLD");
        // The AUID is two days old, so it falls inside the three-day period set below.
        e.a(app, "Key.AUID_GET_TIME", String.valueOf(System.currentTimeMillis() - 2 * DAY));
        e.a(app, "SECRET_KEY", server.key);
        CommonUtils.onConnectGetAUID_API(app);
        e.a(app, "Key.FENNERA_MEDIA_AUID_FQ_VALUE", 3);
        CommonUtils.onConnectGetAUID_API(app);
        settle();
        // After settle(), neither the call with the period unset (read as 0) nor the call with the
        // three-day period has replaced AU-OLD.
        assertEquals("AU-OLD", CommonUtils.getAUID(app));

        // The refresh flag makes the period one day.
        e.a(app, "Key.FENNERA_AUID_REFRESH", true);
        // Two days old against a one-day period, so this call asks the platform, and a new AUID
        // replaces AU-OLD.
        CommonUtils.onConnectGetAUID_API(app);
        waitFor("the new AUID", () -> !"AU-OLD".equals(CommonUtils.getAUID(app)));
    }

    @Test
    public void anUnparsableTimeBecomesZeroAndARefusedRequestKeepsTheAuid() throws Exception {
        e.a(app, "Key.ADID", "AD-1");
        e.a(app, "Key.AUID", "AU-OLD");
        // An unparsable time and a key the server can't decipher with: the server refuses the
        // request.
        e.a(app, "Key.AUID_GET_TIME", "yesterday");
        e.a(app, "SECRET_KEY", "NOT-THE-PLATFORM");
        CommonUtils.onConnectGetAUID_API(app);
        // Checked right after the call returns, so the time is rewritten as "0" before any reply
        // arrives.
        assertEquals("0", e.c(app, "Key.AUID_GET_TIME"));
        waitFor("the AUID request", () -> server.auidRequests.get() > 0);
        settle();
        // The refused reply leaves the stored AUID as it was.
        assertEquals("AU-OLD", CommonUtils.getAUID(app));
    }

    @Test
    public void getTimeIsNowAsText() throws Exception {
        // Cut to whole seconds because the getTime() text has none. For example, 12:00:00.750
        // becomes 12:00:00.000, so a time parsed from that same second still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(CommonUtils.getTime()).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void getHtmlAndPostDataReadEachLineOrGiveEmptyText() throws Exception {
        web.enqueue(new MockResponse().setBody("a\nb"));
        web.enqueue(new MockResponse().setBody("c"));
        String url = web.url("/page").toString();

        // Each line read gets a line break after it, so the body "a\nb" comes back as "a\nb\n".
        // getHtml sends a GET and postData a POST.
        assertEquals("a\nb\n", CommonUtils.getHtml(url));
        assertEquals("GET", web.takeRequest().getMethod());
        assertEquals("c\n", CommonUtils.postData(url));
        assertEquals("POST", web.takeRequest().getMethod());

        // With the server shut down, both calls fail to connect and give empty text instead of
        // throwing.
        web.shutdown();
        assertEquals("", CommonUtils.getHtml(url));
        assertEquals("", CommonUtils.postData(url));
    }
}
