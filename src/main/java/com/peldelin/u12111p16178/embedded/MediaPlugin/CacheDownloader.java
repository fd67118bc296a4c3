/*
 * Downloads the cover image of each post item into a cache folder on external storage and records
 * the local path on the item. Before any download it measures free space, deletes cached files
 * older than a week, and empties the folder if less than 50 MB was free. Each cover URL becomes a
 * file name by stripping '/', ':', '~' and '?'. A file that already exists is reused without a
 * request. After each item, whether it was skipped, reused or fetched, message 1 goes to the
 * caller's handler.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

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

public class CacheDownloader {
	
	/**
	 * Threshold in megabytes, compared with the result of getAvailableSpace.
	 */
	private static Double MinSpaceAvalible=50.0;
	/**
	 * Maximum cache age in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, which is one week.
	 */
	private static Long TimeDelte=(long) 604800000;
	/**
	 * Appended to the external storage root, so every method here works on the same directory.
	 */
	private static String folder="/AppBuilder/MediaPlugin/image/cache";

	/**
	 * Returns null when the URL is malformed or the connection cannot be opened. The caller must
	 * close the stream.
	 */
	private InputStream downloadFile(String fileUrl){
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

	      } catch (IOException e) {
	           e.printStackTrace();
	           if (conn != null) conn.disconnect();
	      }
	      return is;       
	 }
	
	private Double getAvailableSpace() {
		     	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		     	// The cast to double comes before the multiplication, so a large block count
		     	// cannot overflow int; for example 25600 blocks × 4096 bytes / 1048576 = 100.0 MB.
		     	double megaAvailable =(double) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576;
		     return megaAvailable;
		 }
	
	private void ClearAllCache()
	{
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() +folder;
		File wallpaperDirectory = new File(filepath);
		// listFiles returns null when the folder is missing or unreadable, and the method then
		// does nothing.
		File[] files = wallpaperDirectory.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++){
			Log.d("Files", files[i].getAbsolutePath());
			files[i].delete();
		}
	}
	private void ClearOldCache()
	{
		
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() +folder;
		File wallpaperDirectory = new File(filepath);
		File[] files = wallpaperDirectory.listFiles();
		if (files == null) return;
		// One timestamp is taken for the whole pass, so every file is judged against the same
		// moment.
		Date curDate =new  Date();
		long now=curDate.getTime();
		for (int i = 0; i < files.length; i++){
			Log.d("Files", files[i].getAbsolutePath());
			long lmd= files[i].lastModified();
			Long delt=now-lmd;
			// A file last modified 8 days ago gives 691200000, which is more than 604800000, so it
			// is deleted. lastModified returns 0 when the time is unknown, which also gives a
			// large delta and deletes the file.
			if(delt>TimeDelte)
			{
				files[i].delete();
				
				Log.d("delete file", files[i].getAbsolutePath());
			}
		}
		
	}
	public void DownloadImageFromUrl(ArrayList<PostItem> messages, Handler handler){
		

	     int i;
	     int numbOfImage=messages.size();
	     String filepath="";
	  
	     filepath=Environment.getExternalStorageDirectory().getAbsolutePath()+folder;
	     File mediaStorageDir = new File(filepath);
	     // Creates the folder if needed, so the existence checks and writes below have a directory
	     // to work in.
	     mediaStorageDir.mkdirs();
	     Double avalible;
	     
	     
	      // Free space is read before old files are removed, so the clear-all decision uses the
	      // figure from before the age-based cleanup.
	      avalible=getAvailableSpace();
	      ClearOldCache();
	      if(avalible<MinSpaceAvalible)ClearAllCache();
	      Log.d("avalible space", avalible.toString());
	      
	      for(i=0;i<numbOfImage;i++){

	      		  String url=messages.get(i).urlcover;

	      			// Items with an empty cover URL get no path, but they still reach the message
	      			// at the end of the loop.
	      			if(!url.equalsIgnoreCase(""))
				      {
			      int kl;
			      String filename = url;
			      
			      filename=filename.replaceAll("/", "");
				  filename=filename.replaceAll(":", "");
				  filename=filename.replaceAll("~", "");
				  filename=filename.replace("?", "");
			      // The path is set before the download, so it is set even when the fetch below
			      // fails.
			      messages.get(i).pathcover= filepath +"/"+filename;

			      File file = new File(filepath,filename);
			      if(!file.exists()){
			      
				        InputStream is = downloadFile(url);                 
				        // 50 is only the initial capacity; the buffer grows as bytes are appended.
				        // The whole body is held in memory before the output file is opened.
				        ByteArrayBuffer baf = new ByteArrayBuffer(50);
				        try{

					                  BufferedInputStream bis = new BufferedInputStream(is);
					                  
					                  // Reads one byte at a time; the BufferedInputStream keeps
					                  // this from becoming one network read per byte.
					                  while ((kl = bis.read()) != -1) {
					                       baf.append((byte) kl);
					                  }
				                   
						     		  File outputFile = new File(filepath, filename);
								      FileOutputStream fos = new FileOutputStream(outputFile);
								      Log.d("path1",filepath + filename );
								      try {
								    	  fos.write(baf.toByteArray());
								      } finally {
								    	  fos.close();
								      }
								      
								
				      		}catch(IOException e)
				      		{Log.d("EWW",e.toString());
				      		 // a partly written file would count as a cache hit
				      		 file.delete();}
				      		finally
				      		  {
				      			// Closes the network stream on success and on failure alike;
				      			// errors from close are ignored.
				      			if (is != null) {
				                       try {
				                    	  is.close();
				                       } catch (Exception e) {}
				      		  }
				            }
				      }	            
				      }	
				      		// Sent once for every item in the list, inside the loop.
				      		handler.sendEmptyMessage(1);
		      }
		  
		  
	         
	}
	


}
