/*
 * Holds map objects as four maps keyed by insertion index, each object being a title, subtitle,
 * point and description. addObject stores all four under the current count and then increments it,
 * so keys run from 0 to count-1 without gaps; the getters return null or an empty string for an
 * index outside that range.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectTitleDisc {
    private int numb=0;    
    private Map<Integer, String> Title =new HashMap<Integer, String>();
    private Map<Integer, String> Discription =new HashMap<Integer, String>();
    private Map<Integer, String> Subtitle =new HashMap<Integer, String>();
    private Map<Integer, GeoPoint> Point =new HashMap<Integer, GeoPoint>();
    
    ObjectTitleDisc(){;}    
    
    public Integer getCount(){
        return numb;
    }
    
    public void addObject(String title,String subtitle,GeoPoint point,String discription){
        Title.put(numb, title);
        Subtitle.put(numb, subtitle);
        Point.put(numb, point);
        Discription.put(numb, discription);
        numb++;
    }
    
    public List<GeoPoint> getlistGeoPoint() {
        List<GeoPoint> item=new ArrayList<GeoPoint>();
        // Point.size() equals numb because addObject is the only writer and puts one point per
        // index, so the points come out in insertion order.
        for (int i=0;i<Point.size();i++){
            item.add(Point.get(i));
        }
        return item;
    }
            
    
    public GeoPoint getPosition(Integer pos){
        if ((pos<0)||(pos>=numb)) return null;
        return Point.get(pos);        
    }
    
    public String getSubTitle(Integer pos){
        if ((pos<0)||(pos>=numb)) return "";
        return Subtitle.get(pos);
    }
    
    public String getTitle(Integer pos){
        if ((pos<0)||(pos>=numb)) return "";
        return Title.get(pos);
    }
    
    public String getDisc(Integer pos){
        if ((pos<0)||(pos>=numb)) return "";
        return Discription.get(pos);
    }
    
}
