/*
 * Shows a web page inside the app and lets that page call back into Java through named script
 * bridges. onCreate reads the title, banner id, agree flag and URL from the launching Intent,
 * installs the clients and bridges, then records the URL's host and loads it. When a banner id is
 * given, "terms", "story" and "link" bridges are added, and each returns early unless the page now
 * loading is on the first URL's host; onPageStarted keeps that page current in pageUrl. The story
 * bridge either agrees to the banner at once or first asks for phone verification, whose result
 * comes back through onActivityResult and then also reaches agreeBanner. agreeBanner sends the
 * agreement to the server and, on success, records it and either opens RecordReadyActivity or
 * finishes.
 */
package com.gartavio.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.BannerStore;
import com.gartavio.lovely.R;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import retrofit.client.Response;

public class WebViewActivity extends AbstractBaseActivity
{
    public static final String TAG = "WebViewActivity";
    /**
     * Keys of the Intent extras read in onCreate; AGREE_MODE holds a boolean and the other three
     * hold strings.
     */
    public static final String WEBVIEW_TITLE = "webview_title";
    public static final String WEBVIEW_URL = "webview_url";
    public static final String WEBVIEW_ID = "webview_id";
    public static final String AGREE_MODE = "agree_mode";

    /**
     * Read from WEBVIEW_ID; when null or blank no terms, story or link bridge is added, and
     * agreeBanner passes it to BannerStore and to the server.
     */
    private String webViewId;
    /**
     * When true, a successful agreement finishes this screen instead of opening
     * RecordReadyActivity.
     */
    private boolean agreeMode = false;
    /**
     * The host of WEBVIEW_URL and the page now loading. The script bridges answer only pages on
     * that host, not outside pages reached from it. pageUrl is written on the UI thread and read
     * on the bridge thread.
     */
    private String ownHost;
    private volatile String pageUrl;

