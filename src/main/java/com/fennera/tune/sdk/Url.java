/*
 * Endpoint URLs of the ad platform; API_AUID is built on DOMAIN_ROOT, the root whose cookies
 * syncCookieAUID checks.
 */
package com.fennera.tune.sdk;

public class Url {
    public static final String DOMAIN_ROOT = "https://adplatform.example";
    protected static final String API_AUID = DOMAIN_ROOT + "/servlet/auid";
    public static final String API_TRACKING = "https://tracking.adplatform.example/api/v1/tracking/advers/apps/";
    /**
     * A file name such as "mbot.json" is appended to this base path.
     */
    protected static final String API_SDK_INFO = "https://addata.adplatform.example/media/sdkScriptInfo/";
}
