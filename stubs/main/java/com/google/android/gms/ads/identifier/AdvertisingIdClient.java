/*
 * Stand-in for Google Play services' AdvertisingIdClient, which needs Google-signed Play services
 * and cannot run here. It answers the device's ad ID and limit-tracking flag from the system
 * properties "gms.ads.id" and "gms.ads.limitAdTracking" that a run or test sets, and throws
 * IOException when no ID is set, as a device without Play services does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = System.getProperty("gms.ads.id");
        if (id == null) {
            throw new IOException("Google Play services are not available");
        }
        return new Info(id, Boolean.getBoolean("gms.ads.limitAdTracking"));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
