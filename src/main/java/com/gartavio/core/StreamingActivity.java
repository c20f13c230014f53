/*
 * Forwards straight to LiveCategoryActivity and finishes itself, so it never stays on the back
 * stack and Back from the live screen skips it.
 */
package com.gartavio.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Vendor broadcast from the menu: hands on to the live screen, which reads the vendor from the
 * stored login, and closes.
 */
public class StreamingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LiveCategoryActivity.class));
        finish();
    }
}
