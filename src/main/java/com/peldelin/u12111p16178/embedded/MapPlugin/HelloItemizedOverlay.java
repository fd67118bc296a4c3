/*
 * Keeps the map markers, plus a parallel list with one text per marker, and turns a tap into a
 * dialog. addOverlay() appends to both lists and calls populate(), after which the base class asks
 * size() and createItem() for the items. onTap() reads both lists at the tapped index. The route
 * choice builds a maps URL from the marker and MapPlugin's static current position, and opens it
 * with an ACTION_VIEW intent.
 */
package com.peldelin.u12111p16178.embedded.MapPlugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The objects' markers. A tap shows the object's title and subtitle, and offers its website, or a
 * route to it when it has none.
 */
public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    public static final String DISCRIPTION = "Discription";
    /**
     * Only addOverlay() changes these lists, and it appends to both, so index i of one always
     * belongs to index i of the other.
     */
    private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private final ArrayList<String> mDiscriptions = new ArrayList<String>();
    private final Context mContext;

    public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
        super(boundCenterBottom(defaultMarker));
        mContext = context;
    }

    public void addOverlay(OverlayItem overlay, String discription) {
        mOverlays.add(overlay);
        mDiscriptions.add(discription);
        // populate() must follow each addition so the base class re-reads size() and createItem().
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    @Override
    protected boolean onTap(int index) {
        final OverlayItem item = mOverlays.get(index);
        final String discription = mDiscriptions.get(index);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(item.getTitle());
        dialog.setMessage(item.getSnippet());
        // The marker's text goes to WebViewer as the DISCRIPTION extra.
        if (discription.length() > 0) {
            dialog.setPositiveButton("Website", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Intent intent = new Intent(mContext, WebViewer.class);
                    intent.putExtra(DISCRIPTION, discription);
                    mContext.startActivity(intent);
                }
            });
        } else {
            dialog.setPositiveButton("Route", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(routeUrl(item.getPoint()))));
                }
            });
        }
        // A null listener means the button only dismisses the dialog.
        dialog.setNegativeButton("Close", null);
        dialog.show();
        // Returning true marks the tap as handled by this overlay.
        return true;
    }

    /**
     * A route from the current position, when one was set, else from where the device is.
     */
    private static String routeUrl(GeoPoint to) {
        String url = "http://maps.google.com/maps?daddr=" + degrees(to);
        GeoPoint from = MapPlugin.getCurentPosition();
        // Without saddr the maps service routes from the device's own position; a start at 55.75,
        // 37.62 adds "&saddr=55.75,37.62".
        return from == null ? url : url + "&saddr=" + degrees(from);
    }

    private static String degrees(GeoPoint p) {
        // E6 values are millionths of a degree, so a latitudeE6 of 55750000 becomes 55.75.
        return p.getLatitudeE6() / 1e6 + "," + p.getLongitudeE6() / 1e6;
    }
}
