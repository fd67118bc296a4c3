/*
 * Turns the plugin's XML into PostItem lists. parse() registers android.sax listeners under a root
 * element "data". Each <news> or <event> fills one shared PostItem, which is copied into the list
 * and cleared when the element ends; <title>, <textcolor>, <background> and <dateformat> are
 * stored in fields. When an <rss> element is present, the end of the root replaces the list with
 * posts fetched by parserss(), which reads RSS <item> or Atom <entry> nodes through DOM. setData
 * must be called before parse.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.peldelin.u12111p16178.AppConfigure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parser для xml файла.
 */
public class NewsXmlParser {
	
	/**
	 * Replaced by a new list on every parse call, then possibly by parserss's result.
	 */
	protected ArrayList<PostItem> messages;
    
    protected static String pathtoxml = "http://news-builder.example/feed/";
    
    /**
     * Text of <rss>; empty means no remote feed. It is not reset between parse calls on the same
     * instance.
     */
    protected String pathofrss = "";

    /**
     * Kept as text and converted with Integer.parseInt each time a post ends. A non-numeric value
     * throws inside the listener, which aborts Xml.parse and makes parse return null.
     */
    protected String dateformat = "0";
    
    /**
     * These statics are never reset by parse, so XML without a <textcolor> or <background> keeps
     * the previous value.
     */
    public static String _textcolor = "";
    public static String _urlbackground = "";
    public static String _title = NewsPlugin.title;
    
    private String mXmlData;
    
    /**
     * Stores the raw XML and seeds the date format from AppConfigure; any exception falls back to
     * "0", and a <dateformat> element later overrides it.
     */
    public void setData(String xml) {
    	mXmlData = xml;
    	try {
    		AppConfigure cfg = AppConfigure.getCurrent();
    		int formatdata = cfg.getDateFormat();
    		dateformat = String.valueOf(formatdata); 
    	} catch (Exception e) {
    		dateformat = "0";
    	}
    }
    
    
    protected InputStream getDataStream() {
    	// Returns null when no XML was set.
    	if (mXmlData == null)
    		return null;
    	return new ByteArrayInputStream(mXmlData.getBytes());
    }
    
    /**
     * Returns null when opening the connection's stream raises an IOException.
     */
    protected InputStream getInputStream(String pathtoxml) {
        URL feedUrl = null;
        
        try {
        	feedUrl = new URL(pathtoxml);
        } catch (MalformedURLException e) {}
        
        InputStream is = null;
        try {
        	is = feedUrl.openConnection().getInputStream();
        } catch (IOException e) {}
        
        return is;
    }
    
