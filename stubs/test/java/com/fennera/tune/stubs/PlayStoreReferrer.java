/*
 * Stand-in for the Play Store's install-referrer service under Robolectric: installs a Play Store
 * package new enough for the referrer client, resolves the referrer service's intent to it and
 * binds that intent to a service that answers the referrer given here.
 */
package com.fennera.tune.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStoreReferrer {
    private static final String STORE_PACKAGE = "com.android.vending";

    public static void install(Application app, final String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_PACKAGE;
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);

        ComponentName service = new ComponentName(STORE_PACKAGE,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolved);

        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle a(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }
}
