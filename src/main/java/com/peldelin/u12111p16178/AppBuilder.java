/*
 * An Android activity that fetches a screen description from a fixed address, parses it into an
 * AppConfigure, and builds the screen from it. onCreate first checks for an SD card and a network
 * connection. It then downloads and parses the description on a worker thread and posts
 * drawInterface to the UI thread. Drawing adds labels, buttons, images, an optional link line and
 * an optional bottom tab bar to the root RelativeLayout, each placed by a dp rectangle converted
 * to pixels. Remote pictures come through DownloadHelper callbacks, which report a DownloadStatus
 * back to each widget, and taps on buttons or tabs load a plugin through PluginManager.
 */
package com.peldelin.u12111p16178;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelin.u12111p16178.plugin.PluginLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppBuilder extends Activity implements PluginLoader, DownloadHelperCallback 
{
	
	/**
	 * Fetched once, by downloadInterface from the worker thread in onCreate; the local file name
	 * of the downloaded description is built from this string.
	 */
	public static final String m_sConfigXmlLocation = "https://harborline.example/xml.php?type=android&project=16178";

	/**
	 * Alias of the activity for use inside anonymous classes, where a plain this would refer to
	 * the inner class.
	 */
	AppBuilder self = this;
	/**
	 * Assigned only on the parse thread in onCreate, and stays null until parsing succeeds;
	 * drawInterface and launchWidgetWithOrder both depend on it being set first.
	 */
	AppConfigure appConfig;
	
	/**
	 * Called from button and tab click listeners: the order value is used directly as an index
	 * into the config's widget list. Any RuntimeException from the lookup, decoding or loading is
	 * caught and turned into a log entry plus a toast, so a bad widget does not close the
	 * activity.
	 */
	private void launchWidgetWithOrder( int order )
	{
		PluginManager pm = PluginManager.getManager();  	
    	try
    	{
    		Widget wt = appConfig.getWidgetAtIndex(order);    		
    		String widgetName = wt.getPluginName();
    		String pluginPackage = wt.getPluginPackage();
			String pluginData = wt.getPluginXmlData();			
			// The plugin XML is held base64-encoded in the config and is decoded here before it is
			// logged and passed on.
			pluginData = Utils.fromBase64( pluginData );
			Log.d("PLUGINDATA", pluginData);
			pm.loadPlugin(self, self, widgetName, pluginPackage, null, null, pluginData, false);	    		
    	}    	
    	catch (RuntimeException e) 
    	{    		
    		Log.e("PLUGIN", "Can`t open widget " + order, e);
    		showMsg("Can`t open this page");
    	}
	}
	
	/**
	   * This method converts dp unit to equivalent pixels, depending on device
	   * density.
	   * 
	   * @param value
	   *          A value in dp (density independent pixels) unit. Which we need
	   *          to convert into pixels
	   * @return An int value to represent px equivalent to dp depending on
	   *         device density
	   */
	private int DpToPixel(int value) 
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating, for
		// non-negative values; at density 1.5, 50 dp gives 75.5 and then 75 px.
		return (int) (value * this.getResources().getDisplayMetrics().density + 0.5f);
	}
	 
	/**
	   * This method converts device specific pixels to density independent
	   * pixels.
	   * 
	   * @param value
	   *          A value in px (pixels) unit. Which we need to convert into dp
	   * @return An int value to represent dp equivalent to px value
	   */
	private int PixelToDp(int value) 
	{
		// Truncates rather than rounds: 481 px at density 1.5 gives 320.67, which becomes 320 dp.
		return (int) (value / this.getResources().getDisplayMetrics().density);
	}		
	
	/*interface drawing methods*/
	private void drawInterface(AppConfigure appConfig)    	
	{
		// Runs on the UI thread, posted from the parse thread in onCreate. Later-added children of
		// the RelativeLayout draw over earlier ones, so tabs sit above images, images above
		// buttons, and buttons above labels.
		AppLog.logger.info("Begin draw interface");
		int count,i;    	
    	
    	String appName = appConfig.getAppName();
    	if( appName != null )
    	{
    		// onCreate sets an empty title, so the title stays blank when the config carries no
    		// name.
    		setTitle(appName);
    	}
    	
    	// Root view from R.layout.main; every widget is added to it with absolute top and left
    	// margins rather than relative rules.
    	RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);		
    	
    	/*set the background*/
    	setBackgroundUseConfig(appConfig, rootLayout);
    	    	    	    
    	/*draw hyperlink*/
    	if (appConfig.getShowLink())
    	{
    		// Must run before the tab bar is drawn only in the sense of sharing needShowMenu; the
    		// link computes its own position and does not depend on other children.
    		drawHyperlink( appConfig, rootLayout );
    	}
    	
    	/*draw labels*/
    	count = appConfig.getLabelsCount();
    	// Each widget kind is drawn in config index order, and count and i are reused across the
    	// loops.
    	for (i=0;i<count;i++)
    	{
    		WidgetUILabel lwl = appConfig.getLabelAtIndex(i);
    		drawLabel( lwl, rootLayout );    		
    	}
    	
    	/*draw buttons*/
    	count = appConfig.getButtonsCount();
    	for (i=0;i<count;i++)
    	{
    		WidgetUIButton bwl = appConfig.getButtonAtIndex(i);
    		drawButton(bwl,rootLayout);
    	}
    		
    	/*draw images*/
    	count = appConfig.getImagesCount();
    	for ( i=0; i<count; i++ )
    	{
    		WidgetUIImage iwl = appConfig.getImageAtIndex(i);
    		drawImage(iwl, rootLayout);
    	}
    	
    	/*draw tabs*/
    	if( appConfig.needShowMenu() )
    	{
    		// The tab bar is only built when the config asks for a menu; drawHyperlink checks the
    		// same flag to move itself up.
    		drawTabsUseConfig(appConfig, rootLayout);
    	}

    	
    	// At this point image downloads may still be running; their results arrive later through
    	// DownloadHelper success and failure runnables.
    	AppLog.logger.info("All requests for drawing started");
	}
	
	private void drawHyperlink( AppConfigure ac, RelativeLayout rootLayout)
	{
		// The italic and link spans both cover the whole text, from 0 to its length.
		SpannableString ss = new SpannableString("Designed by Harborline");
		ss.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new URLSpan("http://harborline.example"),0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    TextView tv = new TextView(this);
	    tv.setText(ss);
	    tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    // Without LinkMovementMethod the URLSpan would be drawn as a link but taps on it would not
	    // be handled.
	    tv.setMovementMethod(LinkMovementMethod.getInstance());
	    		    
	    // Display size is read in pixels and turned into dp. When the display reports a 90 or 270
	    // degree rotation the two values are swapped, so the math below uses the portrait width
	    // and height.
	    Display dpy = getWindowManager().getDefaultDisplay();
	    int dpw = PixelToDp(dpy.getWidth());
	    int dph = PixelToDp(dpy.getHeight());
	    
	    if (dpy.getOrientation() == Surface.ROTATION_90
	        || dpy.getOrientation() == Surface.ROTATION_270) 
	    {	    	
	    	int temp = dpw;
	    	dpw = dph;
	    	dph = temp;
	    }
	    
	    
	    
	    // The link box is 180 by 50 dp, converted to pixels for the layout params.
	    int width = DpToPixel( 180 );
	    int height = DpToPixel( 50 );
	    // top is in dp. At density 2 with dph 640, PixelToDp(30) is 15, so top = 640 - (15 + 50) =
	    // 575 dp; left centers the 180 dp box, so a dpw of 360 gives (360 - 180) / 2 = 90 dp.
	    int top = dph - ((PixelToDp(30)) + 50);    	    
	    int left = (dpw - 180) / 2;
	    	    
	    if (ac.needShowMenu())
	    {
	    	// Raises the link 80 dp when the bottom tab bar is shown.
	    	top -= 80;
	    }
	    
	    Log.d("density",String.valueOf(this.getResources().getDisplayMetrics().density));
	    Log.d("display width",String.valueOf(dpy.getWidth()));
	    Log.d("display height",String.valueOf(dpy.getHeight()));
	    Log.d("dpw",String.valueOf(dpw));
	    Log.d("dph",String.valueOf(dph));
	    Log.d("width",String.valueOf(width));
	    Log.d("height",String.valueOf(height));
	    Log.d("top",String.valueOf(top));
	    Log.d("left",String.valueOf(left));
	    
	    LayoutParams lp = new LayoutParams( width, height );	    	    
	    // Margins are worked out in dp and converted to pixels only here.
	    lp.topMargin = DpToPixel(top);
	    lp.leftMargin = DpToPixel(left);
	    
	    rootLayout.addView( tv, lp );
	    
	}
	   	
	/**
	 * Adds an ImageView at the widget's rectangle and, when a source URL is present, downloads the
	 * picture and sets it as the view's background. With no URL the widget is marked SUCCESS at
	 * once and the view stays empty.
	 */
	private void drawImage( WidgetUIImage iwa, RelativeLayout rootLayout )
	{
		final ImageView view = new ImageView(this);
	    
		// The rectangle holds dp values; width() and height() are right minus left and bottom
		// minus top.
		final Rect viewRect = iwa.getRect();
		LayoutParams lp = new LayoutParams( DpToPixel( viewRect.width() ), DpToPixel(viewRect.height() ) );
		lp.topMargin = DpToPixel( viewRect.top );
		lp.leftMargin = DpToPixel( viewRect.left );
				
		String imageUrl = iwa.getSourceUrl();
		if( imageUrl != null && imageUrl.length() > 0 )
		{		
			// Each download gets its own temp file path, so several widget images can download at
			// the same time without sharing a file.
			final String tmpPath = Utils.newTempFilePath(self);
			final DownloadHelper dh = new DownloadHelper(this, imageUrl, tmpPath, null, false, true);
			dh.setStartedRunnable( new Runnable(){
	    		public void run() 
	    		{
	    			Log.d("Download widget image","Start");
	    		}
	    	});
			dh.setFailedRunnable( new Runnable(){
		    	public void run() 
		    	{
		    		Log.d("Download widget image","Failed: "+dh.getErrorString());
		    		// On failure the view keeps no background and only the widget status changes.
		    		iwa.setDownloadStatus(DownloadStatus.FAILED);
		    	}
		    });
			dh.setSuccessRunnable( new Runnable(){
		    	public void run() 
		    	{    		
		    		Log.d("Download widget image","Success");    	
		    		
		    		try
		    		{		        	    	
			    		// createFromPath returns null when the file cannot be decoded, so mutate
			    		// then throws a NullPointerException; a non-bitmap drawable fails the cast
			    		// instead. Both are caught below.
			    		Drawable d = Drawable.createFromPath(tmpPath).mutate();	
			    		Bitmap bmp = ((BitmapDrawable)d).getBitmap();
			    		// Scaled to the view's exact pixel size so the background fills the
			    		// rectangle.
			    		Bitmap btmResized = Utils.BmpResize(bmp, DpToPixel( viewRect.width() ), DpToPixel( viewRect.height() ) );
			    		BitmapDrawable resizedBackgroundDrawable = new BitmapDrawable(btmResized);		    		
			    		
			    		if( view != null )
			    		{
			    			view.setBackgroundDrawable( resizedBackgroundDrawable );
			    		}		    		
		    		}
		    		catch( Exception e )
		    		{
		    			e.printStackTrace();
		    		}
		    		
		    		// Reached whether or not decoding above succeeded, so SUCCESS means the
		    		// download finished, not that a picture is shown.
		    		iwa.setDownloadStatus(DownloadStatus.SUCCESS);
		    	}
		    });	
			// Returns right away; the runnables set above fire later.
			dh.start();
		}
		else
		{
			iwa.setDownloadStatus(DownloadStatus.SUCCESS);
		}
		// The view is added before its download completes, and its background appears whenever the
		// success runnable runs.
		rootLayout.addView(view, lp);
	}
	
	private void drawButton( WidgetUIButton bwa, RelativeLayout rootLayout)    	
    {
		AppLog.logger.info("begin draw button");
		
    	final Button view = new Button(this);
    	view.setText( bwa.getTitle() ); 
    	// The single-argument setTextSize takes the value in scaled pixels (sp).
    	view.setTextSize( bwa.getFontSize());
    		    	
    	Integer color = null;
    	
    	String align = bwa.getAlign();
    	// getAlign and getStyle are compared by calling a method on them, so both must be non-null
    	// here. Case is ignored, and any other value keeps the button's default gravity or
    	// typeface.
    	if (align.equalsIgnoreCase("left"))
    	{
    		view.setGravity(Gravity.LEFT);
    	}
    	else if (align.equalsIgnoreCase("right"))
    	{
    		view.setGravity(Gravity.RIGHT);
    	}
    	
    	String style = bwa.getStyle();
    	if (style.equalsIgnoreCase("bold"))
    	{
    		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    	}
    	else if (style.equalsIgnoreCase("italic"))
    	{
    		view.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
    	}
    	
    	try
    	{    	
    		// parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
    		// IllegalArgumentException on other text. That exception leaves color null and the
    		// default text color in place; only this exception type is caught here, while
    		// drawLabel catches any Exception.
    		color = Color.parseColor( bwa.getColor() );
    	}
    	catch( IllegalArgumentException e )
    	{
    		e.printStackTrace();
    	}
    	
    	if (color != null)
    	{
    		view.setTextColor(color);
    	}
    	
    	// This order value is captured by the click listener and becomes the widget index passed
    	// to launchWidgetWithOrder on each tap.
    	int order = bwa.getOrder();
    	    		    	
    	view.setOnClickListener( new Button.OnClickListener() 
    	{
	        public void onClick(View viewParam) 
	        {
	        	
	        	self.launchWidgetWithOrder(order);
	        	
	        }
	    });    	
    	
    	final Rect viewRect = bwa.getRect();
    	    	
    	// Layout follows the same dp-to-pixel rule as the other widgets: size from the rectangle,
    	// with top and left as margins.
    	LayoutParams lp = new LayoutParams( DpToPixel( viewRect.width() ), DpToPixel( viewRect.height() ) );
    	lp.topMargin = DpToPixel( viewRect.top );
    	lp.leftMargin = DpToPixel( viewRect.left );
    	
    	String imageUrl = bwa.getImageSourceUrl(); 
    	if( imageUrl != null && imageUrl.length() > 0 )
    	{
    		
    		final String tmpPath = Utils.newTempFilePath( self );
    		final DownloadHelper dh = new DownloadHelper(this, imageUrl, tmpPath, null, false, true);
    		dh.setStartedRunnable( new Runnable(){
	    		public void run() 
	    		{
	    			Log.d("Download widget image","Start");
	    		}
	    	});
    		dh.setFailedRunnable( new Runnable(){
		    	public void run() 
		    	{
		    		Log.d("Download widget image","Failed: "+dh.getErrorString());
		    		AppLog.logger.info("draw button failed");
		    		// The button stays visible with its default background and text when the image
		    		// fails.
		    		bwa.setDownloadStatus(DownloadStatus.FAILED);
		    	}
		    });
    		dh.setSuccessRunnable( new Runnable(){
		    	public void run() 
		    	{    		
		    		Log.d("Download widget image","Success");		    		
		    		try
		    		{
		    			Drawable d = Drawable.createFromPath(tmpPath).mutate();	
			    		Bitmap bmp = ((BitmapDrawable)d).getBitmap();
			    		Bitmap btmResized = Utils.BmpResize(bmp, DpToPixel( viewRect.width() ), DpToPixel( viewRect.height() ) );
			    		BitmapDrawable resizedBackgroundDrawable = new BitmapDrawable(btmResized);		    		
			    		
			    		if( view != null )
			    		{
			    			view.setBackgroundDrawable( resizedBackgroundDrawable );
			    		}		    			
		    		}
		    		catch( Exception e )
		    		{
		    			e.printStackTrace();
		    		}		    		
		    		
		    		AppLog.logger.info("draw button success");
		    		bwa.setDownloadStatus(DownloadStatus.SUCCESS);
		    	}
		    });	
    		dh.start();
    	}
    	else
    	{
    		// Without an image the button is made transparent, so only its text shows over the
    		// screen background.
    		view.setBackgroundColor(Color.TRANSPARENT);
    		bwa.setDownloadStatus(DownloadStatus.SUCCESS);
    	}
    	rootLayout.addView( view, lp );    	
    }
	
    private void drawLabel( WidgetUILabel lwa, RelativeLayout rootLayout)    	
    {
    	TextView view = new TextView(this);    	    	    	
    	view.setText( lwa.getTitle() ); 
    	view.setTextSize( lwa.getFontSize());
    	// Text is centered both ways inside the label's rectangle.
    	view.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    	Integer color = null;
    	
    	String style = lwa.getStyle();
    	if (style.equalsIgnoreCase("bold"))
    	{
    		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    	}
    	else if (style.equalsIgnoreCase("italic"))
    	{
    		view.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
    	}
    	
    	try
    	{    	
    		// Catches any Exception, so a missing or malformed color string leaves the default
    		// text color.
    		color = Color.parseColor( lwa.getColor() );
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	if (color != null)
    	{
    		view.setTextColor(color);
    	}
    	
    	Rect viewRect = lwa.getRect();
    	LayoutParams lp = new LayoutParams( DpToPixel( viewRect.width() ), DpToPixel( viewRect.height() ) );
    	lp.topMargin = DpToPixel( viewRect.top );
    	lp.leftMargin = DpToPixel( viewRect.left );
    	rootLayout.addView( view, lp );
    	
    	// Labels have nothing to download, so they report SUCCESS as soon as they are added.
    	lwa.setDownloadStatus(DownloadStatus.SUCCESS);
    }
    
    private void drawTabsUseConfig(AppConfigure ac, RelativeLayout rootLayout)
    {
    	// Uses the same portrait-normalised dp width and height as drawHyperlink.
    	Display dpy = getWindowManager().getDefaultDisplay();
	    int dpw = PixelToDp(dpy.getWidth());
	    int dph = PixelToDp(dpy.getHeight());
	    
	    if (dpy.getOrientation() == Surface.ROTATION_90
	        || dpy.getOrientation() == Surface.ROTATION_270) 
	    {	    	
	    	int temp = dpw;
	    	dpw = dph;
	    	dph = temp;
	    }	    
    	
    	int count = ac.getTabsCount(), i;    	
    	// Integer division splits the width evenly. A dpw of 360 with 4 tabs gives 90 dp each; a
    	// tab count of zero makes this division throw ArithmeticException, which propagates to the
    	// caller.
    	int tabWidth = dpw / count;
    	// The bar is 105 dp tall and anchored to the bottom of the screen, dph - 105 to dph.
    	int height = 105;
    	
    	    	
    	for (i = 0; i < count; i++)
    	{
    		WidgetUITab tab = ac.getTabAtIndex(i);
    		int offset = 0;
    		if (i == count-1)
    		{
    			// The last tab is 10 dp wider to cover the remainder lost to integer division; 360
    			// dp over 7 tabs gives 51 each, 357 in total, leaving 3 dp.
    			offset = 10;
    		}
    		
    		try
    		{
    			// Tab i spans left = tabWidth*i to tabWidth*(i+1) + offset; with 90 dp tabs the
    			// second covers 90 to 180.
    			Rect viewRect = new Rect(tabWidth*i, dph-height, tabWidth*i+tabWidth+offset, dph);
    			drawTabInRect( tab, rootLayout, viewRect );    		
    		}
    		catch( Exception e )
    		{
    			// A failure on one tab marks only that tab FAILED, and the loop goes on to draw
    			// the rest; errors while setting the status are ignored.
    			try
    			{
    				tab.setDownloadStatus(DownloadStatus.FAILED);
    			}
    			catch( Exception exc )
    			{    				
    			}
    		}
    	}    
    }
    
    private void drawTabInRect(WidgetUITab wt, RelativeLayout rootLayout, Rect viewRect )
    {    
    	AppLog.logger.info("begin draw tab");
    	
    	LayoutInflater li = LayoutInflater.from(this);
    	// Inflated without a parent, so the layout params used are the ones passed to addView
    	// below, not those of the layout's root.
    	final View tabContainer = li.inflate(R.layout.testt, null);
    	
    	if (tabContainer == null)
    	{
    		// The RuntimeException is caught in drawTabsUseConfig, which marks the tab FAILED.
    		throw new RuntimeException();
    	}
    
    	tabContainer.setBackgroundResource(R.drawable.menu_gradient);
    	
    	final int order = wt.getOrder();
    	
    	// The whole container is clickable and launches the widget whose index is the tab's order.
    	tabContainer.setOnClickListener( new RelativeLayout.OnClickListener() {
	        public void onClick(View viewParam) {        	    	    	
	        	self.launchWidgetWithOrder(order);
	        }
	    });
    	
    	// The label and icon views are optional in the inflated layout; each is only filled in
    	// when findViewById finds it.
    	TextView coreTabLabel = (TextView)tabContainer.findViewById(R.id.core_tab_label);
    	if (coreTabLabel != null)
    	{
    		String buttonText = wt.getLabel();
    		if (buttonText != null)
    		{
    			coreTabLabel.setText(buttonText);
    		}
    		coreTabLabel.setLines(1);
    		coreTabLabel.setTextColor(Color.WHITE);
    	}
    	
    	final ImageView coreTabIcon = (ImageView)tabContainer.findViewById(R.id.core_tab_icon);    	
    	if (coreTabIcon != null)
    	{
    		// Clears any image bitmap; the icon is shown through the view's background instead.
    		coreTabIcon.setImageBitmap(null);
    		
			String iconUrl = wt.getIconUrl();
    		if (iconUrl != null && iconUrl.length() > 0)
    		{        		        			
    			final String tmpPath = Utils.newTempFilePath(self);
    			final DownloadHelper dh = new DownloadHelper(this, iconUrl, tmpPath, null, false, true);
    			dh.setStartedRunnable( new Runnable(){
    	    		public void run() 
    	    		{
    	    			Log.d("Download widget image","Start");
    	    		}
    	    	});
    			dh.setFailedRunnable( new Runnable(){
        	    	public void run() 
        	    	{
        	    		Log.d("Download widget image","Failed: "+dh.getErrorString());
        	    		AppLog.logger.info("draw tab icon failed");
        	    		wt.setDownloadStatus(DownloadStatus.FAILED);
        	    	}
        	    });
    			dh.setSuccessRunnable( new Runnable(){
        	    	public void run() 
        	    	{    		
        	    		Log.d("Download tab image","Success");
        	    		try
        	    		{		        	    	
        		    		Drawable d = Drawable.createFromPath(tmpPath).mutate();	
        		    		Bitmap bmp = ((BitmapDrawable)d).getBitmap();
        		    		// Tab icons are always scaled to a fixed 50 by 50 dp, converted to
        		    		// pixels, whatever the tab's width.
        		    		Bitmap btmResized = Utils.BmpResize(bmp, DpToPixel( 50 ), DpToPixel( 50 ) );
        		    		BitmapDrawable resizedBackgroundDrawable = new BitmapDrawable(btmResized);		    		
        		    		
        		    		if( coreTabIcon != null )
        		    		{
        		    			coreTabIcon.setBackgroundDrawable( resizedBackgroundDrawable );
        		    		}		    		
        	    		}
        	    		catch( Exception e )
        	    		{
        	    			e.printStackTrace();
        	    		}
        	    		
        	    		AppLog.logger.info("draw button success");
        	    		wt.setDownloadStatus(DownloadStatus.SUCCESS);
        	    	}
        	    });	
    			dh.start();
    		}
    		else
    		{
    			coreTabIcon.setBackgroundColor(Color.TRANSPARENT);
    			wt.setDownloadStatus(DownloadStatus.SUCCESS);
    		}        		    		
    	}
    	// The container is sized and placed from the computed dp rectangle, converted to pixels
    	// like the other widgets.
    	LayoutParams clickablelp = new LayoutParams( DpToPixel( viewRect.width() ),  DpToPixel(viewRect.height() ) );
    	clickablelp.topMargin = DpToPixel( viewRect.top );
    	clickablelp.leftMargin = DpToPixel( viewRect.left );
    	rootLayout.addView(tabContainer, clickablelp);    	
    }
    
    /**
     * A background image URL takes priority over a background color. With neither, no background
     * is set and setBackgroundDownloaded is never called.
     */
    private void setBackgroundUseConfig(final AppConfigure ac, final RelativeLayout view)
	{
    	AppLog.logger.info("begin set background");
		final String BackgroundUrl = ac.getBackgroundImageUrl();		

		if( BackgroundUrl != null && BackgroundUrl.length() > 0 )
		{
	    	final String tmpPath = Utils.newTempFilePath(AppBuilder.this);
	    	final DownloadHelper dh = new DownloadHelper(AppBuilder.this, BackgroundUrl, tmpPath, null, false, true);
	    	dh.setStartedRunnable( new Runnable(){
	    		public void run() 
	    		{
	    			Log.d("Download","Start");
	    		}
	    	});
	    	dh.setFailedRunnable( new Runnable(){
		    	public void run() 
		    	{
		    		Log.d("Download","Failed: "+dh.getErrorString());
		    		AppLog.logger.info("failed set background");
		    		ac.setBackgroundDownloaded(DownloadStatus.FAILED);
		    	}
		    });
	    	dh.setSuccessRunnable( new Runnable(){
		    	public void run() 
		    	{
		    		Log.d("Download","Success");
		    		AppLog.logger.info("success set background");
		    		try
		    		{		        	    	
			    		Drawable d = Drawable.createFromPath(tmpPath).mutate();	
			    		Bitmap bmp = ((BitmapDrawable)d).getBitmap();
			    		// BmpResizeDisplay scales the picture to the display, which this activity
			    		// receives as its context argument.
			    		Bitmap btmResized = Utils.BmpResizeDisplay(bmp,AppBuilder.this);
			    		BitmapDrawable resizedBackgroundDrawable = new BitmapDrawable(btmResized);		    		
			    		
			    		if( view != null )
			    		{
			    			view.setBackgroundDrawable( resizedBackgroundDrawable );
			    		}		    		
		    		}
		    		catch( Exception e )
		    		{
		    			// A NullPointerException here usually means createFromPath could not
		    			// decode the file; it gets an extra log tag before the stack trace.
		    			if (e instanceof NullPointerException)
		    			{
		    				Log.d("PROCIMAGE","UNKNOWN");
		    			}
		    			e.printStackTrace();
		    		}
		    		
		    		// Reported as SUCCESS after the catch as well, so the status follows the
		    		// download and not the decoding.
		    		ac.setBackgroundDownloaded(DownloadStatus.SUCCESS);
		    	}
		    });	    	
	    	dh.start();
		}
		else
		{
			String hexBackColor = ac.getBackgroundColor();
			if( hexBackColor != null && hexBackColor.length() != 0 )
			{								
				// Builds a bitmap from the hex color string and then scales it to the display, so
				// the color path and the image path end the same way.
				Bitmap btmResized = Utils.CreateSquareColorBitmap( hexBackColor );

				btmResized = Utils.BmpResizeDisplay(btmResized, AppBuilder.this);
				BitmapDrawable resizedBackgroundDrawable = new BitmapDrawable(btmResized);		    		
	    		
	    		if( view != null )
	    		{
	    			view.setBackgroundDrawable( resizedBackgroundDrawable );
	    		}
			
	    		ac.setBackgroundDownloaded(DownloadStatus.SUCCESS);
			}	
		}
	}

	@Override
	public void DownloadHelperCallbackStarted(DownloadHelper obj) 
	{
		// DownloadHelperCallback method: only shows a toast.
		Toast.makeText(this, "Started", Toast.LENGTH_LONG).show();	    		    		
	}

	@Override
	public void DownloadHelperCallbackSuccess(DownloadHelper obj) 
	{
		Runnable mComplete = new Runnable() {
		   public void run() {
			   WaitScreen.Remove();
		   }
		};
		
		// new Handler() attaches to the looper of the calling thread, so this callback must run on
		// a thread that has one, such as the UI thread; the wait screen is removed 200 ms later.
		new Handler().postDelayed(mComplete, 200);
		
		Toast.makeText(this, "Finish", Toast.LENGTH_LONG).show();
	}

	@Override
	public void DownloadHelperCallbackFailed(DownloadHelper obj, String errorString) 
	{
		Runnable mComplete = new Runnable() {
		   public void run() {
			   WaitScreen.Remove();
		   }
		};
		
		new Handler().postDelayed(mComplete, 200);
		
		// The error string from the helper is shown directly to the user.
		Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();		
	}
	
	public void showMsg( String str )
	{
		// Long toast on this activity; it is the message path used by launchWidgetWithOrder when a
		// widget cannot be opened.
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();		
	}
	
	public void embedObject(Object obj)
	{
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// The object must be a View, or the cast throws ClassCastException. It is added without
		// layout params, so RelativeLayout's defaults apply: wrap content, placed at the top left.
		rootLayout.addView((View)obj);
	}

	protected void onDestroy()
	{
		AppLog.logger.info("Application finished");
		super.onDestroy();
	}
	
	/**
	 * Blocking network and file I/O, called from the worker thread in onCreate. Returns the local
	 * file path, or null when the URL is malformed, the connection fails, the write fails or the
	 * file is missing afterwards.
	 */
	private String downloadInterface( String Url )
	{			
		
		URL myFileUrl = null;          
		try 
		{
			myFileUrl= new URL(Url);
		} 
		catch (MalformedURLException e) 
		{			
			e.printStackTrace();
			return null;
		}
	         
	    InputStream is=null;
	      
	    HttpURLConnection conn = null;
	    try 
	    {
	    	conn= (HttpURLConnection)myFileUrl.openConnection();
	        conn.setDoInput(true);
	        conn.setInstanceFollowRedirects(true);
	        conn.connect();
	        is = conn.getInputStream();
	    }
	    catch (IOException e) 
	    {
	        e.printStackTrace();	                          
	        // The connection is only closed on failure; on success it stays open while the stream
	        // is copied to the file.
	        if (conn != null) conn.disconnect();
	    }
	    
	    if( is == null )
	    {
	    	return null;
	    }
	    
	    String fName = Url;                
	    fName = fName.replaceAll("/", "");
	    fName = fName.replaceAll(":", "");
	    fName = fName.replaceAll("~", "");
	    fName = fName.replace("?", "");
	    fName = Utils.AppFolder(AppBuilder.this)+"/"+fName;
	    
	    boolean isStored = Utils.streamToFile(is, fName);	    	    	    
	    if( !isStored )
	    {
	    	return null;
	    }
	    
	    File f = new File(fName);

		if( !f.exists() )
		{
			return null;
		}		
		
		return fName;
	}

	@Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
	    
	    AppLog.disable();	    	    
	    	    
		try
		{
			// Locking to portrait is attempted first, and a failure is only logged; the layout
			// code also normalises dimensions to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		catch (Exception e)
		{
			AppLog.logger.warning("Set portrait mode failed");			
		}
	    setContentView(R.layout.main);
	    // Blank until drawInterface sets the configured app name.
	    setTitle("");	    	    	    
	    	    
	    /*if sdcard is not available*/						
		if( !Utils.sdcardAvailable() )
		{										
			// Without an SD card the activity shows a toast and finishes after 10000 ms, before
			// any network work starts.
			int timerReturnFromErrors = 10000;
			Toast.makeText(this, "For work of the application an SD card needs to be inserted to the device.", Toast.LENGTH_LONG).show();
			AppLog.logger.warning("Need SD card. application will be closed.");
			new Handler().postDelayed(new Runnable() 
			{					
					public void run() {					
						finish();												
					}
			}, timerReturnFromErrors);
		}
		/*if internet connection not available*/
		else if(!Utils.networkAvailable(self))
		{
			int timerReturnFromErrors = 10000;
			Toast.makeText(this, "For work of the application need internet connection. Turn on wi-fi or mobile internet.", Toast.LENGTH_LONG).show();
			AppLog.logger.warning("Need internet connection. application will be closed.");
			new Handler().postDelayed(new Runnable() 
							{					
									public void run() {					
										finish();												
									}
							}, timerReturnFromErrors);
		}		
		else
		{																												
			// Downloading and parsing run off the UI thread; every UI change from here is posted
			// with runOnUiThread.
			Thread appConfigMainThread = new Thread()
			{					
						public void run()
						{
							AppLog.logger.info("Start parse thread");
							
							String interfaceFile = null;
							boolean errorLoadInterface = false;
							try
							{
								interfaceFile = downloadInterface(m_sConfigXmlLocation);
							}
							catch( Exception e )
							{					
								errorLoadInterface = true;							
							}

							/*if request download interface failed*/						
							if( interfaceFile == null )
							{
								// A null path from downloadInterface is treated the same as a
								// thrown exception.
								errorLoadInterface = true;							
							}

							/*if request download interface failed*/
							if (errorLoadInterface)
							{
								AppLog.logger.warning("Exception load interface failed (0)");
								runOnUiThread(new Runnable()
										{
											public void run()
											{
												WaitScreen.Remove();
												AppLog.logger.warning("Exception load interface failed (0)");
												Toast.makeText(AppBuilder.this, "Can`t load interface. Application will be closed", Toast.LENGTH_LONG).show();													
												new Handler().postDelayed(new Runnable(){					
														public void run() {					
															finish();												
														}
												}, 7500 );												
											}																			
										}
								);
							}
							/*parse interface for file*/
							else
							{											
								AppConfigureParser acp = new AppConfigureParser(interfaceFile);
								acp.setResources(AppBuilder.this.getResources());
														
								try
								{
									AppLog.logger.info("Try parse template xml");
									// parse reports bad XML by throwing a RuntimeException, which
									// is caught below; appConfig is assigned before the drawing
									// runnable is posted, so that runnable sees it.
									appConfig = acp.parse();
									AppLog.logger.info("Parsing template xml success");
									
									// Hands the config two runnables: the first removes the wait
									// screen, and the second shows an error toast and finishes the
									// activity after 7500 ms.
									appConfig.setParameters(AppBuilder.this, new Runnable(){
										public void run()
										{
											WaitScreen.Remove();
											Log.d("APPCONFIG","SUCCESS");
											AppLog.logger.info("Interface successfully loaded");
										}
									}, new Runnable(){
										public void run()
										{
											AppLog.logger.info("Interface loading failed (1)");
											WaitScreen.Remove();
											Toast.makeText(AppBuilder.this, "Can`t load interface. Application will be closed", Toast.LENGTH_LONG).show();											

											new Handler().postDelayed(new Runnable(){					
												public void run() {					
													finish();												
												}
											 }, 7500 );		
											Log.d("APPCONFIG","FAILED");
										}
									});								
														
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											AppLog.logger.info("Try draw interface");
											try
											{
												// Drawing errors are only logged, so the activity
												// stays open with whatever was drawn before the
												// failure.
												drawInterface(appConfig);	
												AppLog.logger.info("Draw interface success!");
											}
											catch( Exception e )
											{											 
												AppLog.logger.warning("Draw interface failed");
												AppLog.logException(e);
											}
										}
									});
								}							
								catch(RuntimeException e)
								{									
									AppLog.logger.warning("Exception load interface failed (2)");									
									AppLog.logException(e);									
									
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											WaitScreen.Remove();
											AppLog.logger.warning("Exception load interface failed (3)");
											Toast.makeText(AppBuilder.this, "Can`t load interface. Application will be closed", Toast.LENGTH_LONG).show();													
											new Handler().postDelayed(new Runnable(){					
													public void run() {					
														finish();												
													}
											}, 7500 );	
										}
									});									
									
									// The parser's last error code is logged next to the exception
									// after the UI failure path is queued.
									int error = acp.getLastError();
									Log.d("APPCONFIG", "XML EXCEPTION "+String.valueOf(error));
									
								}
							}						

						}
					};
					appConfigMainThread.start();		
					// Failure handlers that reach WaitScreen.Remove through runOnUiThread are
					// queued behind this still-running onCreate, so Show runs before any of them.
					WaitScreen.Show(self);
					Button btn = new Button(this);
					btn.setOnClickListener( new Button.OnClickListener() 
					{
				        public void onClick(View viewParam) 
				        {
				        	Intent openWaitIntent = new Intent(self, WaitScreen.class);
				    	    startActivity(openWaitIntent);
				        }
				    });
		}		
	}

	/**
	 * PluginLoader method; here it returns 0 for every call and does not use its arguments.
	 */
	public int LoadPluginFromActivity(Activity activity, String pluginName, String pluginPackage,
			String pluginURL, String pluginHash) 
	{
		return 0;
	}   
		
}