    private WebView webView;
    /**
     * Static fields, so each onCreate replaces the instances left by the previous one.
     */
    private static ChromeClient chromeClient;
    private static PageWebViewClient webClient;
    private static HtmlInterface htmlInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        // Without a launching Intent the screen closes and none of the setup below runs.
        if (intent == null)
        {
            finish();
        }
        else
        {
            if (intent.hasExtra(WEBVIEW_TITLE))
            {
                String title = intent.getStringExtra(WEBVIEW_TITLE);
                // The toolbar is set up only when a title is passed; the action bar was hidden
                // above either way.
                setupToolbar(title);
            }

            if (intent.hasExtra(WEBVIEW_ID))
            {
                this.webViewId = intent.getStringExtra(WEBVIEW_ID);
            }

            if (intent.hasExtra(AGREE_MODE))
            {
                // The default of false keeps the RecordReadyActivity path if the extra holds no
                // boolean.
                this.agreeMode = intent.getBooleanExtra(AGREE_MODE, false);
            }

            chromeClient = new ChromeClient();
            webClient = new PageWebViewClient();
            htmlInterface = new HtmlInterface(this);

            this.webView = findViewById(R.id.contentView);
            this.webView.setWebChromeClient(chromeClient);
            this.webView.setWebViewClient(webClient);

            // HtmlViewer is added for every page and has no host check; its one method only logs
            // the text it gets.
            this.webView.addJavascriptInterface(htmlInterface, "HtmlViewer");

            // The page-action bridges exist only for a screen tied to a banner id, since the story
            // action needs that id to agree.
            if (!StringUtils.IsNullOrWhiteSpace(this.webViewId))
            {
                this.webView.addJavascriptInterface(new Object()
                {
                    @JavascriptInterface
                    public void performClick()
                    {
                        LogHelper.writeLog(TAG, "Terms clicked");
                        // Checked before any screen opens, so a page on another host cannot open
                        // the terms screen.
                        if (!onOwnPage()) return;

                        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                        // Its result returns through onActivityResult, which acts only on the
                        // phone verification request code, so this result only reaches the base
                        // class.
                        startActivityForResult(intent, ActivityType.Terms.getValue());
                    }
                }, "terms");

                this.webView.addJavascriptInterface(new Object()
                {
                    @JavascriptInterface
                    public void performClick()
                    {
                        LogHelper.writeLog(TAG, "Story clicked");
                        if (!onOwnPage()) return;

                        // The stored login picks the path: a verified phone agrees at once,
                        // otherwise the user is asked to verify first.
                        Login login = ConfigHelper.getLogin(getApplicationContext());
                        if (login.phone_verified)
                        {
                            agreeBanner();
                        }
                        else
                        {
                            // Bridges run on WebView's own thread, so the dialog is made on the UI
                            // thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final ConfirmDialog confirmDialog = new ConfirmDialog(WebViewActivity.this);
                                    confirmDialog.show(getString(R.string.dialog_cell_auth), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter()
                                    {
                                        @Override
                                        public void confirm()
                                        {
                                            // The verification result is handled in the Account
                                            // Kit branch of onActivityResult, where a verified
                                            // phone then leads on to agreeBanner.
                                            LoginHelper.verifyPhone(WebViewActivity.this);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, "story");

                this.webView.addJavascriptInterface(new Object()
                {
                    @JavascriptInterface
                    public void move(String url)
                    {
                        LogHelper.writeLog(TAG, "link move");
                        if (!onOwnPage()) return;

                        // The url comes from the page and opens in a Custom Tab tinted with the
                        // theme background, outside this WebView, so its host is not limited to
                        // ownHost.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_background));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(WebViewActivity.this, Uri.parse(url));
                    }
                }, "link");
            }

            WebSettings settings = this.webView.getSettings();
            // Script must run for the page to call any of the bridges added above.
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setSavePassword(false);

            if (intent.hasExtra(WEBVIEW_URL))
            {
                String location = intent.getStringExtra(WEBVIEW_URL);
                // The host is fixed once here; a URL with no host, such as a bare path, gives
                // null, and then onOwnPage refuses every bridge call.
                this.ownHost = Uri.parse(location).getHost();
                // Set before loading so that bridge checks have a page to compare against even
                // before onPageStarted first fires.
                this.pageUrl = location;
                this.webView.loadUrl(location);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items other than home return false so that other handlers can still act on them.
        boolean returnValue = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            default:
                returnValue = false;
                break;
        }

        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the phone verification request is handled here; every request, this one included,
        // is then passed to the base class.
        if (requestCode == LoginHelper.APP_FB_ACCOUNT_KIT_REQUEST_CODE)
        {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // An error is checked before cancellation, so a result with an error shows only the
            // error message.
            if (loginResult.getError() != null)
            {
                // Show CELL number verify error
                Toast.makeText(getApplicationContext(), loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            }
            else if (loginResult.wasCancelled())
            {
                Toast.makeText(getApplicationContext(), R.string.dialog_cancel_user, Toast.LENGTH_LONG).show();
            }
            else
            {
                // A successful result with no access token does nothing more.
                if (loginResult.getAccessToken() != null)
                {
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>()
                    {
                        @Override
                        public void onSuccess(Account account)
                        {
                            String accountKitId = account.getId();
                            String email = account.getEmail();

                            LogHelper.writeLogInfo(TAG, accountKitId);
                            LogHelper.writeLogInfo(TAG, email);

                            PhoneNumber accountKitPhone = account.getPhoneNumber();
                            // With no phone number on the account the flow stops without a
                            // message; with one, LoginHelper records it and its success leads to
                            // agreeBanner, just as a story click by a verified user does.
                            if (accountKitPhone != null)
                            {
                                LoginHelper.verifiedPhone(WebViewActivity.this, accountKitPhone, new ApiCallback<Void>()
                                {
                                    @Override
                                    public void Success(Void aVoid, Response response)
                                    {
                                        agreeBanner();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final AccountKitError error)
                        {
                            // The toast shows the detail error code and the user-facing message,
                            // joined by a colon.
                            Toast.makeText(getApplicationContext(), error.getDetailErrorCode() + ":" + error.getUserFacingMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void agreeBanner()
    {
        // The banner id is looked up from webViewId and flagged for popup before the server call,
        // so that flag is set whatever the server answers.
        final String banner_id = BannerStore.findBannerId(this.webViewId);
        ConfigHelper.setBannerPopup(getApplicationContext(), banner_id);

        ApiClient.instance().setBannerAgree(this.webViewId, new ApiCallback<Void>()
        {
            @Override
            public void Finish(boolean resultSuccess)
            {
                // Nothing is marked agreed unless the server took the agreement.
                if (!resultSuccess) return;

                Login login = ConfigHelper.getLogin(getApplicationContext());
                String customer_id = login.customer_id;

                // The customer id comes from the stored login at the moment the server answers,
                // not from when the click happened.
                AnalyticsHelper.eventAgree(banner_id, customer_id);

                ConfigHelper.setAgreeBanner(getApplicationContext(), banner_id);

                // agreeMode picks the next step: off opens RecordReadyActivity for a result, on
                // closes this screen.
                if (!agreeMode)
                {
                    Intent intent = new Intent(getApplicationContext(), RecordReadyActivity.class);
                    startActivityForResult(intent, ActivityType.RecordReady.getValue());
                }
                else
                {
                    finish();
                }
            }
        });
    }

    private boolean onOwnPage()
    {
        // Read once into a local because onPageStarted may change the volatile field between the
        // null check and the parse.
        String url = pageUrl;
        // Hosts are compared as exact strings, so a page on a subdomain of the first URL's host
        // fails, and so does any page when either host is null.
        return ownHost != null && url != null && ownHost.equals(Uri.parse(url).getHost());
    }

    private class ChromeClient extends WebChromeClient
    {
        /**
         * Progress updates are ignored.
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress)
        {
        }
    }

    private class PageWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LogHelper.writeLog(TAG, "shouldOverrideUrlLoading:" + url);
            // Each navigation is loaded into this same view, so links stay inside the WebView;
            // onPageStarted then moves pageUrl to the new page, which onOwnPage follows.
            view.loadUrl(url);

            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            // Keeps pageUrl on the page now loading, which is what onOwnPage checks on the bridge
            // thread.
            pageUrl = url;
            LogHelper.writeLog(TAG, "onPageStarted:" + webView.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
            // Logs the view's current URL rather than the url argument.
            LogHelper.writeLog(TAG, "onPageFinished:" + webView.getUrl());
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            // Load errors are only logged; no error page or retry follows.
            LogHelper.writeLog(TAG, "onReceivedError:" + webView.getUrl());
        }
    }

    private class HtmlInterface
    {
        private Context context;

        HtmlInterface(Context ctx)
        {
            this.context = ctx;
        }

        @JavascriptInterface
        public void showHTML(String text)
        {
            // The text passed from the page is only written to the log.
            LogHelper.writeLog(TAG, "showHTML:" + text);
        }
    }
}
