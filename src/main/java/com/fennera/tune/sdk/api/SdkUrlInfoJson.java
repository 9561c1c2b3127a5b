package com.fennera.tune.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "result" of the SDK info reply: the AUID period in days and the domain URL that carries the
 * secret key and the refresh flag.
 */
public class SdkUrlInfoJson {
    public final int auid_fq;
    public final String domain;

    public SdkUrlInfoJson(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        auid_fq = json.optInt("auid_fq");
        domain = json.optString("domain");
    }
}
