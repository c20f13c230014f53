/*
 * Shows payment HTML, passed in the CODE_WEB intent extra, in a WebView and watches its navigation
 * to decide how the activity ends. Reaching the shop's checkout success URL finishes with
 * RESULT_OK, and reaching the cart URL finishes without setting a result. The WebView and its
 * clients sit in static fields assigned in onCreate, which onBackPressed relies on. Managed dialog
 * id 0 is a progress dialog that is shown when a page starts and dismissed when it finishes.
 */
package com.gartavio.core.payments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.lovely.R;

public class PaymentActivity_Web extends Activity {
	public static final String TAG = "PaymentActivity_Web";

	public static final String CODE_WEB = "CODE_WEB";

	private static WebView webView;
	private static PageChromeClient chromeClient;
	private static PageWebViewClient webViewClient;
	private static WebScriptInterface scriptInterface;
	private static String htmlData;

	/**
	 * Built once when the class loads from the configured shop address, and matched against page
	 * URLs by exact string equality.
	 */
	public static final String FINAL_URL = ConfigHelper.getShopAddress()
			+ "/index.php?route=checkout/success";

	public static final String CANCEL_URL = ConfigHelper.getShopAddress()
			+ "/index.php?route=checkout/cart";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_web);

		htmlData = getIntent().getStringExtra(CODE_WEB);

		chromeClient = new PageChromeClient();
		webViewClient = new PageWebViewClient();
		scriptInterface = new WebScriptInterface(this);

		webView = (WebView) findViewById(R.id.contentView);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);
		// Page scripts can reach the interface as the global object HtmlViewer, but only its
		// @JavascriptInterface method showHTML is callable.
		webView.addJavascriptInterface(scriptInterface, "HtmlViewer");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSavePassword(false);

		webView.loadData(htmlData, "text/html; charset=UTF-8", null);

	}

	@Override
	public void onBackPressed() {
		ConfirmDialog confirmDialog = new ConfirmDialog(this);
		// Leaving is blocked while the WebView has no URL or is on a page outside the shop
		// address. The user gets a one-button notice with no listener, so the activity stays open.
		if (webView.getUrl() == null || !webView.getUrl().contains(ConfigHelper.getShopAddress())) {
			confirmDialog.show("Please complete your payment.",
					getString(R.string.dialog_confirm));
		} else {
			confirmDialog.show("I will return to the previous screen?",
					getString(R.string.dialog_yes),
					getString(R.string.dialog_no), true);
			// Confirming a return from a shop page reports RESULT_OK, just as a completed checkout
			// does.
			confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
				@Override
				public void confirm() {
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}

	private class WebScriptInterface {
		private Context ctx;

		WebScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		@JavascriptInterface
		public void showHTML(String html) {
			LogHelper.writeLog(TAG, "showHTML:" + html);
		}
	}

	private class PageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is logged and loaded inside this same WebView rather than handed to
			// another app.
			LogHelper.writeLog(TAG,"shouldOverrideUrlLoading:"+url);
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogHelper.writeLog(TAG,"onPageStarted:" + view.getUrl());

			// The success page gets no progress dialog, because onPageFinished closes the activity
			// for it.
			if (!url.equals(FINAL_URL)) {
				showDialog(0);

			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogHelper.writeLog(TAG,"onPageFinished:" + view.getUrl());

			// Leaving through the cart URL finishes without setResult, so the caller receives the
			// default RESULT_CANCELED.
			if (url.equals(FINAL_URL)) {
				setResult(RESULT_OK);
				finish();
			} else if (url.equals(CANCEL_URL)) {
				finish();
			} else {
				dismissDialog(0);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Load errors are only logged and do not end the activity or set a result.
			LogHelper.writeLog(TAG,"onReceivedError:" + view.getUrl());
		}

	}

	private class PageChromeClient extends WebChromeClient {
		/**
		 * Progress updates are ignored, since the progress dialog is driven by the page start and
		 * finish callbacks.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 builds a cancelable, indeterminate wait dialog. The activity creates it on the
		// first showDialog(0) and reuses it afterwards.
		switch (id) {
		case 0:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getApplicationContext()
					.getString(R.string.progress_Wait));

			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
