/*
 * Runs a login flow in a WebView and hands its result back to the caller. onCreate clears cookies,
 * cache, history and form data, then opens the shop's check URL with the view hidden behind a
 * spinner. FacebookWebViewClient records each page URL in pageUrl and shows the view only on the
 * mobile Facebook site. When a page under the shop's user URL finishes, injected script passes the
 * body to FacebookScriptInterface.showHTML, which runs on another thread and reads pageUrl.
 * showHTML then returns the body as the FACEBOOK extra with RESULT_OK, or shows an error dialog
 * whose confirm finishes the activity.
 */
package com.gartavio.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.lovely.R;
import com.google.gson.JsonParseException;

public class FacebookActivity extends Activity {
    private static final String TAG = "FacebookActivity";
    private LinearLayout loadingLayout;

    /**
     * Set in onCreate and read by both inner classes to spot the page that carries the login
     * result.
     */
    private static String userUrl;
    private WebView webView;
    private static String checkUrl;
    /**
     * Written by the WebViewClient callbacks and read in showHTML on the JavaScript bridge thread,
     * so it is volatile to make the latest URL visible across threads.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this stays
        // above that call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.activity_facebook);

        // Both URLs share the ConfigHelper base: for a base B, the flow starts at B/facebook/check
        // and ends when a page under B/facebook/user loads.
        checkUrl = ConfigHelper.getShopFacebook() + "/facebook/check";
        userUrl = ConfigHelper.getShopFacebook() + "/facebook/user";

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webView = (WebView) findViewById(R.id.wbFacebook);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name HtmlViewer must match the window.HtmlViewer object that the script injected in
        // onPageFinished calls.
        webView.addJavascriptInterface(new FacebookScriptInterface(this), "HtmlViewer");
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // Cleared before the first load so the check URL starts without an earlier session.
        clearCookies(getApplicationContext());

        webView.setWebViewClient(new FacebookWebViewClient());
        webView.loadUrl(checkUrl);
        // Stays hidden until onPageFinished sees a page on the mobile Facebook host.
        webView.setVisibility(View.INVISIBLE);

        loadingLayout = (LinearLayout) findViewById(R.id.llLoading);
        loadingLayout.setVisibility(View.VISIBLE);

        ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
        spinner.getIndeterminateDrawable().setColorFilter((getResources().getColor(R.color.facebook)), PorterDuff.Mode.MULTIPLY);
    }

    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // From SDK 22 up, cookies are removed and flushed through CookieManager, and the null
        // callback means no completion notice. Older devices go through the deprecated
        // CookieSyncManager, which is created, cleared and then synced.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private class FacebookWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.writeLogDebug(TAG, "shouldOverrideUrlLoading:" + url);
            // Returning false lets the WebView load every URL itself, so redirects stay in this
            // view and still reach onPageStarted and onPageFinished.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Updated at the start of each load so that a showHTML call arriving after a new
            // navigation sees the new URL and returns early.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageUrl = url;

            LogHelper.writeLogDebug(TAG, "onPageFinished:" + url);

            if (url.startsWith("https://m.facebook.com")) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            }

            // Checked after the block above and overrides it. On the user URL page the view and
            // the loading layout are both visible while the body is read.
            if(url.startsWith(userUrl)) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);

                // Hand the page body back to the app through the script interface
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");
            }
        }
    }

    private class FacebookScriptInterface {

        private Context ctx;

        FacebookScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            String currentUrl = pageUrl;
            // Drops the call if the page has moved away from the user URL since the script was
            // injected, or if any needed value is missing.
            if (html == null || userUrl == null || currentUrl == null || !currentUrl.startsWith(userUrl)) {
                return;
            }

            // Removes the wrapper tags added by the injected script, so only the body's inner HTML
            // is parsed.
            html = html.replace("<html>", "");
            html = html.replace("</html>", "");

            // The body holds the login token, so it is not logged.
            LogHelper.writeLog("FacebookActivity", "showHTML");

            // A body that is empty or not valid JSON fails like a bare "error" body. The parsed
            // object is only checked, and the raw string is returned.
            Facebook facebook = null;
            try {
                facebook = StringUtils.CreateGsonBuilder().fromJson(html, Facebook.class);
            } catch (JsonParseException e) {
                // facebook stays null.
            }

            if (html.equals("error") || facebook == null) {
                // WebView calls this on its own thread, so the dialog is made on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(FacebookActivity.this);
                        confirmDialog.show(getString(R.string.error_facebook_login));
                        confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                            @Override
                            public void confirm() {
                                // No result is set before finishing, so the caller receives
                                // RESULT_CANCELED.
                                finish();
                            }
                        });
                    }
                });
            } else {
                // The unparsed JSON text is the result, and the caller reads it from the FACEBOOK
                // extra.
                Intent intent = new Intent();
                intent.putExtra("FACEBOOK", html);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

}
