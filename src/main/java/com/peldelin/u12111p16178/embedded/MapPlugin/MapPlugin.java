/*
 * Builds the map screen from the "WidgetData" XML. XmlParser fills an ObjectTitleDisc, each object
 * becomes a marker in a HelloItemizedOverlay, and the map centers on the mean of the points. An
 * Overlayclick overlay sits above the markers, and choosing the context menu item calls
 * setCurrposMode(true) on it. setCurentPosition() keeps the chosen point in a static field that
 * HelloItemizedOverlay reads for routes. Invalid data shows a message and closes the screen after
 * five seconds.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.peldelin.u12111p16178.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen: a marker for each object of the "WidgetData" XML. A long press opens the context
 * menu, whose item makes the next long press set the current position.
 */
public class MapPlugin extends MapActivity {
    /**
     * Static so the static setCurentPosition() can reach the map; it refers to the view of the
     * screen created most recently.
     */
    private static MapView mapView;
    /**
     * Outlives the activity, so later screens and the route builder see the last position set; it
     * stays null until one is set.
     */
    private static GeoPoint curentPosition;
    /**
     * Stays null when the data is invalid, because onCreate returns before creating it.
     */
    private Overlayclick overlayclick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embedded_map_main);
        mapView = (MapView) findViewById(R.id.embedded_map_mapview);

        String xmlData = getIntent().getStringExtra("WidgetData");
        ObjectTitleDisc objects = new ObjectTitleDisc();
        XmlParser parser = new XmlParser("");
        // no data fails the parse too
        parser.setData(xmlData);
        if (!parser.parse(objects)) {
            Toast.makeText(this, "Invalid input data", Toast.LENGTH_LONG).show();
            setTitle("Invalid input data");
            // finish() runs on the Timer's thread 5000 ms later, which gives the toast time to
            // show.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 5000);
            return;
        }

        HelloItemizedOverlay itemizedOverlay = new HelloItemizedOverlay(
                getResources().getDrawable(R.drawable.embedded_map_marker), this);
        // The sums are long so that adding many E6 values cannot overflow an int. Latitudes
        // 55750000 and 55760000 sum to 111510000 and center at 55755000.
        long latitude = 0;
        long longitude = 0;
        List<GeoPoint> points = objects.getlistGeoPoint();
        for (int i = 0; i < points.size(); i++) {
            itemizedOverlay.addOverlay(new OverlayItem(points.get(i), objects.getTitle(i), objects.getSubTitle(i)),
                    objects.getDisc(i));
            latitude += points.get(i).getLatitudeE6();
            longitude += points.get(i).getLongitudeE6();
        }
        overlayclick = new Overlayclick();
        mapView.getOverlays().add(itemizedOverlay);
        mapView.getOverlays().add(overlayclick);
        // With no points the map keeps its default center, and the division by zero is avoided.
        if (!points.isEmpty()) {
            mapView.getController().setCenter(
                    new GeoPoint((int) (latitude / points.size()), (int) (longitude / points.size())));
        }
        mapView.getController().setZoom(15);
        // Registered last, so the menu is only available once overlayclick exists; invalid data
        // never reaches this point.
        registerForContextMenu(mapView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add("Set current position");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This code adds only one menu item, so which item was chosen is not checked.
        overlayclick.setCurrposMode(true);
        return true;
    }

    /**
     * Keeps the position that routes start from and moves the map to it.
     */
    public static void setCurentPosition(GeoPoint p) {
        curentPosition = p;
        // Before any screen has a map, the position is still stored for later routes.
        if (mapView != null) {
            mapView.getController().animateTo(p);
        }
    }

    public static GeoPoint getCurentPosition() {
        return curentPosition;
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by MapActivity; false because this map draws no route.
        return false;
    }
}
