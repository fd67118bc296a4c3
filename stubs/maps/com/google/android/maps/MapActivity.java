// Stand-in for Google's maps add-on (a device library and renderer that no registry serves):
// only the members this project calls. It draws no map tiles.
package com.google.android.maps;

import android.app.Activity;

/** The activity that holds a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
