// Stand-in for Huawei HMS Maps (not served by any registry): what a new marker looks like.
package com.huawei.hms.maps.model;

/**
 * The fields are package-private, and the Marker constructor reads them directly when a marker is
 * added.
 */
public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    float zIndex;
    BitmapDescriptor icon;
    boolean clusterable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions clusterable(boolean clusterable) {
        this.clusterable = clusterable;
        return this;
    }
}
