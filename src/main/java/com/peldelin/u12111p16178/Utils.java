/*
 * Stateless helpers for storage paths, stream copying, bitmaps and connectivity. The only shared
 * state is the temp-file counter, which the class lock guards inside newTempFilePath().
 */
package com.peldelin.u12111p16178;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utils
{
	private static int tempFileCounter = 0;

	public static String fromBase64(String data)
	{
		// The decoded bytes are read as UTF-8; input that is not valid base64 makes Base64.decode
		// throw IllegalArgumentException.
		return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/**
	 * The application's folder on the SD card, made if missing.
	 */
	public static String AppFolder(Context context)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), "AppBuilder");
		// The result of mkdirs() is not checked, so the path is returned even when the folder
		// could not be made.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static synchronized String newTempFilePath(Context context)
	{
		// The counter keeps paths distinct within one millisecond; two calls at time 1700 give
		// tmp1700_1 and tmp1700_2.
		tempFileCounter++;
		return AppFolder(context) + "/tmp" + System.currentTimeMillis() + "_" + tempFileCounter;
	}

	/**
	 * Writes the whole stream to the file and closes the stream. False when either side fails.
	 */
	public static boolean streamToFile(InputStream is, String path)
	{
		// A null stream fails without creating or touching the file.
		if (is == null)
		{
			return false;
		}
		try
		{
			OutputStream os = new FileOutputStream(path);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, read);
				}
			}
			finally
			{
				// An IOException from reading, writing or closing reaches the catch below and
				// counts as failure.
				os.close();
				is.close();
			}
		}
		catch (IOException e)
		{
			// Deleting the partial file means a failed copy leaves no half-written file at path.
			new File(path).delete();
			return false;
		}
		return true;
	}

	public static Bitmap BmpResize(Bitmap bmp, int width, int height)
	{
		// With filtering on, scaling is smoothed; width and height are exact, so the aspect ratio
		// is not kept.
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	public static Bitmap BmpResizeDisplay(Bitmap bmp, Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stretches the bitmap to the display's full pixel size.
		return BmpResize(bmp, dm.widthPixels, dm.heightPixels);
	}

	public static Bitmap CreateSquareColorBitmap(String hexColor)
	{
		Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// Color.parseColor throws IllegalArgumentException for text it cannot read as a color,
		// such as "#GG0000".
		bmp.eraseColor(Color.parseColor(hexColor));
		return bmp;
	}

	public static boolean sdcardAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean networkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when there is no active network, which counts as
		// unavailable.
		return info != null && info.isConnected();
	}
}
