/*
 * Loads the terms page from the shop server into a WebView, building the path from the configured
 * shop address, a fixed page id and the device language.
 */
package com.gartavio.core;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.lovely.R;

import java.util.Locale;

/**
 * Terms of use: the shop's information page in the device language.
 */
public class TermsActivity extends AbstractBaseActivity {
    // Id of the shop information page holding the terms.
    private static final String TERMS_PAGE_ID = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setTitleResource(R.string.activity_terms_title);

        WebView webView = (WebView) findViewById(R.id.wvTerms);
        // Links open inside this view.
        webView.setWebViewClient(new WebViewClient());
        // Uses only the language code, e.g. "en" from en_US, so regional variants share one page.
        webView.loadUrl(ConfigHelper.getShopAddress() + "/information/" + TERMS_PAGE_ID + "/language/" + Locale.getDefault().getLanguage());
    }
}
