/*
 * Starts an ad-attribution client once per process. The first construction registers itself as the
 * shared instance, starts EventWrapper, calls CommonUtils.getAdId, requests the media's SDK
 * settings at most once a day, and schedules the AUID request. Separately, the Play install
 * referrer is read once and reported as an "install" event. Host code calls init with the media
 * key before setWebView. setWebView configures the given WebView and, once ADID and AUID are both
 * stored, loads the AUID endpoint in an off-screen WebView to set an _adid cookie. setEvent turns
 * a type and a Bundle into a JSON event for EventWrapper.
 */
package com.fennera.tune.sdk;

import a.a.a.b.HttpRequests;
import a.a.a.b.Network;
import a.a.a.b.Today;
import a.a.a.b.c;
import a.a.a.b.e;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.fennera.tune.sdk.api.SdkUrlInfoJson;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class MobtuneSDK {
    /**
     * Set only inside onCreate, and only while it is null; get and init read it back after
     * construction instead of using the new object directly.
     */
    private static MobtuneSDK mInstance;
    private Context mContext;
    private Context mApplicationContext;

    /**
     * Counts syncCookieAUID retries while ADID or AUID is missing; the n-th retry waits n*200 ms
     * (200, 400, 600 ms...), and this class never resets it.
     */
    private final AtomicInteger RetryCount = new AtomicInteger(0);

    private static String mLandingUrl = "";


    /**
     * onCreate runs before setInstallReferrer, and the referrer lookup still happens when onCreate
     * returns early because an instance already exists.
     */
    private MobtuneSDK(Context context) {
        mContext = context;
        mApplicationContext = context.getApplicationContext();
        onCreate();
        setInstallReferrer();
    }

    /**
     * Returns null for a null context; the lock is on the given context object. Unlike init, it
     * stores no media key.
     */
    public static MobtuneSDK get(Context context) {
        if (context == null) return null;
        synchronized (context) {
            if (mInstance == null) {
                new MobtuneSDK(context);
            }
        }

        return mInstance;
    }

    /**
     * media_key is stored under Key.MEDIA_CODE before construction so onConnectSDKUrlAPI can send
     * it as id. Any earlier instance is dropped first, because onCreate registers only while
     * mInstance is null, so each init reruns the full start-up.
     */
    public static MobtuneSDK init(Context context, String media_key) {

        if (context == null) {
            throw new IllegalArgumentException("########### context null ##############");
        }
        if (TextUtils.isEmpty(media_key)) {
            throw new IllegalArgumentException("########### app_key needed to get started, SDK ##############");
        }

        e.a(context, "Key.MEDIA_CODE", media_key);

        synchronized (context) {
            if (mInstance != null && mInstance.mApplicationContext != null) {
                mInstance.mApplicationContext = null;
                mInstance = null;
            }
            if (mInstance == null) {
                new MobtuneSDK(context);
            }
        }
        return mInstance;
    }

    private void onCreate() {

        try {

            if (mApplicationContext == null) {
                return;
            }

            // When another instance already exists, this object stays unregistered and get/init
            // return the older instance.
            if (mInstance != null) {
                return;
            }

            // Assigned before any other step, so the instance stays visible to the static methods
            // even if a later step throws into the catch below.
            mInstance = this;

            System.out.println("mobtune_sdk ver : 0.8.4");
            EventWrapper.start(mApplicationContext);

            // This block runs only until Key.FENNERA_FIRST_APP_INSTALL has been written as true.
            if( !e.a(mApplicationContext, "Key.FENNERA_FIRST_APP_INSTALL") ){
                // 최초설치 시 초기화 로직
                c.a("앱 최초 설치시 초기화 작업");
                e.a(mApplicationContext, "Key.FENNERA_FIRST_APP_INSTALL", true);
            }

            // GET ADID
            CommonUtils.getAdId(mApplicationContext);

            // SDK 정보 API 호출
            onConnectSDKUrlAPI();

        } catch (Exception e) {
            // A start-up exception is only logged, and mInstance stays set, so the SDK remains
            // registered even though the later steps did not run.
            c.a("onCreate() Exception!", e);
        }
    }

    private void setInstallReferrer() {

        // onNeededReferrer opens a connection to the Play Install Referrer service; done is a
        // no-op, used once the referrer has been taken.
        iInstallReferrerCallback callback = new iInstallReferrerCallback() {
            @Override
            public void onNeededReferrer() {
                final InstallReferrerClient referrerClient;

                referrerClient = InstallReferrerClient.newBuilder(mContext).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {

                        switch (responseCode) {
                            // Only an OK response reports the install. Any other code just closes
                            // the connection and leaves Key.GET_REFERRER unset, so the lookup runs
                            // again on the next construction.
                            case InstallReferrerResponse.OK:
                                // Connection established.
                                ReferrerDetails response = null;
                                try {

                                    response = referrerClient.getInstallReferrer();

                                    String referrer = response.getInstallReferrer();


                                    c.a(":::::::::::::::   setInstallReferrer :  " + referrer);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("referer", referrer);


                                    // The referrer is sent as a one-entry Bundle under the key
                                    // "referer", with sync false.
                                    MobtuneSDK.setEvent("install", bundle);
                                    // Written only after a successful read, so a RemoteException
                                    // leaves the flag unset and the referrer is requested again
                                    // later.
                                    e.a(mContext, "Key.GET_REFERRER", true);


                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } finally {
                                    referrerClient.endConnection();
                                }
                                break;
                            default:
                                referrerClient.endConnection();
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {

                    }
                });

            }

            @Override
            public void done() {
            }
        };

        if(e.a(mContext, "Key.GET_REFERRER")) {
            callback.done();
        } else {
            callback.onNeededReferrer();
        }
    }

    /**
     * The request runs at most once per Today.date() value. That value is saved only after a
     * resultCode 200 reply, so failed attempts are retried on the next creation.
     */
    private void onConnectSDKUrlAPI() {

        if (mApplicationContext == null) {
            return;
        }


        // Compared as a string with the saved date; an empty saved value counts as never
        // downloaded.
        String date = Today.date();

        String fennera_save_date = e.c(mApplicationContext, "Key.FENNERA_URL_LIST_DOWNLOAD_SAVE_DATE");

        if(!"".equals(fennera_save_date) && date.equals(fennera_save_date)) {
            // 금일 url 업데이트 했음.
            c.a("금일 url 업데이트는 완료됨.");
        } else {

            c.a("onConnectSDKUrlAPI 호출");


            // Returning here also skips the AUID request scheduled at the end of this method, so
            // with no network neither call is made.
            if (!Network.isConnected(mApplicationContext)) {
                return;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("id", e.c(mApplicationContext, "Key.MEDIA_CODE"));


            String url = Url.API_SDK_INFO + "mbot.json";

            c.a("API_SDK_INFO :: ", url);

            HttpRequests.newCall(
                    mApplicationContext,
                    url,
                    map).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    c.a("onConnectSDKUrlAPI ERROR3", "error => " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Unsuccessful HTTP replies close the response and return without saving the
                    // date.
                    if (response == null || !response.isSuccessful() || response.body() == null) {
                        c.a("onConnectSDKUrlAPI ERROR2", "error => " + (response != null ? response.message() : null));
                        if (response != null) response.close();
                        return;
                    }
                    final String result;
                    try {

                        result = response.body().string();


                        c.a("API_SDK_INFO result :: " + result);


                        if(TextUtils.isEmpty(result)) return;

                        JSONObject json = new JSONObject(result);

                        // getInt throws when resultCode is missing, which lands in the catch below
                        // like any other parse error.
                        int code = json.getInt("resultCode");

                        if(code != 200) {
                            return;
                        }

                        // The nested result string is parsed by SdkUrlInfoJson, and its auid_fq is
                        // stored before today's date is saved.
                        SdkUrlInfoJson sdkUrlInfoJson = new SdkUrlInfoJson(json.getString("result"));

                        e.a(mApplicationContext, "Key.FENNERA_MEDIA_AUID_FQ_VALUE", sdkUrlInfoJson.auid_fq);


                        // API 응답 성공 시 금일 날짜 저장
                        e.a(mApplicationContext, "Key.FENNERA_URL_LIST_DOWNLOAD_SAVE_DATE", date);


                        if(!TextUtils.isEmpty(sdkUrlInfoJson.domain)) {

                            // The domain is read only for its query parameters. For a value ending
                            // "?key=abc&refresh=N", "abc" is stored under SECRET_KEY and
                            // Key.FENNERA_AUID_REFRESH becomes false. Only "Y" gives true, and an
                            // absent parameter leaves the old value.
                            Uri parsing = Uri.parse(sdkUrlInfoJson.domain);

                            String key = parsing.getQueryParameter("key");

                            if(!TextUtils.isEmpty(key)) {
                                e.a(mApplicationContext, "SECRET_KEY", key);
                            }

                            String refresh = parsing.getQueryParameter("refresh");

                            if(!TextUtils.isEmpty(refresh)) {
                                e.a(mApplicationContext, "Key.FENNERA_AUID_REFRESH", refresh.equals("Y"));
                            }

                        }

                    } catch (Exception e) {
                        c.a("onConnectSDKUrlAPI ERROR1", "error => " + e.toString());
                    }
                }
            });
        }


        // AUID 획득 API 호출
        new Handler().postDelayed(new Runnable() {
            // Runs 100 ms later on the Looper the Handler was created with, whether or not the
            // settings request was sent today; new Handler() needs a Looper on the constructing
            // thread.
            @Override
            public void run() {
                CommonUtils.onConnectGetAUID_API(mApplicationContext);
            }
        }, 100);

    }

    public static void setLog(boolean enable) {
        c.a(enable);
    }

    private void getApplicationWebView() {

    }

    /**
     * 호스트 앱의 WebView에 User-Agent, 쿠키 설정을 적용하고 AUID 쿠키를 동기화한다.
     */
    public static void setWebView(WebView webView) {

        // syncCookieAUID runs on the instance, so init or get must have run first.
        if (mInstance == null)
            throw new IllegalArgumentException("Application did not call init()");

        if (webView != null) {

            // Appends ";iapps_aos" to the existing User-Agent instead of replacing it.
            webView.getSettings().setUserAgentString(new StringBuffer(webView.getSettings().getUserAgentString()).append(";iapps_aos").toString());

            webView.getSettings().setJavaScriptEnabled(true);
            // createInstance must run before CookieSyncManager.getInstance(), which syncCookieAUID
            // calls after the AUID page loads.
            CookieSyncManager.createInstance(webView.getContext());

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (c.a() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // API 19 and up use hardware layers; older versions fall back to software rendering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 third-party cookies are enabled per WebView, so this is set for each
                // WebView passed in.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            mInstance.syncCookieAUID(cookieManager);
        } else {
            throw new IllegalArgumentException("Webview is null");
        }
    }

    /**
     * When ADID or AUID is empty, it reschedules itself with growing delays, with no cap on
     * attempts.
     */
    private void syncCookieAUID(CookieManager cookieManager) {
        String adid = e.c(mContext, "Key.ADID");
        String auid = e.c(mContext, "Key.AUID");

        if (!TextUtils.isEmpty(adid) && !TextUtils.isEmpty(auid)) {
            String cookie = cookieManager.getCookie(Url.DOMAIN_ROOT);
            // A reload is needed if any piece is missing: no cookie at all, a cookie without the
            // current AUID, or no _adid entry.
            if (TextUtils.isEmpty(cookie) || !cookie.contains(auid) || !cookie.contains("_adid")) {
                String target_url = Url.API_AUID + "?adid=" + e.c(mContext, "Key.ADID");

                final WebView wv = new WebView(mContext);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire for other URLs as well; only the AUID page
                        // triggers the cookie write and teardown.
                        if (url.contains("/servlet/auid")) {
                            // Max-Age 2592000 seconds is 30 days (2592000 / 86400); SameSite=None
                            // requires Secure so the cookie can be sent in cross-site requests.
                            cookieManager.setCookie("https://.adplatform.example", "_adid" + "=" + e.c(mContext, "Key.ADID") + "; Secure; SameSite=None; Max-Age=2592000");
                            CookieSyncManager.getInstance().sync();

                            // The off-screen WebView is paused and destroyed only after the AUID
                            // page finishes, and the final wv reference keeps it until then.
                            wv.onPause();
                            wv.destroy();
                        }
                    }
                });
                wv.loadUrl(target_url);
            }
        } else {
            // ADID/AUID가 준비될 때까지 점점 늘어나는 간격으로 재시도
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncCookieAUID(cookieManager);
                }
            }, RetryCount.incrementAndGet() * 200);
        }
    }

    /**
     * Only type "out" is sent with sync true. Every other type goes with sync false, and an empty
     * or null type is ignored.
     */
    public static void setEvent(String type) {
        if (!TextUtils.isEmpty(type)) {


            setEvent(type, new Bundle(), TextUtils.equals(type, "out"));
        }
    }

    public static void setEvent(String type, @NonNull Bundle bundle) {
        setEvent(type, bundle, false);
    }

    /**
     * Puts type first, then each Bundle entry as a string, then dttm. A Bundle key "type"
     * therefore replaces the type, and a Bundle key "dttm" is overwritten. A null Bundle value
     * throws on toString, and the catch drops the whole event.
     */
    protected static void setEvent(String type, @NonNull Bundle bundle, Boolean sync) {
        if (!TextUtils.isEmpty(type)) {
            try {
                JSONObject json = new JSONObject();

                json.put("type", type);
                for (String key : bundle.keySet()) {
                    json.put(key, bundle.get(key).toString());
                }

                json.put("dttm", CommonUtils.getTime());
                EventWrapper.event(json, sync);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