	/**
	 * Returns the collected posts, or null when the XML cannot be parsed or a listener throws. On
	 * success, title, text colour and background are copied into NewsPlugin's static fields.
	 */
	public ArrayList<PostItem> parse(String textcolor, String backgroundimage) {
		messages = new ArrayList<PostItem>();
		// One PostItem is reused for every <news> and <event>; each end listener adds copy() and
		// then clear(), so the list never holds this shared object.
		final PostItem currentPost = new PostItem();
		
		
		RootElement root = new RootElement("data");
		
		Element rss = root.getChild("rss");
		Element news = root.getChild("news");
		Element event = root.getChild("event");
		Element elmtextcolor = root.getChild("textcolor");
		Element elmdateform = root.getChild("dateformat");
		Element elmbackground = root.getChild("background");
		Element title = root.getChild("title");
		
		
		// when an rss path was given, the items come from that feed
		root.setEndElementListener(new EndElementListener(){
        	public void end() {
        		// The root ends last, so <rss> has already been read. parserss's result replaces
        		// any news or event posts, and a null result, when the feed cannot be opened,
        		// becomes parse's return value.
        		if (pathofrss.equalsIgnoreCase("") == false) messages = parserss(pathofrss,dateformat);
        		}
        });
		
		
        title.setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		_title = bodys;
        	}
        });
        
		elmbackground.setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		_urlbackground = bodys;
        	}
        });
		elmtextcolor.setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		_textcolor = bodys;
        	}
        });
		
		
		if (elmdateform != null) {
			elmdateform.setEndTextElementListener(new EndTextElementListener(){
	        	public void end(String bodys) {
	        		dateformat = bodys;
	        	}
	        });
		}

		event.setEndElementListener(new EndElementListener(){
        	public void end() {
        		// Marking the post as an event makes NewsPlugin open it as a description rather
        		// than as a web link.
        		currentPost.isevent = true;
        		currentPost.setDateformat(Integer.parseInt(dateformat));
        		messages.add(currentPost.copy());
        		currentPost.clear();
        	}
        });
        //getting element title from xml
		event.getChild("title").setEndTextElementListener(new EndTextElementListener(){
	        	public void end(String bodys) {
	        		currentPost.title = bodys;
	        	}
        });

        //getting element date from xml
		event.getChild("date").setEndTextElementListener(new EndTextElementListener(){
	        	public void end(String bodys) {
	        		/*
	        		 * Parse the date as RFC 3339, otherwise fall back to
	        		 * PostItem.setDate(String) and keep the raw text if that fails.
	        		 */
	        		try {
	        			Time td = new Time();
	        			td.parse3339(bodys);
	        			currentPost.setDate(td.toMillis(false));
	        		} catch (Exception e0) {
	        			if (currentPost.setDate(bodys)) return;
						currentPost.date = bodys;
	        		}
	        	}
        });

		//getting element text from xml
		event.getChild("description").setEndTextElementListener(new EndTextElementListener(){
	        	public void end(String bodys) {
	        		currentPost.description = bodys;
	        	}
        });
		
        // расчитываем тэг <data><news>
        news.setEndElementListener(new EndElementListener(){
        	public void end() {
        		currentPost.setDateformat(Integer.parseInt(dateformat));
        		messages.add(currentPost.copy());
        		currentPost.clear();
        	}
        });
        
        news.getChild("title").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		currentPost.title = bodys;
        	}
        });
        // In <news>, <indextext> becomes the description, while <description> (below) becomes the
        // link and <url> the image URL.
        news.getChild("indextext").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		currentPost.description = bodys;
        	}
        });
        news.getChild("date").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		/*
        		 * Parse the date as RFC 3339, otherwise fall back to
        		 * PostItem.setDate(String) and keep the raw text if that fails.
        		 */
        		try {
        			Time td = new Time();
        			td.parse3339(bodys);
        			currentPost.setDate(td.toMillis(false));
        		} catch (Exception e0) {
        			if (currentPost.setDate(bodys)) return;
					currentPost.date = bodys;
        		}
        		
        	}
        });
        news.getChild("url").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		currentPost.urlImage = bodys;
        	}
        });
        news.getChild("description").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		currentPost.link = bodys;
        	}
        });
        
        rss.setEndTextElementListener(new EndTextElementListener(){
        	public void end(String bodys) {
        		// Only stored here; the root's end listener does the fetch.
        		pathofrss = bodys;
        	}
        });

        
        try {
        	InputStream is = getDataStream();
            // The stream is always decoded as UTF-8.
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
        	e.printStackTrace();
            // On failure the NewsPlugin statics are left untouched.
            return null;
        }
		// _title starts as NewsPlugin.title, so XML without a <title> keeps the current title.
		NewsPlugin.title = _title;
		NewsPlugin.textcolor = _textcolor;
		NewsPlugin.urlbackground = _urlbackground;

        return messages;
    }

	/**
	 * Returns the text after the first occurrence of attr, up to the next space or the end, with
	 * double quotes removed, or null when attr is absent. For example, with attr "img src=", the
	 * text `<img src="pic.jpg" width=10>` gives `pic.jpg`.
	 */
	private String getAttribFromtext(String Description, String attr) {
	    String imageurl = null;

		if (Description.contains(attr) ) {
    	    int Start_position = Description.indexOf(attr)+ attr.length();
    	    int End_position = Description.indexOf(" ", Start_position);
    	    if (End_position == -1)
    	    	End_position = Description.length();
    	    String attribValue = Description.substring(Start_position, End_position);
    	    attribValue = attribValue.replaceAll("\"", "");
        	Log.d("News parser image url from attr", attribValue);
        	imageurl = attribValue;
	    }		
		return imageurl;
		
	}

	/**
	 * Парсер RSS
	 * @param rssFeed адрес ленты для парсинга
	 * @return массив постов RSS
	 */
        private ArrayList<PostItem> parserss(String rssFeed, String dateformat){
        	// Returns null only when the feed stream cannot be opened. Any later exception is
        	// logged, and the posts added so far are returned.
        	boolean isAtomFeed = false;
        	PostItem rssItem = new PostItem();
            InputStream is = getInputStream(rssFeed);
            if (is == null) 
            	return null;
            // This local list shadows the messages field, which is assigned from the return value
            // in parse.
            ArrayList<PostItem> messages = new ArrayList<PostItem>();

            try {
           	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
           	    // do not resolve external entities of the remote feed
           	    try {
           	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
           	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           	    } catch (ParserConfigurationException e) {
           	    	// the parser does not support these features
           	    }
           	    DocumentBuilder db = dbf.newDocumentBuilder();
           	    Document doc = db.parse(is);

           	    org.w3c.dom.Element element = doc.getDocumentElement();
           	    // The feed title is the first <title> in document order. If it has no child node,
           	    // the exception ends parsing with an empty list.
           	    org.w3c.dom.Element elmtitle = (org.w3c.dom.Element)  element.getElementsByTagName("title").item(0);
               	String titlestr = elmtitle.getFirstChild().getNodeValue();
            	NewsPlugin.title = titlestr;
            	
           	    NodeList feedType = element.getElementsByTagName("item");
           	    // A feed with no <item> is treated as Atom and read from <entry> nodes.
           	    if(feedType.getLength() == 0){
           	    	feedType = element.getElementsByTagName("entry");
           	    	isAtomFeed = true ;
           	    }
   	    
           	    if(feedType.getLength() > 0){
           	    	for(int indexItem = 0 ; indexItem < feedType.getLength() ; indexItem++){
               		    // rssItem is reused for each entry and cleared first; copy() is stored at
               		    // the end.
               		    rssItem.clear();
                   		org.w3c.dom.Element item = (org.w3c.dom.Element) feedType.item(indexItem);

                   		org.w3c.dom.Element _titleE = (org.w3c.dom.Element) item.getElementsByTagName("title").item(0);	
                   		
               	    	org.w3c.dom.Element _descriptionE= null;
               	    	org.w3c.dom.Element _pubDateE =  null;

                   		org.w3c.dom.Element _linkE =  null;
                   		org.w3c.dom.Element _imgE = null;

                   		if(isAtomFeed){
                   			_descriptionE = (org.w3c.dom.Element) item.getElementsByTagName("summary").item(0);
                   			_pubDateE = (org.w3c.dom.Element) item.getElementsByTagName("updated").item(0);
                   			_linkE =  (org.w3c.dom.Element) item.getElementsByTagName("link").item(0);
                   		}else{
                   			_descriptionE = (org.w3c.dom.Element) item.getElementsByTagName("description").item(0);
                   			_pubDateE = (org.w3c.dom.Element) item.getElementsByTagName("pubDate").item(0);
                   			// RSS date fallback order is pubDate, then dc:date, then startDate;
                   			// the link falls back to guid, and the image element from img to
                   			// image.
                   			if(_pubDateE == null)
                   				_pubDateE = (org.w3c.dom.Element) item.getElementsByTagName("dc:date").item(0);
                   			
                   			if(_pubDateE == null)
                   				_pubDateE = (org.w3c.dom.Element) item.getElementsByTagName("startDate").item(0);

                   			_linkE =  (org.w3c.dom.Element) item.getElementsByTagName("link").item(0);
                   			if(_linkE == null)
                   				_linkE =  (org.w3c.dom.Element) item.getElementsByTagName("guid").item(0);
                   			
                   			_imgE = (org.w3c.dom.Element) item.getElementsByTagName("img").item(0);
                   			if(_imgE == null)
                   				_imgE = (org.w3c.dom.Element) item.getElementsByTagName("image").item(0);
                   		} 
                		
                		// A <title> with no text throws here and stops the loop; the posts already
                		// added are kept.
                		String _title = _titleE.getFirstChild().getNodeValue();
                		String _description = "";
                		
                		if (_descriptionE != null) {
                   		    NodeList textFNList = _descriptionE.getChildNodes();
                   		    // The description is the concatenated values of all child nodes, which
                   		    // includes CDATA sections.
                   		    for(int loopCntr = 0; loopCntr < textFNList.getLength(); loopCntr++)
                   		    	_description += textFNList.item(loopCntr).getNodeValue();
                		}
                   		
                   		String _pubDate = "";
                		// A missing date element leaves _pubDate as "", which later selects the
                		// current time.
                		try {
                			_pubDate = _pubDateE.getFirstChild().getNodeValue();
                		} catch (Exception e){}
                		String _link = "";
                		if(isAtomFeed){
                			// An Atom link comes from the href attribute. Its RFC 3339 date is
                			// written to date as locale text directly, bypassing setDate.
                			_link = _linkE.getAttribute("href");
                    		Time td = new Time();
                    		if (_pubDate.equalsIgnoreCase("") == false) {
                        		td.parse3339(_pubDate);
                        		Date data = new Date(td.toMillis(false));
                        		rssItem.date = data.toLocaleString();
                    		} else {
                    			rssItem.setDate(new java.util.Date().getTime());
                    		}

                		}else{
                   		    NodeList textFNList = _linkE.getChildNodes();
                   		    for(int loopCntr = 0; loopCntr < textFNList.getLength(); loopCntr++)
                   		    	_link += textFNList.item(loopCntr).getNodeValue();
                   		    // A link containing "url=" is replaced by the value after it; for
                   		    // example, "page?url=target" becomes "target".
                   		    String imgurl = getAttribFromtext(_link, "url=");

                   		    if (imgurl != null)
                   		    	_link = imgurl;
                   		    
                   		    
                			if (_pubDate.equalsIgnoreCase("") == false) {
                				// setDate(String) is tried first; when it returns false, parsedate
                				// handles the text.
                				if (rssItem.setDate(_pubDate) == false) {
                					rssItem.parsedate(_pubDate);
                				}
	                		} else {
	                			rssItem.setDate(new java.util.Date().getTime());
	                		}
                			if (_imgE != null)
                				rssItem.urlImage = _imgE.getFirstChild().getNodeValue();
                		}
                		
               		    // An img src found in the description takes precedence over any <img> or
               		    // <image> element, for both RSS and Atom.
               		    String imgurl = getAttribFromtext(_description, "img src=");
               		    if (imgurl != null)
               		    	rssItem.urlImage = imgurl;

                		rssItem.title = _title;
                		rssItem.description = _description;
                		rssItem.link = _link;
                		// Uses the dateformat argument passed in from parse, not the field.
                		rssItem.setDateformat(Integer.parseInt(dateformat));

                		messages.add(rssItem.copy());
           	    	}
           	    }
            }
            catch (Exception e) {
            	Log.d("Exception",e.toString());
            	e.printStackTrace();
            }
            return messages;
        }    
}
