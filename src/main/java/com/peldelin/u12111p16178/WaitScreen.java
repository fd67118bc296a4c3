package com.peldelin.u12111p16178;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Shown while the interface loads. Remove() may come before the screen has opened: it then
 * closes as soon as it opens.
 */
public class WaitScreen extends Activity
{
	private static WaitScreen current;
	private static boolean removed;

	public static void Show(Activity activity)
	{
		removed = false;
		activity.startActivity(new Intent(activity, WaitScreen.class));
	}

	public static void Remove()
	{
		removed = true;
		if (current != null)
		{
			current.finish();
			current = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		if (removed)
		{
			finish();
		}
		else
		{
			current = this;
		}
	}
}
