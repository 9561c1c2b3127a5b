/*
 * Handles the reply to the AUID request that AuidRequestThread enqueues. On a successful response
 * with a body, it reads data.au_id from the JSON. When that value is non-empty, it passes it and
 * the current time in milliseconds to e.a under Key.AUID and Key.AUID_GET_TIME, the keys that
 * onConnectGetAUID_API reads to decide when to ask again.
 */
package com.fennera.tune.sdk;

import a.a.a.b.c;
import a.a.a.b.e;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

class AuidCallback implements Callback {

    final AuidRequestThread thread;

    AuidCallback(AuidRequestThread thread) {
        this.thread = thread;

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String output = "";
        if (response != null && response.isSuccessful() && response.body() != null) {
            // The body can be read only once, so it is kept in output before parsing; a missing
            // data object or au_id throws into the catch and neither key is passed on.
            output = response.body().string();
            try {
                JSONObject json = new JSONObject(output);

                String auid = json.getJSONObject("data").getString("au_id");
                if (!TextUtils.isEmpty(auid)) {
                    e.a(thread.context, "Key.AUID", auid);
                    e.a(thread.context, "Key.AUID_GET_TIME", String.valueOf(System.currentTimeMillis()));
                }

                c.a("get auid :::" + auid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            response.close();

        } else {
            c.a("ERROR", "error => " + (response != null ? response.message() : null));
            if (response != null) response.close();
        }

    }

    @Override
    public void onFailure(Call call, IOException ex) {
        c.a("ERROR", "error => " + ex.toString());
    }
}
