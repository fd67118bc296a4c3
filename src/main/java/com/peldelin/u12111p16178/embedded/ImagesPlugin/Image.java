/*
 * Full-screen viewer for the entries in ImagesPlugin.ids, opened with a starting index in the
 * NUMB_IMAGE extra. A gallery strip shows halved thumbnails read from each entry's "r.jpg" sibling
 * file. Each selection loads the full image, downsampled by a power of two to fit the screen, into
 * the main image view and updates the title. The selected index is kept in curposition; a tap
 * passes it to Description when the entry has a description, and a long press passes it to
 * ZoomImage.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.peldelin.u12111p16178.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Image extends Activity implements AdapterView.OnItemSelectedListener,
		ViewSwitcher.ViewFactory
{

	/**
	 * Index into ImagesPlugin.ids of the image now shown; it is set only in onItemSelected and
	 * stays 0 until the first selection.
	 */
	private int curposition;

	private ImageView mSwitcher;
	private static String seporater = " at ";

	public static final String NUMB_IMAGE = "com.imageviewer.android.Numbimage";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embedded_images_image_view);

		Intent mIntent = getIntent();
		Integer NumbImage = mIntent.getIntExtra(NUMB_IMAGE, 1);

		mSwitcher = (ImageView) findViewById(R.id.embedded_images_imageview_view);
		mSwitcher.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{

				try
				{
					// Entries with an empty description open nothing, and any exception during the
					// lookup is swallowed, so the tap then does nothing.
					if (!ImagesPlugin.ids.get(curposition).getDisc()
							.equalsIgnoreCase(""))
					{
						Intent k = new Intent(Image.this, Description.class);
						k.putExtra(NUMB_IMAGE, curposition);
						startActivity(k);
					}
				} catch (Exception e)
				{
					;
				}

			}
		});

		mSwitcher.setOnLongClickListener(new View.OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				Intent k = new Intent(Image.this,ZoomImage.class);				
				k.putExtra(NUMB_IMAGE, curposition);
				startActivity(k);
				return true;
			}
			
		});

		Gallery g = (Gallery) findViewById(R.id.embedded_images_gallery);
		g.setAdapter(new ImageAdapter(this));
		g.setOnItemSelectedListener(this);
		// Selecting the start index lets the gallery report it through onItemSelected, which loads
		// that image and sets curposition.
		g.setSelection(NumbImage);
		
		
	}

	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;

		public ImageAdapter(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			return ImagesPlugin.ids.size();
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		private android.graphics.Bitmap getFilefrompath(String path)
		{
			Bitmap img = null;
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each dimension, so a thumbnail holds a quarter of the
				// pixels of its file.
				options.inSampleSize = 2;
				img = BitmapFactory.decodeFile(path, options);

			} catch (Exception E)
			{
				;
			}

			return img;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView i = new ImageView(mContext);
			String str = ImagesPlugin.ids.get(position).getImage();
			// Thumbnails come from a sibling file named with "r.jpg" in place of ".jpg", for
			// example "a.jpg" becomes "ar.jpg".
			str = str.replace(".jpg", "r.jpg");
			i.setImageBitmap(getFilefrompath(str));			
			
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			i.setBackgroundResource(R.drawable.embedded_images_picture_frame);
			return i;
		}
	}

	/**
	 * Halves the decode size for as long as both halved sides would stay at least w and h, then
	 * decodes f at that reduction; returns null if the file cannot be opened.
	 */
	private Bitmap decodeCheck(File f, int w, int h){
		 
		    Bitmap b = null;
		    FileInputStream fis;
		    try {
			   
		        //Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the size into outWidth and outHeight without allocating
			// pixels, so the stream is closed and reopened for the real decode.
			o.inJustDecodeBounds = true;
			o.inTempStorage = new byte[8192];
			  
			Log.d("DECODER", "DECODER1");
		        fis = new FileInputStream(f);
		        BitmapFactory.decodeStream(fis, null, o);
			 
		        try {
				fis.close();
			} catch (Exception e) {
				;
			}			
			  
		        // For a 2000 by 1500 image and a target of 480 by 750, the first round halves to
		        // 1000 by 750; the next would give 375, below 750, so the loop stops with scale 2.
		        int scale = 1;
		        int width_tmp = o.outWidth;
		        int height_tmp = o.outHeight;
			while(true){
			    if (width_tmp / 2 < w || height_tmp / 2 < h) {
				break;
			    }
			    width_tmp /= 2;
			    height_tmp /= 2;
			    scale *= 2;
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inTempStorage = new byte[16384];


		    fis = new FileInputStream(f);
		    b = BitmapFactory.decodeStream(fis, null, o2);
		    try{
		        	fis.close();
		    } catch(Exception e){;}			
		    } catch (FileNotFoundException e) {
		}
		return b;
	}
	
	/**
	 * Decodes path for the display size less 50 pixels of height; errors are logged and give null.
	 */
	private Bitmap  getFilefrompath(String path){
		Bitmap img = null;
		try{
			Display dpy = getWindowManager().getDefaultDisplay();
			int h = dpy.getHeight() - 50;
			int w = dpy.getWidth();
			img = decodeCheck(new File(path), w, h);			
		} catch (Exception e)
	    {
		    Log.d("EWW", e.toString());;		    
	    }
		
		return img;		
	}
	
    public void onItemSelected(AdapterView parent, View v, int position, long id)
    {
	 // The title shows the entry title and its one-based position, for example position 2 of 10
	 // gives "Title    3 at 10".
	 Integer pos = position + 1;	
	 setTitle(ImagesPlugin.ids.get(position).getTitle()+ "    "+ pos.toString() + seporater
	    + Integer.toString(ImagesPlugin.ids.size()));	
	 String pathbackground = ImagesPlugin.ids.get(position).getImage();	
	 Bitmap img = getFilefrompath(pathbackground);	 	 
	 mSwitcher.setImageBitmap(img);
	 curposition = position;		  
    }

	public void onNothingSelected(AdapterView parent)
	{
		;
	}

	/**
	 * Builds a black, fill-parent image view that scales its content to fit centred, as a
	 * ViewSwitcher.ViewFactory must supply.
	 */
	public View makeView()
	{
		ImageView i = new ImageView(this);		
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}
}
