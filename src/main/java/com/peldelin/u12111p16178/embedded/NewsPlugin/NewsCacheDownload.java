/*
 * Keeps a file cache of news images in a folder on external storage, each file named after its
 * URL. Both public methods first create the folder and delete files older than a week, and they
 * also delete the whole cache if less than 50 MB is free. Each non-empty URL whose file is missing
 * is then read fully through downloadFile into memory and written out in one go. The handler gets
 * message 1 for each non-empty URL, cached or not. The list variant also stores each computed path
 * in the item's pathFile. All network and file work blocks the calling thread.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 
 *  Работа с изоображениями
 * 
 *
 */
public class NewsCacheDownload {
	/**
	 * Free-space threshold in megabytes, compared with getAvailableSpace.
	 */
	private static Double MinSpaceAvalible=50.;
	/**
	 * Maximum cache age in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, one week.
	 */
	private static Long TimeDelte=604800000L;
	private static String folder="/AppBuilder/NewsPlugin/image/cache";
	
	/**
	 * Returns the open response stream, or null when the URL is malformed or the connection fails.
	 */
	private InputStream downloadFile(String fileUrl)
	{
		URL myFileUrl = null;
		InputStream is = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) conn.disconnect();
		}
		return is;
	}
	 
	private Double getAvailableSpace()
	{
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		 // The double cast keeps the product from overflowing int; e.g. 1000 free blocks of 4096
		 // bytes give 4096000 / 1048576 ≈ 3.9 MB.
		 double megaAvailable = stat.getAvailableBlocks() * (double)stat.getBlockSize()/1048576;
		 return megaAvailable;
	}
	
	private void ClearAllCache()
	{
		String filepath= Environment.getExternalStorageDirectory().getAbsolutePath()+folder;
		File wallpaperDirectory = new File(filepath);
		File[] files = wallpaperDirectory.listFiles();
		// listFiles gives null when the folder is missing, hence the early return; only entries
		// directly inside the folder are deleted.
		if (files == null) return;
			for (int i = 0; i < files.length; i++)
			{   
				Log.d("Files", files[i].getAbsolutePath());    
				files[i].delete();
			}
	}
	
	private void ClearOldCache()
	{
		String filepath= Environment.getExternalStorageDirectory().getAbsolutePath()+folder;
		File wallpaperDirectory = new File(filepath);
		File[] files = wallpaperDirectory.listFiles();
		if (files == null) return;
		Date curDate = new Date();
		long now=curDate.getTime();
			for (int i = 0; i < files.length; i++)
			{   
				Log.d("Files", files[i].getAbsolutePath());
				long lmd=files[i].lastModified();
				Long delt=now-lmd;
				// Age counts from lastModified, so a file written eight days ago is deleted and
				// one from yesterday stays.
				if(delt>TimeDelte)
				{
					files[i].delete();
					Log.d("delete file", files[i].getAbsolutePath());
				}
			}
	}
	
	
	public String DownloadImageFromUrl(String urlimage,Handler handler)
	{
		String pathfile = "";
		String filename = null;

		String filepath= Environment.getExternalStorageDirectory().getAbsolutePath()+folder;
		File dirss = new File(filepath);
			dirss.mkdirs();
			Double avalible=getAvailableSpace();
			
			// The free-space figure was taken before this pruning, so the full wipe depends on
			// that earlier reading.
			ClearOldCache();
			if(avalible<MinSpaceAvalible)
				ClearAllCache();

			Log.d("avalible space", avalible.toString());
			String Url=urlimage;
			if((Url != null) &&! (Url.length()== 0))
			{
				filename = Url.toString();
				filename=filename.replaceAll("/", "");
				filename=filename.replaceAll(":", "");
				filename=filename.replaceAll("~", "");
				filename=filename.replace("?", "");
				pathfile = filepath+"/"+filename;
				// An existing file counts as cached and is not fetched again, which is why a
				// partly written file is removed on error.
				if (!new File(filepath, filename).exists())  
				{

					InputStream is = downloadFile(Url);
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					BufferedInputStream bis = new BufferedInputStream(is);
					try
					{
						while ((current = bis.read()) != -1)
						{
							baf.append((byte) current);
						}
						File outputFile = new File(filepath,filename);  
						FileOutputStream fos = new FileOutputStream(outputFile);
						Log.d("path1", filepath+filename);
						try {
							fos.write(baf.toByteArray());                
						} finally {
							fos.close();
						}
					}
					catch (IOException e)
					{
						Log.d("EWW", e.toString());
						// a partly written file would be reused as cached
						new File(filepath, filename).delete();
					}
				}
				// Sent whether the image was just downloaded or was already cached.
				handler.sendEmptyMessage(1);
			}
		
			// Empty string when the URL was null or empty.
			return pathfile;
	}
	/**
	 * 
	 * Загрузка картинки 
	 * 
	 */
	public void DownloadImageFromUrl(ArrayList<PostItem> messages,Handler handler)
	{

		int numbOfImage=messages.size();
     
    String filename = null;
    
		String filepath= Environment.getExternalStorageDirectory().getAbsolutePath()+folder;
		File dirss = new File(filepath);
			dirss.mkdirs();
			Double avalible=getAvailableSpace();
			
			ClearOldCache();
			if(avalible<MinSpaceAvalible)
				ClearAllCache();

			Log.d("avalible space", avalible.toString());
		for(Integer i=0;i<numbOfImage;i++)
		{
			String Url=messages.get(i.intValue()).urlImage;   
			if((Url != null) &&! (Url.length()== 0))
			{
				filename = Url.toString();
				// Unlike the single-URL method, "?" is kept here, so the same URL can map to a
				// different file name.
				filename=filename.replaceAll("/", "");
				filename=filename.replaceAll(":", "");
				filename=filename.replaceAll("~", "");
				// The path is stored before the download, so the item holds it even if fetching
				// fails.
				messages.get(i.intValue()).pathFile = filepath+"/"+filename;
				File inputfile = new File(filepath, filename);
				Log.d("Var", Url);
				Log.d("Var", messages.get(i.intValue()).pathFile);
				if (!inputfile.exists())  
				{

					InputStream is = null;
					is=downloadFile(Url);
					ByteArrayBuffer baf = new ByteArrayBuffer(50);

					int current = 0;

					BufferedInputStream bis = new BufferedInputStream(is);
					try
					{

						while ((current = bis.read()) != -1)
						{
							baf.append((byte) current);
						}
						File outputFile = new File(filepath,filename);
						FileOutputStream fos = new FileOutputStream(outputFile);
						Log.d("path1", filepath+filename);
						try {
							fos.write(baf.toByteArray());
						} finally {
							fos.close();
						}

					}
					catch (IOException e)
					{
						Log.d("EWW", e.toString());
						// a partly written file would be reused as cached
						inputfile.delete();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {

						}
					}

				}


				// One message per item with a URL, so the handler may hear from one call many
				// times.
				handler.sendEmptyMessage(1);
			}

		}
	}

}
