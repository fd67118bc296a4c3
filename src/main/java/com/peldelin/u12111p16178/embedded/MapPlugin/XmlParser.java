/*
 * Reads an XML document of map objects and adds each one to an ObjectTitleDisc. The XML text must
 * first be passed to setData; getDocument parses that text, and parse walks the object children of
 * the first data element, reading title, subtitle, latitude, longitude and description. The text
 * sits in a static field, so every instance parses whatever any instance set last. parse stops at
 * the first error and returns false, keeping the objects already added.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {
    
    /**
     * Sample in the layout parse expects: a data root holding object elements, each with title,
     * subtitle, latitude, longitude and an optional description.
     */
    public static String testXml = "<data><object><title>Location 1</title><subtitle>For this location exists website</subtitle>"+
                                                                                        "<latitude>48.21350</latitude>"+
                                                                                        "<longitude>16.36468</longitude><description>http://google.ru</description>"+
                                                                                "</object>"+
                                                                                "<object><title>Location 2</title>"+
                                                                                "<subtitle>For this location not exists website, but enable routing</subtitle>"+
                                                                                "<latitude>48.21127</latitude><longitude>16.36159</longitude></object>"+
                                                                                "<object><title>Location 3</title>"+
                                                                                "<subtitle>For this location exists website</subtitle><latitude>48.20907</latitude>"+
                                                                                "<longitude>16.36772</longitude><description>http://developer.apple.com</description>"+
                                                                                "</object></data>";
        /**
         * Shared by all instances; while it is null, getDocument throws and parse returns false.
         */
        private static String mXmlData; 
    
    
    /**
     * Replaced by the constructor argument and passed on to getDocument.
     */
    private String urlXml="http://203.0.113.191/~developer/testmap.xml";
    
    XmlParser(String Url){
        this.urlXml=Url;
    }
    
    public void setData(String data){
        mXmlData=data;
    }
    
    /**
     * Builds a DOM Document from mXmlData, disallowing DOCTYPE declarations where the parser
     * supports that feature; the stream is closed even when parsing fails.
     */
    public static Document getDocument(String url) throws MalformedURLException, IOException, Exception {
        
        DocumentBuilderFactory factory = 
        DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputStream stream = null;
        try {
            
            // the url is not read; the document comes from the data set via setData
            stream=new ByteArrayInputStream(mXmlData.getBytes()); 
            
            return builder.parse(stream);
        } finally {
            if (stream != null)
                stream.close();
        }
    }
    
    
    
    
    
    /**
     * Returns true after adding every object, false at the first exception; objects added before
     * the failure stay in otb.
     */
    public Boolean parse(ObjectTitleDisc otb){
        try {
                    
                    Document doc = getDocument(urlXml);
                    // Only the first data element is read; with none, item(0) is null and the next
                    // call throws, so parse returns false.
                    NodeList node = doc.getElementsByTagName("data");
                    Node n=node.item(0);
                    NodeList childnode=n.getChildNodes();
                    // Only direct children named object, in any letter case, are taken; whitespace
                    // text nodes and other elements are skipped.
                    for (Integer i=0;i<childnode.getLength();i++){
                        if (childnode.item(i).getNodeName().equalsIgnoreCase("object")) {
                            Node objectnode=childnode.item(i);
                            NodeList objectchild=objectnode.getChildNodes();
                            
                            String title="";
                            String subtitle="";
                            String latitude="";
                            String longtitude="";
                            String description="";

                            // A repeated field keeps its last value; a field element with no text
                            // child makes getFirstChild() null, the call throws, and parse returns
                            // false.
                            for (Integer j=0;j<objectchild.getLength();j++){
                                String buf = objectchild.item(j).getNodeName();                        
                    
                                if (buf.equalsIgnoreCase("title"))
                                    title=objectchild.item(j).getFirstChild().getNodeValue();
                                
                                if (buf.equalsIgnoreCase("subtitle"))
                                    subtitle=objectchild.item(j).getFirstChild().getNodeValue();
                        
                                if (buf.equalsIgnoreCase("latitude"))
                                    latitude=objectchild.item(j).getFirstChild().getNodeValue();
                                
                                if (buf.equalsIgnoreCase("longitude"))
                                    longtitude=objectchild.item(j).getFirstChild().getNodeValue();
                        
                                if (buf.equalsIgnoreCase("description"))
                                    description=objectchild.item(j).getFirstChild().getNodeValue();
                            }
                            // A missing latitude or longitude leaves an empty string, which
                            // parseFloat rejects with a NumberFormatException, ending the parse
                            // with false.
                            float latit=Float.parseFloat(latitude);
                            float longi=Float.parseFloat(longtitude);
                            
                            // GeoPoint takes microdegrees
                            latit = (float) (latit*(Math.pow(10, 6)));
                            // For latitude 1.5 this gives 1500000; the int cast below truncates
                            // toward zero, so -1.5 microdegrees becomes -1.
                            longi = (float) (longi*(Math.pow(10, 6)));
                            Log.d("xml","title "+title);
                            Log.d("xml","subtitle "+subtitle);
                            Log.d("xml","latitude "+latitude);
                            Log.d("xml","longtitude "+longtitude);
                            Log.d("xml","deescription "+description);
                            Log.d("xml","object "+i.toString());
                            // The description is stored as read and stays empty for an object
                            // without one.
                            otb.addObject(title, subtitle, 
                                          new GeoPoint( (int) latit,(int) longi), description);
                                
                        }  
                        
                    }  
                    Log.d("xml","xml");
                } catch (Exception e) {
                    Log.d("Exeption",e.toString());
                    return false; 
                }
        return true;
    }

    public void setUrlXml(String urlXml) {
        this.urlXml = urlXml;
    }

    public String getUrlXml() {
        return urlXml;
    }
}
