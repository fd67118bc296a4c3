/*
 * Downloads an image over HTTP into a folder under external storage and returns its local path,
 * reusing an existing file of the same name instead of fetching again. Before each download the
 * folder is created, files older than seven days are deleted, and the whole folder is emptied when
 * free space is below 50 MB. The file name is the URL with '/', ':', '~' and '?' removed, so the
 * same URL always maps to the same file. The handler gets message 1 when the call ends, whether or
 * not the download worked.
 */
package com.peldelin.u12111p16178.embedded.TablePlugin;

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
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class CachedDownload {

	/**
	 * Appended directly to the external storage root, so a value passed to SetCacheFolder needs a
	 * leading slash and must be set before DownloadImageFromUrl runs.
	 */
	private String mCacheFolder="/AppBuilder/TablePlugin/image/cache";
	/**
	 * In megabytes, matching the unit returned by getAvailableSpace.
	 */
	private static Double MinSpaceAvalible = 50.0; 
	private static Long   mTimeFactor = 604800000l;// 7 days in milisec
	public void SetCacheFolder(String value)
	{
		mCacheFolder=value;
	}
	/**
	 * Open a stream to the file at the given URL.
	 * @param fileUrl	URL
	 * @return input stream, or null on failure
	 */
	private InputStream downloadFile(String fileUrl)
	{
		URL myFileUrl =null;          
	    InputStream is=null;
	    try {
	         myFileUrl= new URL(fileUrl);
	    } catch (MalformedURLException e) {
	         
	         e.printStackTrace();
	         return null;
	    }
	    HttpURLConnection conn = null;
	    try {
	         conn= (HttpURLConnection)myFileUrl.openConnection();
	         conn.setDoInput(true);
	         conn.connect();
	         is = conn.getInputStream();

	    } 
	    catch (IOException e)
	    {              
	         e.printStackTrace();
	         // also closes an error response that was not read
	         if (conn != null) conn.disconnect();
	    }
	  // Null when the URL is malformed or the connection fails.
	  return is;
	}
	/**
	 * Get available space.
	 * @return Available space( MB )
	 */
	@SuppressWarnings("deprecation")
	private Double getAvailableSpace()
	{
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    // Blocks times block size gives bytes, divided by 1048576 for MB; 25600 blocks of 4096
	    // bytes give 100 MB.
	    double megaAvailable = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / (1024.0 * 1024);
	    return megaAvailable;
	}
	/**
	 * Clear all cache.
	 */
	private void ClearAllCache()
	{
		String filepath=Environment.getExternalStorageDirectory().getAbsolutePath()+mCacheFolder;
	    File wallpaperDirectory= new File(filepath);
	    File[] files =wallpaperDirectory.listFiles();
	    if (files == null) return;
	    for(int i=0;i<files.length;i++)
	    {
	    	Log.d("Files", files[i].getAbsolutePath());
	    	files[i].delete();
	    }
	}
	/**
	 * Clear file after 7 days.
	 */
	private void ClearOldCache()
	{
		String filepath=Environment.getExternalStorageDirectory().getAbsolutePath()+mCacheFolder;
	    File wallpaperDirectory= new File(filepath);
	    File[] files =wallpaperDirectory.listFiles();
	    if (files == null) return;
	    Date curDate = new Date();
	    long now = curDate.getTime();
	    for(int i=0;i<files.length;i++)
	    {
	    		Log.d("Files", files[i].getAbsolutePath());
	    		long lmd = files[i].lastModified();
	    		Long interval=now-lmd;
	    		// A file last changed eight days ago has an interval of about 691200000 ms, above
	    		// 604800000, and is deleted.
	    		if(interval>mTimeFactor)
	    		{	 	    	
	    			files[i].delete();
	    			Log.d("delete file", files[i].getAbsolutePath());
	    		}
	    }
	}
	/**
	 * Download file from url and save it.
	 * @param urlImage image URL
	 * @param handler notified when done
	 * @param rewrite delete the cached file first
	 * @return path of the cached file
	 */
	public String DownloadImageFromUrl(String urlImage,Handler handler,boolean rewrite )
	{
		String filepath=Environment.getExternalStorageDirectory().getAbsolutePath()+mCacheFolder;
		File directory=new File(filepath);
		directory.mkdirs();
		// Free space is measured before old files are removed, so the 50 MB test uses the figure
		// from before that cleanup.
		Double available=getAvailableSpace();
		ClearOldCache();
		if(available<MinSpaceAvalible)
		{
				ClearAllCache();
		}
	    Log.d("avalible space", available.toString());
		String Url=urlImage;
		String filename;
		filename = Url.toString();
		filename=filename.replaceAll("/", "");
		filename=filename.replaceAll(":", "");
		filename=filename.replaceAll("~", "");
		filename=filename.replace("?", "");
		String pathfile=filepath+"/"+filename;
		File inputfile=new File(filepath,filename);
		// Deleting first forces a fresh download even when a cached copy exists.
		if(rewrite)
		{
			inputfile.delete();
		}
		if(!inputfile.exists())
		{
		
			InputStream is = null;
			try 
			{
				// If downloadFile returns null, the first bis.read throws IOException, which lands
				// in the catch below.
				is=downloadFile(Url);
				
				// The whole body is read into memory before the file is opened, so a failed read
				// never creates a file.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				BufferedInputStream bis = new BufferedInputStream(is);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				File outputFile;
				outputFile =new File(filepath,filename);
				
				FileOutputStream fos = new FileOutputStream(outputFile);
				Log.d("path1",filepath+filename);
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
			finally
			{
				if (is != null)
				{
					try
					{
						is.close(); 
					}
					catch (Exception e)
					{ }
				}
			}
		}
	    // Sent on success and failure alike, and the path is returned even if no file was written,
	    // so callers have to check that it exists.
	    handler.sendEmptyMessage(1);
	    return pathfile;
	}
}
