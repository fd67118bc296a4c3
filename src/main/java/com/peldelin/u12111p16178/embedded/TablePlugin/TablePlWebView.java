/*
 * Activity that shows either a web page or an HTML string taken from the intent extras "url",
 * "description" and "title". A non-empty url wins: links stay inside the WebView, the title reads
 * "Loading..." until progress reaches 100 and then becomes the page's own title, and Back walks
 * the WebView history. Otherwise the description is rendered as HTML under the given title. The
 * url extra must be present, and so must description when url is empty, since equalsIgnoreCase is
 * called on them.
 */
package com.peldelin.u12111p16178.embedded.TablePlugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelin.u12111p16178.R;

public class TablePlWebView extends Activity {
	private String Url;
	private WebView webView;
	private String htmlstr;
	private String title;
	/**
	 * True only in URL mode; onKeyDown uses it to allow history navigation.
	 */
	private boolean isurl=false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.embedded_table_webview);
	    webView=(WebView)findViewById(R.id.embedded_table_webView);
	    webView.getSettings().setJavaScriptEnabled(true);
	    Url = getIntent().getStringExtra("url");
	    htmlstr=getIntent().getStringExtra("description");
	    title=getIntent().getStringExtra("title");
	    if(!Url.equalsIgnoreCase(""))
	    {
	    	isurl=true;
	    	webView.loadUrl(Url);
	    	webView.setWebViewClient(new webViewClient());
	    	setTitle("Loading...");
	    	webView.setWebChromeClient(new WebChromeClient() 
	    	{
		        public void onProgressChanged(WebView view, int progress)
		        {
		            if(progress == 100)
		            {
		            	// settitle shows webView.getTitle(), the title of the loaded page, not the
		            	// extra passed in.
		            	settitle(title);
		            }
		        }
	    	}); 	
	    }
	    else if(!htmlstr.equalsIgnoreCase(""))
	    {
	    	webView.loadData(htmlstr, "text/html", "utf-8");
	    	setTitle(title);
	    }
	    
	}
	private void settitle(String title)
	{
		String str = webView.getTitle();
		setTitle(str);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // In HTML mode, or once history is exhausted, Back falls through to the default handling
	    // and closes the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()&& isurl)
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	private class webViewClient extends WebViewClient 
	{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            // Returning true after loading the link here keeps navigation in this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
