/*
 * Turns activity lifecycle callbacks into visit, pageView and out events for MobtuneSDK.setEvent.
 * isNewActivityCreated is set on every resume and cleared on every stop, so a stop can tell
 * whether another activity resumed in between; runningActivityName holds the last resumed
 * activity.
 */
package com.fennera.tune.sdk;

import a.a.a.b.c;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class MobtuneLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private String runningActivityName;
    private Context mContext;
    private boolean isNewActivityCreated = false;

    public MobtuneLifecycleCallbacks(Context context) {
        this.mContext = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { //액티비티 라이프사이클 - onCreate
    }

    @Override
    public void onActivityStarted(Activity activity) { // 액티비티 라이프사이클 - onStart
    }

    @Override
    public void onActivityResumed(Activity activity) { // 액티비티 라이프사이클 - onResume
        c.a("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!   onActivityResume : " + activity.getLocalClassName());

        // A resume with no stop since the previous one is a switch inside the app, so only the
        // first resume or a resume after a stop reports a visit; a data URI with a scheme adds
        // deeplink and uses the three-argument setEvent with true.
        if (!isNewActivityCreated) {
            Bundle bundle = new Bundle();
            bundle.putString("pvInName", activity.getLocalClassName());

            Intent intent = activity.getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    if (!TextUtils.isEmpty(uri.getScheme())) {
                        bundle.putString("deeplink", uri.toString());
                        MobtuneSDK.setEvent("visit", bundle,true);
                        isNewActivityCreated = true;
                        runningActivityName = activity.getLocalClassName();
                        return;
                    }
                }
            }

            MobtuneSDK.setEvent("visit", bundle);
        }

        isNewActivityCreated = true;
        runningActivityName = activity.getLocalClassName();
    }

    @Override
    public void onActivityPaused(Activity activity) { // 액티비티 라이프사이클 - onPause
        c.a("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!   onActivityPaused : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) { // 액티비티 라이프사이클 - onStop
        c.a("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!   onActivityStopped : " + activity.getLocalClassName());

        Bundle bundle = new Bundle();
        // Example: A is shown and B is opened; B resumes (flag already true, so no visit, and
        // running becomes B), then A stops, giving pageView with pvInName B and pvOutName A.
        // Pressing home on B then stops B with the flag false, giving out.
        if (isNewActivityCreated && !TextUtils.equals(runningActivityName, activity.getLocalClassName())) {
            bundle.putString("pvInName", runningActivityName);
            bundle.putString("pvOutName", activity.getLocalClassName());

            MobtuneSDK.setEvent("pageView", bundle,true);
        } else {
            bundle.putString("pvOutName", activity.getLocalClassName());
            MobtuneSDK.setEvent("out", bundle,true);
        }

        // Cleared so that the next resume reports a visit.
        isNewActivityCreated = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { // 액티비티 라이프사이클 - onSaveInstanceState
    }

    @Override
    public void onActivityDestroyed(Activity activity) { // 액티비티 라이프사이클 - onDestroy
    }
}
