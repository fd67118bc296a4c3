/*
 * Turns an XML string into a list of PostItem objects with android.sax listeners; setData must be
 * called before parse. The root must be "data". Its direct "title" child sets MediaPlugin.mTitle.
 * In each "video" child, the title, url, description, cover and astrm texts fill one reused
 * PostItem, which is copied into the list and cleared when the video ends. A video with both astrm
 * and url posts message 2 to the handler. Parsing runs synchronously on the calling thread, so
 * every listener fires before parse returns.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MediaXmlParser {
      private String mXmlData;
      public static String mediaXml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><media><video>" +
      		"<title>Video title 1</title><url>http://www.youtube.com/watch?v=8bLuydkY-1w</url>" +
      		"<description>Description video 1</description>" +
      		"<cover>http://blogs-images.forbes.com/writerone/files/2011/03/microsoft_logo.jpg</cover></video>" +
      		"<video><title>Video title 2</title><url>http://www.youtube.com/watch?v=4xn2LwcqI0I</url><description>Description video 2</description>" +
      		"<cover>http://www.macdigger.ru/wp-content/uploads/2011/03/TV.jpg</cover></video>" +
      		"<video><title>Video title 3</title><url>http://www.youtube.com/watch?v=cMgx9scD3WA</url><description>Description video 3</description>" +
      		"</video><video><title>Video title 4</title><url>http://www.youtube.com/watch?v=x3zC9ayftWc</url><description>Description video 4</description>" +
      		"<cover>http://calibre-ebook.com/site_media//img/windows_logo.jpg</cover></video>" +
      		"<video><title>Video title 5</title><url>http://www.youtube.com/watch?v=BtSMR72nN34</url><description>Description video 5</description>" +
      		"<cover>http://blogs-images.forbes.com/writertwo/files/2011/04/apple-logo.jpg</cover></video></media>";
      
      public void setData(String data)
      {
    	  mXmlData=data; 
      }
      
      protected InputStream getInputStream() {
        	  // getBytes() uses the platform default charset, which is UTF-8 on Android and
        	  // matches the encoding passed to Xml.parse. The method is protected, so a subclass
        	  // can supply a different source.
        	  return new ByteArrayInputStream(mXmlData.getBytes( ));
      }
      public ArrayList<PostItem> parse(final Handler handler) {
               // Final so the listeners can reach it; one instance serves every video in turn.
               final PostItem currentPost = new PostItem();
               final ArrayList<PostItem> messages = new ArrayList<PostItem>();
               RootElement root = new RootElement("data");
               Element item = root.getChild("video");
               // Matches only a title directly under the root; a title inside a video is handled
               // by the listener on item.
               Element gTitle=root.getChild("title");
               gTitle.setEndTextElementListener(new EndTextElementListener(){

                    public void end(String body) {
                       // Writes the static field from the parsing thread, before MediaPlugin reads
                       // it on message 0.
                       MediaPlugin.mTitle = body;
                    }
               });
               item.setEndElementListener(new EndElementListener() {
						public void end() {
							// an item may carry an audio stream or a video url, not both
							if(!currentPost.astrm.equalsIgnoreCase("") && !currentPost.url.equalsIgnoreCase(""))
							{
								Log.d("Error", "invalid XML");
								// The item is still added below; MediaPlugin treats the whole list
								// as invalid instead.
								handler.sendEmptyMessage(2);
								
							}
							messages.add(currentPost.copy());
							Log.d("new item", "new item");
							// Clearing has to follow the copy, or the list entry would lose this
							// video's data.
							currentPost.clear();
							}

               });
               item.getChild("title").setEndTextElementListener(
                         new EndTextElementListener() {

                              public void end(String body) { 
                                   Log.d("title",body);
                                   currentPost.title = body;
                              }
               });
               item.getChild("url").setEndTextElementListener(
                         new EndTextElementListener() {

                              public void end(String body) { 
                                   Log.d("url",body);
                                   currentPost.url = body;
                              }
               });
               item.getChild("description").setEndTextElementListener(
                       new EndTextElementListener() {
                            public void end(String body) {
                                Log.d("cover",body);
                                currentPost.description = body;
                           }
               });
               item.getChild("cover").setEndTextElementListener(
                       new EndTextElementListener() {
                            public void end(String body) {
                                Log.d("cover",body);
                                currentPost.urlcover = body;
                           }
               });
               item.getChild("astrm").setEndTextElementListener(
                       new EndTextElementListener() {
                            public void end(String body) {
                                Log.d("astrm",body);
                                currentPost.astrm = body;
                           }
               });

               try{
            	   
                    // Listeners run inside this call, so message 2 is already queued before parse
                    // returns.
                    Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
               }catch(Exception ex){
               		ex.printStackTrace();
               		// Any parse error discards the items collected so far and returns null, which
               		// MediaPlugin checks for.
               		return null;   
               }
               return messages;
      }
      
}
