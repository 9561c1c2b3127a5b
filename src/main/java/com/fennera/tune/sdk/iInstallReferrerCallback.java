package com.fennera.tune.sdk;

/**
 * Asks for the install referrer when it is still needed, or ends when it was already sent.
 */
interface iInstallReferrerCallback {
    void onNeededReferrer();

    void done();
}
