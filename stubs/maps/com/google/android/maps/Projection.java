// Stand-in for Google's maps add-on (a device library and renderer that no registry serves):
// only the members this project calls. It draws no map tiles.
package com.google.android.maps;

import android.graphics.Point;

/** Turns screen pixels of a MapView into points and back. */
public interface Projection {
    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);
}
