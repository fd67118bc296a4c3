/*
 * Shows the description text of one entry of the shared ImagesPlugin.ids list, picked by the index
 * in the NUMB_IMAGE extra, in a text view at size 20.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.peldelin.u12111p16178.R;

public class Description extends Activity
{
	public static final String NUMB_IMAGE = "com.imageviewer.android.Numbimage";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embedded_images_description);
		Intent mIntent = getIntent();
		// Without the extra, index 1 is used, which is the second entry.
		int NumbImage = mIntent.getIntExtra(NUMB_IMAGE, 1);				
		
		TextView tv = (TextView) findViewById(R.id.embedded_images_about_content);			
		
		tv.setTextSize(20);
		setTitle("Description");
		
		tv.setText(ImagesPlugin.ids.get(NumbImage).getDisc());			
	}
}
