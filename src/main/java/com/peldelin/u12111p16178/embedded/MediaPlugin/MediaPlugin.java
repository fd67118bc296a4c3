/*
 * A list screen that shows media items parsed from XML passed in the "WidgetData" intent extra,
 * fetches their cover images, and opens whichever item is tapped. onCreate parses on a background
 * thread and then posts message 0. On the main thread, that message installs a postAdapter and
 * calls startimagedownload, which runs CacheDownloader on a second thread and rebuilds the adapter
 * when it finishes. The parser can post message 2 to clear validxml; the list is then replaced by
 * an error toast and the activity finishes five seconds later. A tap opens MusicPlayer, the
 * YouTube app or a viewer for the link, or VideoPlayer.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.peldelin.u12111p16178.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlugin extends ListActivity {
	
	/**
	 * Set in onCreate to the orientation requested at start.
	 */
	public static int m_sStartedOrientation;
	/**
	 * Static, so it keeps its value across activity instances; the parser overwrites it when the
	 * XML has a top-level title, and message 0 shows it as the screen title.
	 */
	public static String mTitle="Media";
	private ProgressDialog progDailog;
	private postAdapter adapter;
	private ArrayList<PostItem> Items;
	/**
	 * Starts true and is set false only by message 2 from the parser.
	 */
	private boolean validxml=true;
	
	
	/**
	 * Handles only message 0, posted after downloading, and rebuilds the adapter with last
	 * argument true so it sees the pathcover fields the downloader filled in.
	 */
	private void startimagedownload() {
		
		final CacheDownloader di = new CacheDownloader();

		// The handler binds to the looper of the calling thread, here the main thread via the
		// onCreate handler, so setListAdapter runs on the UI thread.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					adapter = new postAdapter(MediaPlugin.this,
							R.layout.embedded_media_post_element, Items, true);
					setListAdapter(adapter);
					break;
				}
				
			}
		};

		Thread thread = new Thread() {

			@Override
			public void run() {
				// Exceptions are swallowed so that message 0 is still posted and the adapter is
				// still replaced.
				try {
					di.DownloadImageFromUrl(Items, handler);
				} catch (Exception e) {
				}
				progDailog.dismiss();
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}
    /**
     * Requests portrait when the user returns, undoing the landscape request that onListItemClick
     * makes for YouTube links.
     */
    @Override
	protected void onRestart () 
    {
    	super.onRestart ();
    	try{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
    	catch(Exception e){}
    }
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaXmlParser prs=new MediaXmlParser();
        String xmlData = getIntent().getStringExtra("WidgetData");
        // Without the extra, the activity shows an error and calls finish from a Timer thread
        // after 5000 ms.
        if(xmlData==null)
        {
        	Toast.makeText(this, "Invalid input data", Toast.LENGTH_LONG).show();
			setTitle("Invalid input data");
			Timer myTimer=new Timer();
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, 5000);
        }
        else
        {
        // Must come before parse, which reads the stored string.
        prs.setData(xmlData);
        
        
        
        m_sStartedOrientation = getRequestedOrientation();
        
        
        
        // Created in onCreate, so its messages are handled on the main thread, in the order they
        // were posted.
        final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					setTitle(mTitle);
					// Parse returns null on a parse error, so Items is checked for null. Message 2
					// is posted during parsing, before this thread posts message 0, so validxml is
					// already false here for bad XML.
					if(validxml && Items!=null && Items.size()>0)
					{
					try
					{
						// If this constructor throws, setListAdapter receives the previous adapter
						// value, which is null on first creation.
						adapter = new postAdapter(MediaPlugin.this,
							R.layout.embedded_media_post_element, Items, false);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					setListAdapter(adapter);
					startimagedownload();
					}
					else{
						Toast.makeText(MediaPlugin.this, "Invalid input data", Toast.LENGTH_LONG).show();
						Timer myTimer=new Timer();
						myTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								finish();
							}
						}, 5000);
					}
					break;
				case 2:
					validxml=false;
					break;
				}
				
			}
		};
		// Shown before the parse thread starts; the thread dismisses it once parsing ends.
		progDailog = ProgressDialog.show(this, null,"Loading...", true);
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
				
				// Any exception is swallowed and Items keeps its old value, so message 0 is always
				// posted and the handler decides what to show.
				Items = prs.parse(handler);
				} catch (Exception e) {
				}
				progDailog.dismiss();
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
        
       
      
        
        }
    }
    /**
     * Chooses by priority: a nonempty astrm opens MusicPlayer; otherwise a nonempty url opens
     * either the YouTube path or VideoPlayer; an item with both empty does nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    
    	super.onListItemClick(l, v, position, id);
    	String key = Items.get(position).url;
    	int savedOrientation=getRequestedOrientation();
    	// Landscape is requested only when it is not already the requested orientation, so
    	// savedOrientation can be restored if the YouTube app is missing.
    	if(key.contains("youtube.com") && savedOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    
    	if(!Items.get(position).astrm.equalsIgnoreCase(""))
    	{
    		Intent intent = new Intent(this, MusicPlayer.class);
			Bundle b = new Bundle();
			b.putString("link",Items.get(position).astrm);
			b.putString("title",Items.get(position).title);
    		intent.putExtras(b);
            startActivity(intent);
    	}
    	else if(!Items.get(position).url.equalsIgnoreCase(""))
    	{
    	String url = Items.get(position).url;
    	
    	if(url.contains("youtube.com"))
    	{
    		try{
    	    	Intent i=new Intent(Intent.ACTION_VIEW);
    			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			i.addCategory(Intent.CATEGORY_LAUNCHER);
    			i.setAction(Intent.ACTION_MAIN);
    	    	i.setData(Uri.parse(url));
    	    	// Targets one specific activity, so the launch throws ActivityNotFoundException
    	    	// when that app is absent.
    	    	i.setClassName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity") ;
    	        startActivity(i);
    	        }
    	    	catch (Exception exception)    
    	    	 {
    	     // Exceptions of any other kind are ignored and nothing opens.
    	     if(exception instanceof ActivityNotFoundException)
    	         {
    	    		// This try-finally is the whole if branch, so the else below belongs to the
    	    		// if. Either way a plain ACTION_VIEW of the URL is tried next, with a toast if
    	    		// no activity can handle it.
    	    		if(savedOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)try{setRequestedOrientation(savedOrientation);}
    	     		catch(Exception e) 
    	    		 {
    	    		 } 
    	    		 finally 
    	    		 {
    	    			 try{
	    			Intent i = new Intent(Intent.ACTION_VIEW);  
	            	i.setData(Uri.parse(url));  
	            	 startActivity(i);
		    			 }
	    			    	 catch (Exception e1){ 
	    			    		 Toast.makeText(this, "Youtube video not supported on device", Toast.LENGTH_LONG).show();
					} 
    	    		 } 
    	    		else 
					{
		    			try{
		    			Intent i = new Intent(Intent.ACTION_VIEW);  
		            	i.setData(Uri.parse(url));  
		            	 startActivity(i);
		    			 }
		    			    	 catch (Exception e){ 
		    			    		 Toast.makeText(this, "Youtube video not supported on device", Toast.LENGTH_LONG).show();
						} 
					}
    	        }   
    	    }    	
    	}
    	else
    	{
    		// Passes the same "link" and "title" extras that MusicPlayer reads.
    		Intent intent = new Intent(this, VideoPlayer.class);
			Bundle b = new Bundle();
			b.putString("link",Items.get(position).url);
			b.putString("title",Items.get(position).title);
    		intent.putExtras(b);
           startActivity(intent);
    	}
        }
    }
    
}
