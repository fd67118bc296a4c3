/*
 * Watches touches on a map to tell a long press from a drag and to turn two-finger pinches into
 * zoom steps. A press longer than one second without a move either sets the map plugin's current
 * position to the touched point, when setCurrposMode(true) was called first, or opens the map
 * view's context menu; the mode switches itself off after one use. Returning false lets the map
 * and other overlays still get every event.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class Overlayclick extends Overlay {
    private long start;
    private long end;
    private boolean move;
    private GeoPoint p=new GeoPoint(0,0);
    private Boolean setCurrentPosMod=false;
    float oldDist = 1f;
    private boolean zoom;
    
    /**
     * Pixel distance between the first two pointers; the event must carry at least two.
     */
    private float spacing(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
    
}
    public boolean onTouchEvent (MotionEvent e, MapView mapView) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            move=false;
            start = e.getEventTime();
        }
        // end is set only on release, so end minus start is the length of the last press.
        if (e.getAction() == MotionEvent.ACTION_UP)  end = e.getEventTime();
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            oldDist=spacing(e);
            // A pinch counts only when the fingers start more than 10 pixels apart, which also
            // keeps the division below away from zero.
            if (oldDist> 10f) {
                zoom=true;
            }
        }
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            zoom=false;
            move=false;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            move=true;
            if (zoom) {
                float newDist=spacing(e);
                float scale = newDist/oldDist;
                // One zoom level per doubling or halving of the finger distance: growing from 100
                // to 450 gives scale 4.5, two zoomIn calls, and 450 becomes the new reference
                // distance.
                if (scale >= 2f || scale <= 0.5f) oldDist = newDist;
                for (; scale >= 2f; scale /= 2) mapView.getController().zoomIn();
                for (; scale <= 0.5f; scale *= 2) mapView.getController().zoomOut();
            }
        }

        // long press without a drag: pick the current position or open the context menu
        if ((end-start)>1000 && !move) {
            if (setCurrentPosMod) {
                p= mapView.getProjection().fromPixels(
                                    (int) e.getX(),
                                    (int) e.getY());
                
                setCurrentPosMod=false;
                // The mode is cleared first, so the next long press opens the context menu again.
                MapPlugin.setCurentPosition(p);
                
            }
            else  mapView.showContextMenu();            
        }        
        return false;
    }
    public void setCurrposMode(Boolean on) {
        setCurrentPosMod=on;
    }
    
    public GeoPoint getCurentpos() {
        return p;
    }
}
