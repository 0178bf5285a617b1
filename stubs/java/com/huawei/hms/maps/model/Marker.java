// Stand-in for Huawei HMS Maps (not served by any registry): a marker on the map, kept in plain fields.
package com.huawei.hms.maps.model;

/**
 * Fields are copied once from the options, and showInfoWindow only flips a flag; nothing is drawn,
 * unlike HMS.
 */
public class Marker {
    public LatLng position;
    public final String title;
    public final String snippet;
    public final float zIndex;
    public final BitmapDescriptor icon;
    public final boolean clusterable;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        zIndex = options.zIndex;
        icon = options.icon;
        clusterable = options.clusterable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
