package com.peldelin.u12111p16178.embedded.MapPlugin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelin.u12111p16178.R;

/**
 * Shows the description passed in the intent as a web page. Only http and https addresses are
 * loaded.
 */
public class WebViewer extends Activity {
    private WebView webView;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Loading...");
        setContentView(R.layout.embedded_map_webviewer);
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        
        String Discription = getIntent().getStringExtra(HelloItemizedOverlay.DISCRIPTION);
        // Any other value leaves the view empty and titles the activity "Error".
        if (isWebUrl(Discription)) {
            webView.loadUrl(Discription);
        } else {
            this.setTitle("Error");
        }
        
        // Initial scale 1 together with a wide viewport starts the page zoomed out to its full
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new webViewClient());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false for null, for strings with no scheme, and for schemes such as "javascript" or
     * "file". Trimming first stops leading spaces from hiding the scheme, and the comparison
     * accepts "HTTPS".
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    private class webViewClient extends  WebViewClient {
        
        /**
         * Returning true for every URL means links that fail isWebUrl are dropped, not passed
         * elsewhere.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //We open the URL in the same Webview control 
            //so we prevent the built-in browser app from being launched
            if (isWebUrl(url)) {
                view.loadUrl(url);
            }
            //The 'true' tells the webView that we've handled the 'shouldOverrideUrlLoading'
            //method instead of letting it act normally.
            return true;
        }
        
        public void onPageFinished(WebView view, String url) {
            // use the page title as the activity title
            String title = view.getTitle();
            // getTitle can be null when the page has no title yet.
            if (title != null) {
                setTitle(title);
            }
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setTitle("Error");
        }
    }

}
