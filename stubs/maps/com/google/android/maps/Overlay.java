// Stand-in for Google's maps add-on (a device library and renderer that no registry serves):
// only the members this project calls. It draws no map tiles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A layer over the map that draws itself and may take touches and taps. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
