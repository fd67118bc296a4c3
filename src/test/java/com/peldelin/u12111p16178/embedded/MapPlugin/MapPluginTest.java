/*
 * Tests MapPlugin with the sample widget of order 4, which holds two map objects. touch builds one
 * MotionEvent from x,y pairs, one pointer per pair, dispatches it to the MapView and idles the
 * main looper. On top of it, tapMarker, longPress and spread act as taps, long presses and
 * two-finger gestures. The tests check marker placement and centring, the dialogs a marker opens,
 * pinch zoom, setting the current position by long press, and input the plugin rejects.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.peldelin.u12111p16178.Host;
import com.peldelin.u12111p16178.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPluginTest {
    private MapPlugin map;
    private MapView view;

    private void open() {
        map = Robolectric.buildActivity(MapPlugin.class, new Intent().putExtra("WidgetData", Host.sampleWidget(4)))
                .setup().get();
        view = map.findViewById(R.id.embedded_map_mapview);
    }

    private void touch(int action, long time, float... xy) {
        // Coordinates come in x,y pairs, so four floats make a two-pointer event. Pointer ids
        // follow the pair order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap just above the marker's point, or a long press where it says. */
    private AlertDialog tapMarker(int index) {
        // Coordinates are in microdegrees. Index 0 is 54.32,10.14 and any other index is
        // 54.33,10.15.
        Point p = view.getProjection().toPixels(
                index == 0 ? new GeoPoint(54320000, 10140000) : new GeoPoint(54330000, 10150000), null);
        touch(MotionEvent.ACTION_DOWN, 0, p.x, p.y - 10);
        touch(MotionEvent.ACTION_UP, 100, p.x, p.y - 10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void longPress(long start, float x, float y) {
        touch(MotionEvent.ACTION_DOWN, start, x, y);
        touch(MotionEvent.ACTION_UP, start + 1500, x, y);
    }

    @Test
    public void showsAMarkerPerObjectCentredOnThem() {
        open();
        assertEquals(2, view.getOverlays().size());
        assertEquals(2, ((HelloItemizedOverlay) view.getOverlays().get(0)).size());
        // The expected centre is the midpoint of the two markers: 54320000 and 54330000 average to
        // 54325000, and 10140000 and 10150000 to 10145000.
        assertEquals(54325000, view.getMapCenter().getLatitudeE6());
        assertEquals(10145000, view.getMapCenter().getLongitudeE6());
    }

    @Test
    public void markerWithAWebsiteOpensWebViewer() {
        open();
        // The first marker has a website, so its dialog's positive button must open WebViewer on
        // that page.
        AlertDialog dialog = tapMarker(0);
        assertEquals("Timetables on the website", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
        WebView web = viewer.findViewById(R.id.webView1);
        assertEquals("http://harborline.example/pages/ferry.html", shadowOf(web).getLastLoadedUrl());

        // A javascript: address is refused: the viewer must show "Error" as its title.
        WebViewer bad = Robolectric.buildActivity(WebViewer.class,
                new Intent().putExtra(HelloItemizedOverlay.DISCRIPTION, "javascript:alert(1)")).setup().get();
        assertEquals("Error", bad.getTitle().toString());
    }

    @Test
    public void markerWithoutAWebsiteOffersARoute() {
        open();
        AlertDialog dialog = tapMarker(1);
        assertEquals("Lighthouse", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route target is the marker's position converted from microdegrees: 54330000 / 1e6
        // gives 54.33.
        assertTrue(route.getDataString().contains("daddr=54.33,10.15"));
    }

    @Test
    public void spreadZoomsInAndPinchZoomsOut() {
        open();
        spread(0, 60, 120);
        // The distance ratios 2, 4 and 1/2 are expected to change the zoom by +1, +2 and -1: 16,
        // then 18, then 17.
        assertEquals(16, view.getZoomLevel());
        spread(100, 60, 240);
        assertEquals(18, view.getZoomLevel());
        spread(200, 120, 60);
        assertEquals(17, view.getZoomLevel());
    }

    /** Two fingers that go from one distance to another in several move events, then lift. */
    private void spread(long time, int from, int to) {
        touch(MotionEvent.ACTION_DOWN, time, 100, 200);
        // Pointer index 1 shifted into the action bits marks the second finger going down, 'from'
        // pixels to the right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time + 10, 100, 200, 100 + from, 200);
        for (int step = 1; step <= 6; step++) {
            // The second finger moves in six integer steps. For 60 to 120, step 3 puts it at 100 +
            // 60 + 60*3/6 = 190.
            touch(MotionEvent.ACTION_MOVE, time + 10 + step * 10, 100, 200, 100 + from + (to - from) * step / 6, 200);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time + 80, 100, 200, 100 + to, 200);
        touch(MotionEvent.ACTION_UP, time + 90, 100, 200);
    }

    @Test
    public void longPressMenuThenLongPressSetsTheCurrentPosition() {
        open();
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        // The finger moves 50 px before lifting, so although held 1500 ms this is a drag, and no
        // dialog may open.
        touch(MotionEvent.ACTION_MOVE, 700, 60, 60);
        touch(MotionEvent.ACTION_UP, 1500, 60, 60);
        assertNull(ShadowDialog.getLatestDialog());
        longPress(2000, 10, 10);
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = ((AlertDialog) menu).getListView();
        // The first menu item turns on position setting for the next long press.
        items.performItemClick(items.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Taken before the long press because the map is then expected to centre on that point.
        // Projecting pixel 10,10 afterwards would give a different location.
        GeoPoint expected = view.getProjection().fromPixels(10, 10);
        longPress(5000, 10, 10);
        assertEquals(expected.getLatitudeE6(), MapPlugin.getCurentPosition().getLatitudeE6());
        assertEquals(expected.getLongitudeE6(), view.getMapCenter().getLongitudeE6());

        AlertDialog dialog = tapMarker(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a current position set, the route must end with it as the source address, in
        // degrees.
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString()
                .endsWith("&saddr=" + expected.getLatitudeE6() / 1e6 + "," + expected.getLongitudeE6() / 1e6));
    }

    @Test
    public void invalidDataClosesTheScreen() throws Exception {
        // Without a WidgetData extra the plugin shows the toast and finishes. With truncated XML
        // it is instead expected to keep running, with "Invalid input data" as its title.
        MapPlugin none = Robolectric.buildActivity(MapPlugin.class).setup().get();
        assertEquals("Invalid input data", ShadowToast.getTextOfLatestToast());
        Host.pump(none::isFinishing);
        MapPlugin broken = Robolectric.buildActivity(MapPlugin.class,
                new Intent().putExtra("WidgetData", "<data><object>")).setup().get();
        assertEquals("Invalid input data", broken.getTitle().toString());
    }

    @Test
    public void parserRules() {
        String ok = "<object><title>t</title><subtitle>s</subtitle><latitude>1.5</latitude><longitude>2</longitude></object>";
        ObjectTitleDisc objects = new ObjectTitleDisc();
        XmlParser parser = new XmlParser("");
        parser.setData("<data>" + ok + "</data>");
        // Latitude 1.5 becomes 1500000 microdegrees. An object with no description tag gets the
        // empty string.
        assertTrue(parser.parse(objects));
        assertEquals(1500000, objects.getPosition(0).getLatitudeE6());
        assertEquals("", objects.getDisc(0));

        parser.setData("<data><object><title>t</title><longitude>2</longitude></object></data>");
        // The three failing cases are a missing subtitle and latitude, an empty title, and a root
        // other than data. Each must make parse return false.
        assertFalse(parser.parse(new ObjectTitleDisc()));
        parser.setData("<data>" + ok.replace("<title>t</title>", "<title/>") + "</data>");
        assertFalse(parser.parse(new ObjectTitleDisc()));
        parser.setData("<root>" + ok + "</root>");
        assertFalse(parser.parse(new ObjectTitleDisc()));
    }
}
