// Stand-in for Huawei HMS Maps (not served by any registry): a marker icon, either a bitmap or a default pin of one hue.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    public final Bitmap bitmap;
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
