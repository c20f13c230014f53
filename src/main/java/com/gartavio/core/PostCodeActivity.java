package com.gartavio.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.lovely.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PostCodeActivity extends AbstractBaseActivity {

	/**
	 * Used both as the incoming extra key and, with the same text, as the query parameter name.
	 */
	public static final String DAUM_POSTCODE = "postcode";
	public static final String DAUM_CITY = "city";
	public static final String DAUM_ADDR1 = "addr1";

	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_code);
		getSupportActionBar().setElevation(0);

		String postcode = getIntent().getStringExtra(DAUM_POSTCODE);

		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		// The loading spinner is tinted with the app's primary color.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
		progressBar.setVisibility(View.VISIBLE);

		webView = (WebView) findViewById(R.id.contentView);
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// If no postcode extra was passed, string concatenation makes the query end in
		// "postcode=null".
		webView.loadUrl(ConfigHelper.getShopAddress() + "/daum/zipcode?postcode=" + postcode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView's history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setProgress(newProgress * 1000);
		}
	}

	private class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.writeLogDebug("PostCodeActivity", "shouldOverrideUrlLoading:" + url);
			if (url.contains("postcode://")) {
				// The page reports the chosen address as postcode://key=value&key=value
				try {
					String temp = URLDecoder.decode(url, "utf-8").replace("postcode://", "");
					String[] tmpArray = temp.split("&");
					HashMap<String, String> mapTemp = new HashMap<String, String>();
					for (String s : tmpArray) {
						String[] tmp1 = s.split("=", 2);
						mapTemp.put(tmp1[0], tmp1.length > 1 ? tmp1[1] : "");
					}

					LogHelper.writeLogDebug("PostCodeActivity", "URLDecoder.decode=" + temp);

					Intent intent = new Intent();
					// Every pair becomes a string extra under its own key.
					for (Map.Entry<String, String> entry : mapTemp.entrySet()) {
						String key = entry.getKey();
						intent.putExtra(key, mapTemp.get(key));
					}

					setResult(RESULT_OK, intent);
					finish();
				}
				catch (UnsupportedEncodingException e) {
					// On a decoding failure only the stack trace is printed and the activity stays
					// open.
					e.printStackTrace();
				}
			} else {
				// Any other link stays inside this WebView
				view.loadUrl(url);
			}

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogHelper.writeLogDebug("PostCodeActivity", view.getUrl());
			// The spinner is hidden as soon as the first page starts loading.
			if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed load is replaced by an inline UTF-8 page showing the error code and
			// description.
			view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
					+ "<body>요청실패 : (" + errorCode + ")" + description + "</body></html>", "text/html", "utf-8");
		}
	}
}
