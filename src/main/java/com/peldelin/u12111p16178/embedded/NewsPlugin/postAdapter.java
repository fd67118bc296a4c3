/*
 * Shows a list of PostItem entries as rows, using one layout with no image slot and one with an
 * image slot, and reusing inflated rows through a ViewHolder kept in each row's tag.
 * getItemViewType and getView apply the same test (empty urlImage and not an event), so a recycled
 * row always has the layout its item needs. The text color is parsed once per inflated row, and
 * the title and description are cut to fixed lengths. Rows with an image URL show a downsampled
 * cached file. Event rows show a calendar bitmap with the day and month drawn on it, placed
 * according to the screen density read from NewsPlugin._displaymetrics.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelin.u12111p16178.R;

import java.util.ArrayList;

public class postAdapter extends ArrayAdapter<PostItem>
{
	public ArrayList<PostItem>messages;
	public LayoutInflater inflater;
	public boolean showImages=false;
	public String _textcolor;
	public postAdapter( Activity context, int textViewResourceId, ArrayList<PostItem> objects,String textcolor,String urlbackground,boolean showimg)
	{
		super(context, textViewResourceId, objects);
		this.messages=objects;
		inflater=LayoutInflater.from(context);
		this.showImages=showimg;
		_textcolor=textcolor;
	}
	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of distinct values getItemViewType returns (0 and 1), so the list
		// keeps a separate recycle pool for each layout.
		return 2;
	}
	@Override
	public int getItemViewType(int position)
	{
		// rows with and without an image use different layouts
		PostItem item=messages.get(position);
		// Event rows count as image rows because they need the image view for the calendar
		// picture.
		return (item.urlImage.equalsIgnoreCase("")&!item.isevent)?0:1;
	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		boolean imageExist=false;
		ViewHolder holder;
		imageExist=!this.messages.get(position).urlImage.equalsIgnoreCase("");;
		if(convertView==null)
		{
				if(!imageExist&!messages.get(position).isevent)
				{
					convertView=inflater.inflate(R.layout.embedded_news_post_element_no_img,null,true);
				}
				else			
				{	
					convertView=inflater.inflate(R.layout.embedded_news_post_element,null,true);
				
				}
			holder=new ViewHolder();
			holder.titleView=(TextView)convertView.findViewById(R.id.embedded_news_post_title);
			holder.pubDateView=(TextView)convertView.findViewById(R.id.embedded_news_post_pubDate);
			// For the no-image layout holder.img stays null; later code touches img only when
			// imageExist or isevent is true, which are exactly the rows inflated with the image
			// layout.
			if(imageExist||messages.get(position).isevent)
				holder.img=(ImageView)convertView.findViewById(R.id.embedded_news_image);
			holder.discription=(TextView)convertView.findViewById(R.id.embedded_news_description);		
			// White is both the default and the signal to keep the layout's own colors: if parsing
			// fails or the color is white, nothing is changed; "#FF0000" would turn title,
			// description and date red.
			int color=Color.WHITE;
			try
			{
				color=Color.parseColor(_textcolor);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(color!=Color.WHITE)
			{
				holder.titleView.setTextColor(color);
				holder.discription.setTextColor(color);
				holder.pubDateView.setTextColor(color);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}

		String title=messages.get(position).getTitleParse();
		// A title of 96 or more characters is cut to 93 plus "..." and the full title is moved in
		// front of the description; a 120-character title thus shows as 96 characters.
		if(title.length()<96)
		{
			holder.titleView.setText(title);
			String SubDiscription=messages.get(position).getDescriptionParse();			
			// Descriptions of 150 or more characters become the first 147 plus "...", so at most
			// 150 characters are shown.
			if(SubDiscription.length()<150)
				holder.discription.setText(SubDiscription);
			else
				holder.discription.setText(SubDiscription.substring(0, 147)+"...");
		}
		else
		{
			String subtitle=(String) title.subSequence(0, 93);
			holder.titleView.setText(subtitle+"...");
			String SubDiscription=title+"\n"+messages.get(position).getDescriptionParse();	
			if(SubDiscription.length()<150)
				holder.discription.setText(SubDiscription);
			else
				holder.discription.setText(SubDiscription.substring(0, 147)+"...");
		}
		holder.pubDateView.setText(messages.get(position).getDate());
		//// cached image from file
		if(showImages&imageExist)
		{
			// The file is decoded again every time the row is bound; nothing is kept in memory
			// between calls.
			Bitmap img=getFilefrompath(messages.get(position).pathFile);
			holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.img.setImageBitmap(img);
		}
		if(messages.get(position).isevent)
		{
			try 
			{    
				 Bitmap immutableBitmap = BitmapFactory.decodeResource(convertView.getResources(),R.drawable.embedded_news_calendar);
			     // decodeResource gives an immutable bitmap, and a Canvas can only draw on a
			     // mutable one, hence the copy.
			     Bitmap img =immutableBitmap.copy(immutableBitmap.getConfig(), true);		
				 Canvas canva = new Canvas(img);
				 Paint paint = new Paint();
				 paint.setColor(Color.BLACK);					
				 paint.setAntiAlias(true);
				 String time=messages.get(position).getDayMounth();
				 // Text size and offset depend on density and on whether the label has exactly 5
				 // characters or fewer; other densities, or labels longer than 5, get no text
				 // drawn.
				 DisplayMetrics _displaymetrics=NewsPlugin._displaymetrics;
				 if(_displaymetrics==null)
				 {
					 paint.setTextSize(14);
					 canva.drawText(time, 8, 27, paint);
				 }
				 else if(_displaymetrics.densityDpi==DisplayMetrics.DENSITY_LOW) 
				 {
					 if(time.length()==5) 
					 {
						 paint.setTextSize(11);
						 canva.drawText(time, 5, 25, paint);
					 }
					 else if(time.length()<5)
					 {
						 paint.setTextSize(13);
						 canva.drawText(time, 10, 25, paint);
					 }
				 }
				 else if (_displaymetrics.densityDpi==DisplayMetrics.DENSITY_HIGH) 
				 {
					 if(time.length()==5) 
					 {
						 paint.setTextSize(18);
						 canva.drawText(time, 15, 50, paint);
					 }
					 else if(time.length()<5)
					 {
						 paint.setTextSize(18);
						 canva.drawText(time, 20, 50, paint);
					 }
				}
				 else if (_displaymetrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM) 
				 {
					 if(time.length()==5)
					 {
						 paint.setTextSize(14);
						 canva.drawText(time, 5, 32, paint);
					 }
					 else if(time.length()<5)
					 {
						 paint.setTextSize(15);
						 canva.drawText(time, 10, 32, paint);
					 }
				}
				
				 canva.drawBitmap(img, 0, 0, null);
				 holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
				 holder.img.setImageBitmap(img);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
		}
		return convertView;
	}
		private Bitmap getFilefrompath(String path)
		{
			Bitmap bl=null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 8 decodes at one eighth of the width and height, so a 1600x1200
			// file becomes 200x150, one sixty-fourth of the pixels.
			options.inSampleSize = 8;
			options.inTempStorage = new byte[16*1024];
			bl=BitmapFactory.decodeFile(path, options);
			return bl;
		}
	/**
	 * Holds the child views found once at inflation so rebinding a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder
	{
		public TextView titleView;
		public TextView pubDateView;
		public ImageView img;
		public TextView discription;
	}
}
