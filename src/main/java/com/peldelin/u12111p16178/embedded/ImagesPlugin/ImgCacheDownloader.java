/*
 * Downloads a list of images into a cache folder on external storage, one thread per image, and
 * writes a small JPEG thumbnail beside each one. DownloadFromUrl drives the work: it makes the
 * folder, deletes files older than TimeDelte, empties the folder when free space is under
 * MinSpaceAvalible, then starts the threads and joins them all before returning. Each thread
 * derives a file name from the URL, records the path on its ImageTitleDisc, downloads only when
 * the file is missing or a refresh is asked for, builds the thumbnail through decodeAndScale, and
 * signals the Handler. The returned list holds the indexes whose thumbnail step threw.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.peldelin.u12111p16178.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class ImgCacheDownloader {
    
    /**
     * Free space in megabytes below which the whole cache is cleared before downloading.
     */
    private static Double MinSpaceAvalible = 50.0;     // MB
    /**
     * Age limit in milliseconds: 604800000 = 7 × 24 × 3600 × 1000, so ClearOldCache deletes files
     * not modified for more than seven days.
     */
    private static Long TimeDelte = 604800000l;        // 1 week
    /**
     * Appended to the external storage root by every method that touches the cache.
     */
    public static String folder = "/AppBuilder/ImagesPlugin/image/cache";
    
    /**
     * Returns the open input stream of an HTTP connection to fileUrl, or null when the URL cannot
     * be parsed or connecting fails; on success the connection stays open for the caller to read.
     */
    private InputStream downloadFile(String fileUrl) {
        InputStream is = null;
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(fileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Disconnect only on failure, since on success the returned stream still needs the
            // connection.
            if (conn != null) conn.disconnect();
        }
        return is;
    }
    
    /**
     * Scales width and height independently, so the aspect ratio is not kept: a 300x200 bitmap
     * resized to 200x200 gets factors 0.667 and 1.0. The height parameter comes before the width.
     */
    private Bitmap resizebmp(Bitmap img, int newHeight, int newWidth) {
        int width = img.getWidth();
        int height = img.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;        
        // CREATE A MATRIX FOR THE MANIPULATION            
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP    
        Bitmap resizedBitmap =
                Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }
    
    
    private Double getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to double comes before the multiplication, so the product of blocks and block
        // size is computed in double; dividing by 1048576 (1024 × 1024) turns bytes into
        // megabytes.
        double megaAvailable = (double) (stat.getAvailableBlocks()) * stat.getBlockSize() / 1048576;
        return megaAvailable;
    }
    
    /**
     * Deletes every entry directly inside the cache folder. A folder that could not be made has
     * nothing to delete.
     */
    private void ClearAllCache(){
        
        String filepath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
        File wallpaperDirectory = new File(filepath);
        File[] files = wallpaperDirectory.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            // File.delete does not recurse, so a non-empty subfolder stays, and failed deletions
            // are ignored.
            files[i].delete();
        }
            
    }
    
    /**
     * Deletes cache entries last modified more than TimeDelte milliseconds before now; an entry
     * exactly at the limit is kept.
     */
    private void ClearOldCache(){
        
        String filepath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
        File wallpaperDirectory = new File(filepath);
        File[] files = wallpaperDirectory.listFiles();
        if (files == null) return;
        Date curDate = new Date();
        long now = curDate.getTime();
        for (int i = 0; i < files.length; i++) {
            long lmd=files[i].lastModified();
            Long delt = now-lmd;
            if (delt>TimeDelte){
                Log.d("delete file",files[i].getAbsolutePath());
                files[i].delete();
            }
        }
            
    }
    
    /**
     * Decodes f at one sixteenth of its width and height, then stretches the result to w by h: a
     * 3200x2400 image decodes to 200x150 and becomes 200x200. Returns null when the file is
     * missing, or when resizebmp throws, as it does on a null decode result.
     */
    private Bitmap decodeAndScale(File f,int w,int h){
        Bitmap res = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize=16;
            // Reusable 8 KB scratch buffer for the decoder.
            o.inTempStorage = new byte[8192];
            Log.d("DECODER","DECODER1");
            FileInputStream fis = new FileInputStream(f);
            Bitmap bmp = BitmapFactory.decodeStream(fis, null, o);
            try { fis.close();} catch(Exception ex) {}

            try{
                res = resizebmp(bmp,h,w);
            } catch(Exception ex) {}

        } catch (FileNotFoundException e) {}
        return res;
        
    }
    
    /**
     * Blocks the caller until every image thread has ended. Each thread reads and updates only the
     * element of itd at its own index.
     */
    public ArrayList<Integer> DownloadFromUrl(final ArrayList<ImageTitleDisc> itd,final Handler handler) {
        
        final int numbOfImage = itd.size();
        final ArrayList<Integer> removed = new ArrayList<Integer>();
        
        final String filepath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
        final File wallpaperDirectory = new File(filepath);
        
        // Space is measured once, before any clearing, so the full clear below depends on the
        // space seen on entry.
        final Double avalible= this.getAvailableSpace();
        
        // have the object build the directory structure, if needed.
        wallpaperDirectory.mkdirs();

        this.ClearOldCache();
        
        if (avalible<MinSpaceAvalible){
            this.ClearAllCache();
        }
        
        Log.d("avalible space",avalible.toString());
        
        final ArrayList<Thread> threads=new ArrayList<Thread>();
        
        // cnt copies the loop index because the anonymous thread class can only capture final
        // locals.
        for (Integer i = 0; i < numbOfImage; i++) {
            final int cnt =i;
            Thread thread=new Thread(){
                public void run() {
                    String Url = itd.get(cnt).getUrl();

                    String Filename = Url;
                    Filename = Filename.replaceAll("/", "");
                    Filename = Filename.replaceAll(":", "");
                    Filename = Filename.replaceAll("~", "");
                    // replace, not replaceAll, because "?" alone is not a valid regular expression
                    // and replaceAll would throw.
                    Filename = Filename.replace("?", "");

                    String pathfile =  filepath + "/" + Filename;
                    itd.get(cnt).setpathFile(pathfile);

                    File inputfile = new File(filepath, Filename);

                    // An existing file is reused unless the item asks for a refresh.
                    if (inputfile.exists() && !itd.get(cnt).isRefresh()) {
                        Log.d("Exist", itd.get(cnt).getImage());
                    }
                    else {
                        // Download and write failures are ignored here and the thumbnail step
                        // still runs.
                        try {
                            InputStream is = downloadFile(Url);
                            Utils.streamToFile(is,
                                                    new File(filepath, Filename)
                                                    .getAbsolutePath());
                        } catch (Exception e) {

                        }
                    }
                    BitmapFactory.Options options;
                    options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    Log.d("path2",itd.get(cnt).getImage());                    
                    try {
                        // thumbnail is stored next to the image with an "r" suffix
                        String filename = Filename.replace(".jpg", "") + "r.jpg";
                        try {
                            File outputFiler = new File(wallpaperDirectory, filename);
                            // An existing thumbnail is kept even when the image itself was just
                            // downloaded again.
                            if (!outputFiler.exists()) {
                                Bitmap bmImg = decodeAndScale(new File(itd.get(cnt).getImage()), 200, 200);
                                FileOutputStream fosr = new FileOutputStream(outputFiler);
                                boolean written = false;
                                try {
                                    // If decodeAndScale returned null this throws a
                                    // NullPointerException; the finally deletes the empty file and
                                    // the outer catch records the index.
                                    bmImg.compress(Bitmap.CompressFormat.JPEG, 30, fosr);
                                    fosr.flush();
                                    written = true;
                                } finally {
                                    fosr.close();
                                    // a thumbnail that failed is not kept, so the next call makes it again
                                    if (!written) outputFiler.delete();
                                }
                            }
                        } finally {
                            
                            // In a finally, so the handler receives message 1 for this image even
                            // when the thumbnail step throws.
                            handler.sendEmptyMessage(1);                            
                        }


                        Log.d("Download", Integer.toString(cnt + 1) + " from "
                                + Integer.toString(numbOfImage));
                        // Reached only when the thumbnail step finished without throwing.
                        itd.get(cnt).fileDownload();
                    }  catch (Exception e) {
                        e.printStackTrace();
                        
                        Log.d("create resize img", e.toString()); 
                        Log.d("image", Integer.toString(cnt));
                        // Recorded when the thumbnail step throws, as it does for an image that
                        // failed to download or decode.
                        synchronized (removed) {
                            // The list is shared by all threads, so each adds under its lock;
                            // indexes appear in completion order, not in itd order.
                            removed.add(cnt);
                        }
                    }
                    
                }
            };
            
            threads.add(thread);
            thread.start();
        }
        // Waits for all downloads. An interrupted join waits on, and the interrupt is kept for the
        // caller.
        boolean interrupted = false;
        for(Thread thread : threads){
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            
        }
        // The flag is restored only after the loop, because with it set each later join would
        // throw at once and the wait would spin.
        if (interrupted) Thread.currentThread().interrupt();
        // Every thread has ended here, so removed is complete.
        return removed;
    }
    
}
