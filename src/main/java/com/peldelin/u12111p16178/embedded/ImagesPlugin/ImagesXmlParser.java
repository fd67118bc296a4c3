/*
 * Turns album XML given through setData into a list of ImageTitleDisc entries. parse first calls
 * checkRss, which looks for a data/rssimg element; if its text is non-empty, parserss fetches that
 * address over HTTP and reads each RSS item's title and media:content url. Otherwise parse reads
 * data/img elements: their url, title, description and download children are collected in fields
 * and become one entry when each img element ends. A null result means the input or the feed could
 * not be read.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImagesXmlParser
{
    /**
     * Text of the latest url, title, description and download children, read by the img end
     * listener; title and Description are cleared after each img, but url and download are not.
     */
    private String url;
    private String title;
    private String Description;
    private String download;

    private String mXmlData;   
    /**
     * Feed address from rssimg, set only by checkRss and read by parserss.
     */
    private String mRssPath;

    ImagesXmlParser()
    {
    }

    public void setData(String data)
    {
	    mXmlData = data;
    }

    protected InputStream getDataStream()
    {
	    return (mXmlData == null) ? null : new ByteArrayInputStream(
		    mXmlData.getBytes());
    }
    
    /**
     * Opens path with java.net.URL when useHttp is false, or with an Apache HTTP GET that follows
     * redirects when true; failures while building or running the request, a malformed URL
     * included, yield null.
     */
    protected InputStream getInputStream(String path, boolean useHttp)    
    {
	
        android.util.Log.d("INPUTSTREAM", path);
	    URL feedUrl;	
	    if(!useHttp){
	        feedUrl = null;
	        try {
	    	    feedUrl = new URL(path);	    
	        } catch (MalformedURLException e) {					
	        }
		    InputStream stream = null;
	    
		    try
		    {	        	    	
		        stream = feedUrl.openConnection().getInputStream();	        	 
		    }
            catch (IOException e)
    	    {
		    }
	        catch (Exception e)
    	    {}
		    return stream;
	    }
	    else{
		    HttpGet request;
		    try
		    {
		        request = new HttpGet(path);
			request.addHeader("Accept","*/*");
		    }
	        catch (Exception e)
    	    {
    		    return null;
    	    }
	    
		    InputStream stream = null;
			try
		    {
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
				
			    HttpResponse response = client.execute(request);
	    		stream = response.getEntity().getContent();
			}	
		    catch (Exception e)
    	    {
	    	    
	    	}		
		    return stream;
	    }
    }


    
    public boolean checkRss()
    {
	    RootElement root = new RootElement("data");
	    Element rssimg = root.getChild("rssimg");	    
	    
	    rssimg.setEndTextElementListener(new EndTextElementListener()
	    {
		        public void end(String body)
		        {
			        mRssPath = body;
			        Log.d("CHECK_RSS", mRssPath);
		        }
	    });
	    
	    InputStream in = null;
	    try
	    {
		    in = getDataStream();
		    Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
	    }
	    catch (SAXException e)
	    {
		    return false;
	    }
	    catch(Exception e){
	    	return false;
	    } finally
	    {
		    if (in != null)
		    {
			    try
			    {
				    in.close();
			    }
			    catch (IOException e)
			    {
				// not care
			    }
		    }
	    }
	    // True only when rssimg text was found and is non-empty; unreadable input gives false, so
	    // parse falls back to the img format.
	    return (mRssPath == null || mRssPath.length() == 0) ? false : true;
    }

    public ArrayList<ImageTitleDisc> parse() {
	    
	    if (checkRss())
	    {
		
	    	return parserss();		
            }
	    else{
		    final ArrayList<ImageTitleDisc> itd = new ArrayList<ImageTitleDisc>();
	    
		    RootElement root = new RootElement("data");
		    Element image = root.getChild("img");
		    image.setEndElementListener(new EndElementListener(){			
			        public void end() {				    
				        boolean ref;
				        // The flag defaults to true: a download value that is null or not numeric
				        // keeps refresh at 1, and only exactly 1 gives true, so "0" or "2" gives
				        // false.
				        int refresh = 1;
				        try{
					        refresh = Integer.parseInt(download);
				        } catch(Exception e){
				        	;
				        }				    
				        if(refresh == 1) ref = true; else ref = false;
				        ImageTitleDisc id = new ImageTitleDisc();
				        // The local path starts empty; only the text fields and the refresh flag
				        // come from the XML.
				        id.addImage("", title, Description, url, ref);
				        itd.add(id);
				        title = "";
				        Description = "";		
			        }
		    });

		    image.getChild("url").setEndTextElementListener(new EndTextElementListener()
		    {
			        public void end(String body) {
				        url = body;
			        }
		    });		  
		    image.getChild("description").setEndTextElementListener(new EndTextElementListener(){							
			        public void end(String body) {
				        Description = body;
			        }
		    });


			image.getChild("title").setEndTextElementListener(new EndTextElementListener(){			
		    	        public void end(String body) {
			            title = body;
		    	        }
		    });
	        image.getChild("download").setEndTextElementListener(new EndTextElementListener(){							
			        public void end(String body) {
				        download = body;
			        }
		    	});


		    try{
			InputStream in = getDataStream();
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			return itd;
		    } catch(SAXException e){
			e.printStackTrace();
			// Malformed XML falls back to parserss, which returns null when no feed path was
			// stored.
			return parserss();
		    } catch(Exception e){ 
		        e.printStackTrace();
			    // Any other failure returns null, which ImagesPlugin reports as invalid input.
			    return null; 
		    }
	    }	    
    }
    
        private ArrayList<ImageTitleDisc> parserss(){
	        if(mRssPath == null) return null;
	        InputStream is = getInputStream(mRssPath, true);	        
	        if(is == null) return null;
	        
	
		    ArrayList<ImageTitleDisc> itd = new ArrayList<ImageTitleDisc>();
		    org.w3c.dom.Element entry;
		    try
		    {			
			    // The feed is read with DOM, and without namespace awareness prefixed names such
			    // as media:group match by their full tag name.
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
			    // do not resolve external entities of the remote feed
			    try {
			        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (Exception e) {
			    }
	   		    DocumentBuilder db = dbf.newDocumentBuilder ();

			    Document document = db.parse(is);
			    org.w3c.dom.Element element = document.getDocumentElement();	
			    NodeList NListEntry = element.getElementsByTagName("item");

			    int lenght = NListEntry.getLength(); 			
			    if(lenght > 0){			
			        for(int i = 0; i < lenght; ++i){
				        entry = (org.w3c.dom.Element)NListEntry.item(i);
																	                            
				        org.w3c.dom.Element _titleE = (org.w3c.dom.Element)entry.getElementsByTagName("title").item(0);
				        // media:content is taken from the first media:group when it has one,
				        // otherwise from anywhere in the item; a missing group throws inside the
				        // try and takes the same fallback.
				        org.w3c.dom.Element _mediagroupE = (org.w3c.dom.Element)entry.getElementsByTagName("media:group").item(0);
				        org.w3c.dom.Element _mediacontentE;
				        try
				        {
				        	_mediacontentE = (org.w3c.dom.Element)_mediagroupE.getElementsByTagName("media:content").item(0);
				    	    if(_mediacontentE == null){
				    		    _mediacontentE = (org.w3c.dom.Element)entry.getElementsByTagName("media:content").item(0);
				    	    }
				        }
				        catch(Exception e){
				        	 _mediacontentE = (org.w3c.dom.Element)entry.getElementsByTagName("media:content").item(0);
				        }
				        
												

			    	    String _title = ""; 
				        String _url = "";
				        boolean ref = false;
				
				        // An empty title element leaves the title as empty text; an item with no
				        // title or no media:content element makes the outer catch return null for
				        // the whole feed.
				        if(_titleE.getChildNodes().getLength() != 0)
				          _title = _titleE.getFirstChild().getNodeValue();
				        
				        _url  = _mediacontentE.getAttribute("url");
				        ImageTitleDisc id = new ImageTitleDisc();
				        // RSS entries get no description and a refresh flag of false.
				        id.addImage("", _title, "", _url, ref);
				        itd.add(id);
				        
				        Log.d("Parse", Integer.toString(i+1)+" from "+Integer.toString(lenght));
				        
			        }			
			    }
		    } catch(Exception e){
			    e.printStackTrace();                            
		    	return null;
		    } finally {
			    // closing the response releases its connection
			    try { is.close(); } catch (IOException e) {}
		    }
		                   
		    return itd;
	    }
    
}
