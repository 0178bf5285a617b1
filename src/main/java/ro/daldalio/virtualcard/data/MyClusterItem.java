/*
 * Immutable marker data for the Maps clustering library: position, title and snippet answer the
 * ClusterItem interface, and the extra icon descriptor is read back by the code that renders the
 * item.
 */
package ro.daldalio.virtualcard.data;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A store marker for the cluster manager, carrying the icon that OwnIconRenderer puts on it.
 */
public class MyClusterItem implements ClusterItem {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public MyClusterItem(LatLng position, String title, String snippet, BitmapDescriptor icon) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    /**
     * Not part of ClusterItem, so a renderer has to cast to this type to reach the icon; it is
     * whatever was passed in, null included.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
