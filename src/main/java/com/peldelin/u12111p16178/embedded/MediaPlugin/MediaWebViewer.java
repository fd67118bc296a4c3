/*
 * Shows the page named by the "Url" intent extra in a JavaScript-enabled WebView. Links are kept
 * inside the view, and the activity title shows the page title, or "Error" when loading fails.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelin.u12111p16178.R;

public class MediaWebViewer extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Loading...");
		setContentView(R.layout.embedded_media_webviewer);
		webView = (WebView) findViewById(R.id.embedded_media_webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra("Url");
		webView.setWebViewClient(new webViewClient());
		webView.loadUrl(url);
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links and redirects load in this same view.
			view.loadUrl(url);
			// Returning true tells WebView that the app handled the navigation itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			String title = view.getTitle();
			// A page without a title leaves the previous activity title, such as "Loading...", in
			// place.
			if (title != null)
				setTitle(title);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			setTitle("Error");
		}
	}

}
