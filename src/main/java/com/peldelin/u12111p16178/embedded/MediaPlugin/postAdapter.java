/*
 * Binds PostItem entries to list rows showing a title, a description and an icon or cover image.
 * getView hands a fresh holder to setupimageview, which either inflates the row and stores the
 * holder as its tag or reuses a recycled row, and then fills in the text. getView then picks the
 * image from the item's astrm, url and pathcover fields and the showImages flag.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldelin.u12111p16178.R;

import java.util.ArrayList;

public class postAdapter extends ArrayAdapter<PostItem> {

	/**
	 * When false, rows show built-in icons instead of decoding cover files.
	 */
	public boolean showImages = false;
	public ArrayList<PostItem> messages;
	public LayoutInflater inflater;

	public postAdapter(Activity context, int tvresourceId, ArrayList<PostItem> objects, boolean showimg) {
		super(context, tvresourceId, objects);
		this.messages = objects;
		inflater = LayoutInflater.from(context);
		this.showImages = showimg;
	}

	public Bitmap getframe() {
		return null;
	}

	static class ViewHolder {
		public TextView titleView;
		public ImageView img;
		public TextView discription;
		public VideoView vid;

	}

	private View setupimageview(int position, View convertView, ViewGroup parent, ViewHolder holder) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.embedded_media_post_element, null, true);

			holder.titleView = (TextView) convertView.findViewById(R.id.embedded_media_post_title);
			holder.img = (ImageView) convertView.findViewById(R.id.embedded_media_image);
			holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.discription = (TextView) convertView.findViewById(R.id.embedded_media_description);
			convertView.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}
		// Titles of 33 characters or more are cut to their first 30 plus "..." (a 40-character
		// title shows 30), and the full title is put before the description.
		String title = messages.get(position).title;
		if (title.length() < 33) {
			holder.titleView.setText(title);
			holder.discription.setText(messages.get(position).description);
		} else {
			String subtitle = (String) title.subSequence(0, 30);
			holder.titleView.setText(subtitle + "...");
			holder.discription.setText(title + "\n" + messages.get(position).description);
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		View v = setupimageview(position, convertView, parent, holder);
		// a recycled view carries its own holder
		holder = (ViewHolder) v.getTag();
		// Audio items show their cover only when showImages is on and pathcover is set; otherwise
		// they show the music icon.
		if (!messages.get(position).astrm.equalsIgnoreCase("")) {

			if (!messages.get(position).pathcover.equalsIgnoreCase("") && showImages) {
				holder.img.setImageBitmap(getFilefrompath(messages.get(position).pathcover));
			} else {
				holder.img.setImageResource(R.drawable.embedded_media_music);
			}
		}
		// Video items are checked after audio ones, so for an item with both fields the video
		// choice is what remains.
		if (!messages.get(position).url.equalsIgnoreCase("")) {
			if(!showImages)
				holder.img.setImageResource(R.drawable.embedded_media_video);
			else if (messages.get(position).pathcover.equalsIgnoreCase("")) {
				if (holder.img != null)
					try {
						holder.img.setImageResource(R.drawable.embedded_media_video);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("MEDIA PLUGIN", "IMAGE (2)!!!");
					}
			} else {

				try {
					holder.img.setImageBitmap(getFilefrompath(messages.get(position).pathcover));
				} catch (Exception e) {
					Log.d("MEDIA PLUGIN", "IMAGE !!!");
				}
			}

		}
		return v;

	}

	private Bitmap getFilefrompath(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at one eighth of the width and height, e.g. a 1600x1200 cover becomes 200x150;
		// decodeFile returns null when the file can't be decoded.
		options.inSampleSize = 8;
		options.inTempStorage = new byte[16 * 1024];
		return BitmapFactory.decodeFile(path, options);

	}

}
