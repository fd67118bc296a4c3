/*
 * Photo-album screen that takes XML from the "WidgetData" intent extra, parses it on a background
 * thread into the static ids list and shows the entries in a grid. After parsing, processParsed
 * runs on the UI thread and starts a second thread that downloads the images through
 * ImgCacheDownloader while the grid shows placeholders. When that thread ends it closes the
 * progress dialog and sends message 0. The handler for that message drops the entries listed in
 * removed, rebuilds the grid and enables taps that open Image. Missing or unparsable input shows
 * an error and finishes the activity after a delay.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldelin.u12111p16178.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class ImagesPlugin extends Activity
{
	/**
	 * Shared with Image and Description, which index it by grid or gallery position; it is null
	 * until parsing finishes and stays null when parsing fails.
	 */
	public static ArrayList<ImageTitleDisc> ids;
	private ProgressDialog progDialog;
	public static final String EXT_Itd = "ITD";
	private GridView gridview;
	/**
	 * Display width in pixels, used to size the grid cells.
	 */
	private int w;
	/**
	 * Indexes of ids to drop after downloading, as returned by DownloadFromUrl; it keeps its
	 * earlier value, empty at first, if that call throws.
	 */
	private ArrayList<Integer> removed = new ArrayList<Integer>();
	
	public void onRestart(){
		super.onRestart();
		// A fresh adapter redraws every cell, so thumbnails reflect download flags that changed
		// while another screen was shown.
		gridview.setAdapter(new ImageAdapter(this, ids));
	}

	private void processParsed()
	{
		if (ids == null)
		{
			Toast.makeText(this, "error. xml", Toast.LENGTH_LONG).show();
			setTitle("Invalid input data.");
			if (progDialog != null) progDialog.dismiss();
			// Leaves the error on screen for 7 seconds before finishing.
			Timer myTimer = new Timer();
		    myTimer.schedule(new TimerTask()
		    {
		        @Override
		        public void run() 
		        {
		        	ImagesPlugin.this.finish();
		        }
		    }, 7000); 
		}
		
		else
		{
			final ImgCacheDownloader di = new ImgCacheDownloader();
			final Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{					
					switch (msg.what)
					{
					case 0:
					{						
						gridview = (GridView) findViewById(R.id.embedded_images_gridview);						
						// The indexes are positions in the list as downloaded, so they are removed
						// from the last down. remove(int) removes by position, not by value.
						Collections.sort(removed, Collections.reverseOrder());
						if (removed.size() > 0)
							for (int i = 0; i < removed.size(); ++i) { 
								int rem = removed.get(i);								
								ids.remove(rem);
							}
						
						gridview.setAdapter(new ImageAdapter(ImagesPlugin.this, ids));

						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{							
							public void onItemClick(AdapterView<?> parent, View v, int position, long id)
							{								
								// open the viewer only once every image has been downloaded
								for(int i = 0; i < ids.size(); ++i){
									if(!ids.get(i).isFileDownload())
									    return;
								}
								        Intent i = new Intent(ImagesPlugin.this, Image.class);
								        i.putExtra(Image.NUMB_IMAGE, position);
								        startActivity(i);
									
							}
						});
						onRestart();
					}
					default:
						break;
					}
				
				}
			};
			
			final Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try{
						// The handler is passed on so the downloader can reach the UI thread; an
						// exception leaves removed unchanged, and the grid is still built.
						removed = di.DownloadFromUrl(ids, handler);						
					}
					catch(Exception e){
						;
					}
					progDialog.dismiss();
					handler.sendEmptyMessage(0);
				}
			};
			thread.start();			
			gridview = (GridView) findViewById(R.id.embedded_images_gridview);
			// Cells show the placeholder until their entry is marked downloaded.
			gridview.setAdapter(new ImageAdapter(this, ids));


		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.embedded_images_main);
		          
        setTitle("Photo album");
		
		Display dpy=getWindowManager().getDefaultDisplay();		
		w=dpy.getWidth();
		
		final String xmlData = getIntent().getStringExtra("WidgetData");
		if (xmlData == null)
		{
			Toast.makeText(this, "Invalid input data", Toast.LENGTH_LONG).show();
			setTitle("Invalid input data");
			Timer myTimer = new Timer();
		    myTimer.schedule(new TimerTask()
		    {
		        @Override
		        public void run() 
		        {
		        	ImagesPlugin.this.finish();
		        }
		    }, 5000); 
		}
		else 
		{
			// Dismissed by processParsed when parsing fails, or by the download thread when it
			// ends.
			progDialog = ProgressDialog.show(this, null, "Loading....", true);

			final ImagesXmlParser XmlParse = new ImagesXmlParser();
			XmlParse.setData(xmlData);

			new Thread()
			{
				@Override
				public void run()
				{
					// Parsing may fetch a remote feed, so it runs off the UI thread, and
					// processParsed is then posted back to the UI thread.
					ids = XmlParse.parse();
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							processParsed();
						}
					});
				}
			}.start();
		}
	}

	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		private Integer mThumbIds = R.drawable.embedded_images_sample_0;
		private ArrayList<ImageTitleDisc> ITD;
		

		public ImageAdapter(Context c, ArrayList<ImageTitleDisc> itd)
		{
			mContext = c;
			ITD = itd;			
		}

		public int getCount()
		{
			return ITD.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		private android.graphics.Bitmap getFilefrompath(String path)
		{
			Bitmap img = null;
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				img = BitmapFactory.decodeFile(path, options);

			} catch (Exception E)
			{
			    Log.d("EWW", E.toString());				
			}
			return img;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
						
			if (convertView == null)
			{
				imageView = new ImageView(mContext);				
				// Cells are square, a quarter of the width less 8 pixels, for example 112 by 112
				// on a 480-pixel-wide display, with 8 pixels of padding.
				imageView.setLayoutParams(new AbsListView.LayoutParams(w / 4 - 8, w / 4 - 8));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(8, 8, 8, 8);

			}
			else 
			{
				imageView = (ImageView) convertView;
			}
		    
			// Entries not yet downloaded show the sample drawable; downloaded ones show the halved
			// "r.jpg" sibling file.
			if(ITD.get(position).isFileDownload()){				
			    String str = ITD.get(position).getImage();
				str = str.replace(".jpg", "r.jpg");
				imageView.setImageBitmap(getFilefrompath(str));
			} else {
				imageView.setImageResource(mThumbIds);
			}
			
			return imageView;
		}		
	}
}
