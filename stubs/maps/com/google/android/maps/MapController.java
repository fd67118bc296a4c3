// Stand-in for Google's maps add-on (a device library and renderer that no registry serves):
// only the members this project calls. It draws no map tiles.
package com.google.android.maps;

/** Moves and zooms a MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
    }

    public void zoomIn() {
        setZoom(mapView.zoom + 1);
    }

    public void zoomOut() {
        setZoom(mapView.zoom - 1);
    }
}
