package com.fennera.tune.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.fennera.tune.sdk.MobtuneSDK;

/**
 * The first screen: hands its WebView to the SDK and sends a custom event.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        MobtuneSDK.setWebView(webView);

        Bundle purchase = new Bundle();
        purchase.putString("item", "sneakers");
        purchase.putString("price", "59000");
        MobtuneSDK.setEvent("purchase", purchase);
    }
}
