/*
 * Batches tracking events in one static JSONArray and posts them as a single request. event hands
 * each item to a single-thread executor, which appends it under the EventWrapper class lock and
 * flushes when the batch reaches MAX_EVENT_COUNT or sendNow is set. stop flushes whatever is left
 * on the caller's thread. start must run before event, because event submits to executorService,
 * which is null until then and again after stop.
 */
package com.fennera.tune.sdk;

import a.a.a.b.HttpRequests;
import a.a.a.b.c;
import a.a.a.b.e;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventWrapper {

    private static ExecutorService executorService = null;
    private static volatile Context mContext;

    private static JSONArray mEventList = null;
    /**
     * Example: with sendNow false, the tenth event makes the length 10 and triggers a flush.
     */
    private static int MAX_EVENT_COUNT = 10;

    public EventWrapper(final Context context) {
        mContext = context;
    }

    public static void start(final Context context) {
        executorService = Executors.newSingleThreadExecutor();
        mContext = context;
    }

    public static synchronized void stop() {
        // The final flush below runs on the caller's thread, not the executor, under the lock that
        // the executor's task takes too.
        if (mEventList != null && mEventList.length() > 0) {
            sendEvents();
        }
        mContext = null;

        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }

    public static void event(final JSONObject eventData, final boolean sendNow) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (EventWrapper.class) {
                    // Created lazily so that the first event after class load has a list to join.
                    if (mEventList == null) mEventList = new JSONArray();
                    mEventList.put(eventData);
                    c.a("::::::::::: mEventList.length()="+mEventList.length());
                    if (mEventList.length() >= MAX_EVENT_COUNT || sendNow) {
                        sendEvents();
                    }
                }
            }
        });
    }

    /**
     * Callers hold the EventWrapper class lock; this method is not synchronized itself. With no
     * AUID found, it returns early and keeps the batch, so later events keep adding to it until an
     * AUID exists.
     */
    protected static void sendEvents() {
        String mAUID = e.c(mContext, "Key.AUID");
        if (TextUtils.isEmpty(mAUID)) {
            return;
        }

        if (mEventList != null && mEventList.length() > 0) {
            Map<String, String> param = new HashMap<String, String>();
            if (mContext != null) {
                param.put("adid", e.c(mContext, "Key.ADID"));
            }
            param.put("auid", mAUID);
            param.put("platformCd", "aos");
            param.put("appKey", e.c(mContext, "Key.MEDIA_CODE"));
            param.put("trackingDatas", mEventList.toString());

            c.a("::::::::: send Data : " + param.toString());

            try {
                HttpRequests.newCall(mContext, Url.API_TRACKING + param.get("appKey"), param).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException ex) {
                        c.a("sendEvents ERROR", "error => " + ex.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (!response.isSuccessful()) {
                            c.a("sendEvents ERROR", "error => " + response.message());
                        }
                        response.close();
                    }
                });

                // The list is replaced as soon as the call is enqueued, without waiting for the
                // reply; if newCall or enqueue throws, the events stay for the next flush.
                mEventList = new JSONArray();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
