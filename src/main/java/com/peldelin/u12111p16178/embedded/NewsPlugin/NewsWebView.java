package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.peldelin.u12111p16178.R;

/**
 * Activity showing the link of a news item.
*/
public class NewsWebView extends Activity {

	private final Activity activity = this;
	private WebView webView;
	private String title;
	/**
	 * Static, so the width last reported through HTMLOUT is shared by all instances.
	 */
	private static int webviewContentWidth = 0;


 /** Called when the activity is first created. */
	@Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.embedded_news_webview);
  getWindowManager().getDefaultDisplay();

  webView = (WebView) findViewById(R.id.embedded_news_webView);
  
  
  


      //enable javascript
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setSaveEnabled(true);

      
      Intent intent = getIntent();
      String url = intent.getStringExtra("link");
      
      title = intent.getStringExtra("title");
      
      webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
      
      // The HTMLOUT bridge is registered only on API level 17 or higher.
      if (Build.VERSION.SDK_INT >= 17) {
          webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
      }
 
      // Loading the URL here and returning true keeps navigation inside this WebView.
      webView.setWebViewClient(new WebViewClient() {
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
               view.loadUrl(url);
               return true;
          }
      });
      
      
      
      if (url.contains("http://")) {
    	  webView.loadUrl(url);
    	  // Initial scale 1 together with a wide viewport opens the page zoomed out.
    	  webView.setInitialScale(1);
    	  
    	  webView.getSettings().setBuiltInZoomControls(true);
    	  webView.getSettings().setUseWideViewPort(true);
      } else
    	  webView.loadData(url, "text/html", "utf-8");
      
      webView.setWebChromeClient(new WebChromeClient() {

       public void onProgressChanged(WebView view, int progress) {

           if (progress == 100) {
        	   webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

           }

           
           // settitle replaces its argument with webView.getTitle(), so the activity title tracks
           // the loaded page.
           settitle(title);
       }
      });
      
 }
	private void settitle(String title) {
			title = webView.getTitle();
		setTitle(title);
 	
	}

  //to enable navigation button
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
  // Back steps through the page history while any exists; after that, default handling closes the
  // activity.
  if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
               webView.goBack();

            return true;
   }
  return super.onKeyDown(keyCode, event);
 }
 
 class JavaScriptInterface {
     
     /**
      * Called from page script with the width as text; a non-numeric value makes Integer.parseInt
      * throw. A non-null value is shown in a toast.
      */
     public void getContentWidth(String value) {
         if (value != null) {
        	 webviewContentWidth = Integer.parseInt(value);
             Log.d("sadas", "Result from javascript: " + webviewContentWidth);
             Toast.makeText(activity, "ContentWidth of webpage is: "+ webviewContentWidth + "px", Toast.LENGTH_SHORT).show();
         }
         
     }
 }

private class webViewClient extends WebViewClient {
}
}
