/*
 * Sends the AUID request on its own thread: the app's package name with dots turned into
 * underscores becomes mcid, and the encrypted string built in onConnectGetAUID_API becomes
 * mb_secret.
 */
package com.fennera.tune.sdk;

import a.a.a.b.HttpRequests;

import android.content.Context;

import java.util.HashMap;

final class AuidRequestThread extends Thread {

    final Context context;
    final String secret;

    AuidRequestThread(Context context, String secret) {
        this.context = context;
        this.secret = secret;
    }

    @Override
    public void run() {
        // For example, a package com.sample.app gives mcid com_sample_app.
        String mCode = context.getApplicationContext().getPackageName().replace(".", "_");

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("mcid", mCode);
        param.put("mb_secret", secret);
        HttpRequests.newCall(context, "https://api.example/servlet/auid", param).enqueue(new AuidCallback(this));
    }
}
