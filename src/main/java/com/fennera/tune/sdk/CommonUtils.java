/*
 * Gathers device identifiers and decides when to fetch an AUID. getAdId reads the advertising ID
 * on a background executor, falls back to a random UUID, and then calls onConnectGetAUID_API. That
 * method starts getAdId instead whenever Key.ADID reads empty, so the two call each other while it
 * stays empty. With an ADID and SECRET_KEY present, onConnectGetAUID_API compares the stored fetch
 * time with a period in days and, when one is due, starts AuidRequestThread, whose reply lands in
 * AuidCallback.
 */
package com.fennera.tune.sdk;

import a.a.a.b.AesCipher;
import a.a.a.b.c;
import a.a.a.b.e;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonUtils {

    // 광고ID 수집
    public static void getAdId(final Context context) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the work goes to a
        // new single-thread executor; shutdown below still lets this one task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = context != null ? AdvertisingIdClient.getAdvertisingIdInfo(context) : null;
                    // With tracking allowed, the real ID is used; when the user has limited ad
                    // tracking, an existing Key.ADID is kept and a UUID is used only if that reads
                    // empty.
                    if (idInfo != null && !idInfo.isLimitAdTrackingEnabled()) {
                        String advertisingId = idInfo.getId();
                        // An ID of zeros only is handled like an empty one and takes the UUID
                        // fallback.
                        if (!TextUtils.isEmpty(advertisingId) && !advertisingId.matches("[0-]+")) {
                            e.a(context, "Key.ADID", advertisingId);
                        } else {
                            e.a(context, "Key.ADID", getUUID(context));
                        }
                    }else {
                        if (TextUtils.isEmpty(e.c(context, "Key.ADID"))) {
                            e.a(context, "Key.ADID", getUUID(context));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }finally {
                    // idInfo stays null when context is null or the lookup threw before returning,
                    // so the UUID path also covers failures; the AUID check then runs in every
                    // case.
                    if (idInfo == null){
                        e.a(context, "Key.ADID", getUUID(context));
                    }
                    onConnectGetAUID_API(context);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Reuses the value read under Key.UUID and makes a random UUID only when it is empty; either
     * way the value is passed back to e.a under Key.UUID before returning.
     */
    private static String getUUID(Context context) {
        String randomUDID = e.c(context, "Key.UUID");
        if (TextUtils.isEmpty(randomUDID)) {
            UUID uuid = UUID.randomUUID();
            randomUDID = uuid != null ? uuid.toString() : "";
        }
        e.a(context, "Key.UUID", randomUDID);
        return randomUDID;
    }

    /**
     * Gives "" rather than null when nothing is found under Key.AUID, since TextUtils.isEmpty is
     * true for both.
     */
    public static String getAUID(Context context) {
        return TextUtils.isEmpty(e.c(context, "Key.AUID")) ? "" : e.c(context, "Key.AUID");
    }

    /**
     * Formats the current time in the default time zone as yyyy-MM-dd HH:mm:ss; returns "" if
     * formatting throws.
     */
    public static String getTime() {
        String strDateTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            strDateTime = sdf.format(date);
        } catch (Exception e) {
            c.a("getDateTime()", e);
        }
        return strDateTime;
    }

    // AUID 관련
    public static void onConnectGetAUID_API(Context context) {
        // Without an ADID there is nothing to encrypt, so this defers to getAdId, which calls back
        // here when it is done.
        if (TextUtils.isEmpty(e.c(context, "Key.ADID"))) {
            getAdId(context);
            return;
        }

        // The value under SECRET_KEY is the key for AesCipher.encrypt below; with none found, no
        // request is made and nothing here retries.
        if (TextUtils.isEmpty(e.c(context, "SECRET_KEY"))) {
            return;
        }

        // 저장된 auid 발행 시간
        String lastCal = e.c(context, "Key.AUID_GET_TIME");

        // 이미 auid가 생성되어 시간이 저장되었을때
        if (!TextUtils.isEmpty(lastCal)) {
            // 저장된 auid 가 정상일떄
            if (!TextUtils.isEmpty(getAUID(context))) {
            }else {
                // A fetch time without an AUID counts as never fetched, which forces a new
                // request.
                lastCal = "";
            }
        }

        boolean isCall = false;
        if (TextUtils.isEmpty(lastCal)) {
            isCall = true;
        } else {
            try {
                // 이미 auid 생성시간이 있을때
                long createTime = Long.parseLong(lastCal);
                // 주기는 일 단위(1 미만이면 7일, 갱신 플래그가 있으면 1일)
                int mAuidFreq = e.b(context, "Key.FENNERA_MEDIA_AUID_FQ_VALUE");
                // Example: a stored frequency of 0 becomes 7 days, so freqTime is 7 * 86,400,000 =
                // 604,800,000 ms, computed in long arithmetic because of 24L; the refresh flag
                // overrides any value to 1 day, 86,400,000 ms.
                if (mAuidFreq < 1) {
                    mAuidFreq = 7;
                }
                if(e.a(context, "Key.FENNERA_AUID_REFRESH")){
                    mAuidFreq = 1;
                }
                long freqTime = mAuidFreq * 24L * 60 * 60 * 1000;
                isCall = (System.currentTimeMillis() - createTime) >= freqTime;
            } catch (Exception ex) {
                // An unparsable stored time is replaced by "0" and a request is made right away.
                e.a(context, "Key.AUID_GET_TIME", "0");
                ex.printStackTrace();
                isCall = true;
            }
        }

        if (isCall) {
            c.a("onConnectGetAUID_API 호출");

            try {
                String adid = e.c(context, "Key.ADID");
                // The plain text is adid=<ADID>; its encrypted form becomes mb_secret in
                // AuidRequestThread, and the AUID itself arrives later through AuidCallback, not
                // here.
                String output = AesCipher.encrypt("adid=" + adid, e.c(context, "SECRET_KEY"));
                new AuidRequestThread(context, output).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Fetches address with a GET and 5-second connect and read timeouts, appending "\n" after
     * every line including the last; on failure it returns what was read so far, or "" if nothing
     * was.
     */
    public static String getHtml(String address) {
        String content = "";

        HttpURLConnection conn = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;

        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            isr = new InputStreamReader(conn.getInputStream());
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                content += line + "\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Each close is wrapped on its own so one failing step does not skip the others.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
        }

        return content;
    }

    /**
     * Same as getHtml, but sent as a POST with no body.
     */
    public static String postData(String address) {
        String content = "";

        HttpURLConnection conn = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;

        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // No body is written, so the request goes out when getInputStream is called below, as
            // in getHtml.
            conn.setRequestMethod("POST");

            isr = new InputStreamReader(conn.getInputStream());
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                content += line + "\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
        }

        return content;
    }
}
