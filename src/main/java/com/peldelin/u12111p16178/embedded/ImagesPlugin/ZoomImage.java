/*
 * Opens one entry of ImagesPlugin.ids, chosen by the NUMB_IMAGE extra, shows its title, and loads
 * its local picture file into a zoomable WebView.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.peldelin.u12111p16178.R;

/**
 * Shows the downloaded picture of the NUMB_IMAGE entry, with zoom controls.
 */
public class ZoomImage extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embedded_images_zoom);
		// With no extra, index 0 (the first entry) is shown.
		int numbImage = getIntent().getIntExtra(Image.NUMB_IMAGE, 0);
		ImageTitleDisc itd = ImagesPlugin.ids.get(numbImage);
		setTitle(itd.getTitle());

		WebView webView = (WebView) findViewById(R.id.embedded_images_zoom_webview);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl("file://" + itd.getImage());
	}
}
