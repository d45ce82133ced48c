/*
 * Shows a web page in a WebView and watches its navigation to end OAuth-style flows. onCreate
 * reads the page address and a numeric flow type from the intent extras, loads the page, and
 * installs webClient. The client's callbacks then finish the activity under set conditions: type 5
 * hands store (market:) URLs to another app, type 3 passes the redirect URL that carries a code to
 * auth.Box_GetAccessToken, and a payment-return page closes the viewer for any type. onDestroy
 * uses mSuccess to tell a completed type 3 flow from an abandoned one.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewerActivity extends Activity {
	public WebView mWebView;
	/**
	 * Flow type read from EXTRA_OAUTH_TYPE, or 0 when the extra is absent; only the values 3 and 5
	 * change what webClient and onDestroy do.
	 */
	public int mOauthType = 0;
	/**
	 * Set only when the type 3 flow has passed a code on; onDestroy reads it to decide whether to
	 * cancel the progress display.
	 */
	public boolean mSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String sURL = "";
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sURL = extras.getString("EXTRA_WEBVIEW_URL", "");
				mOauthType = extras.getInt("EXTRA_OAUTH_TYPE", 0);
			}
		}

		mWebView = findViewById(R.id.webView);
		mWebView.getSettings().setAllowFileAccess(true);

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//for normal views
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, pages are served from the cache only, so a page viewed before
		// can still show offline.
		if (connectivityManager.getActiveNetworkInfo() == null) mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		mWebView.setWebViewClient(new WebViewClient()
						{
							@Override
							public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
						}
		);

		// An empty or missing URL leaves the view blank.
		if (!sURL.equals("")) mWebView.loadUrl(sURL);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(webClient);
	}

	@Override
	public void onStart() {
		super.onStart();

		App.setCurrentActivity(this);
		fixEdge2Edge();
	}

	public void fixEdge2Edge() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			LinearLayout top = findViewById(R.id.top);
			if(top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(bars.left, bars.top, bars.right, bars.bottom);
						return insets;
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Last navigation event seen by webClient; for type 5, onPageFinished acts only when the last
	 * event was a redirect rather than a page start.
	 */
	private int webViewPreviousState;
	private final int PAGE_STARTED    = 0x1;
	private final int PAGE_REDIRECTED = 0x2;

	public WebViewClient webClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Recorded for every URL override, before the type check, so onPageFinished can tell
			// that a redirect happened.
			webViewPreviousState = PAGE_REDIRECTED;
			if(mOauthType == 5 && url.startsWith("market://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The store link opens only if some app can handle it; the activity finishes
				// either way.
				if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
				finish();
				return true;
			}
			else return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webViewPreviousState = PAGE_STARTED;

			// Reaching the payment-return page closes the viewer whatever the flow type.
			if(url.startsWith("https://www.vendor.example/?payment_intent")) {
				finish();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(mOauthType == 5 && webViewPreviousState == PAGE_REDIRECTED) {
				if(url.startsWith("market://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
				}
				finish();
			}

			if(mOauthType == 3) {
				XMPPTransfer.writeXmppMsgToLogFile("WebViewerActivity: onPageFinished: url=" + url);
				// Type 3 completes once the loaded URL is the redirect page and carries a code=
				// parameter; the whole URL goes to auth.Box_GetAccessToken.
				if(url.contains("https://www.vendor.example/empty.txt") && url.contains("code=")) {
					auth.Box_GetAccessToken(url, false);
					mSuccess = true;
					finish();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A type 3 flow that closed without a code stops the progress display and clears the auth
		// running flag.
		if (mOauthType == 3 && !mSuccess) {
			ProgressActivity.cancelProgress();
			auth.mAuthIsRunning = false;
		}
	}
}
