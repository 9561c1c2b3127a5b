package com.fennera.tune.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The second screen, which the SDK sees as a page change.
 */
public class SecondActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Second screen");
        setContentView(text);
    }
}
