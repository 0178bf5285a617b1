/*
 * Wraps a LatLngBounds as a rectangular area and moves it across a Parcel under key 2. Instances
 * in this file come only from the Parcel constructor, so bounds is null whenever key 2 was absent.
 * In that case both corner getters return null instead of failing.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.RectangularBounds;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public class RectangularBoundsImpl extends RectangularBounds {

    /**
     * Used by Android to rebuild instances. Both overrides forward to helpers that call the Parcel
     * constructor or allocate an array.
     */
    public static final Parcelable.Creator<RectangularBoundsImpl> CREATOR = new Parcelable.Creator<RectangularBoundsImpl>() {
        public RectangularBoundsImpl createBounds(Parcel parcel) { return new RectangularBoundsImpl(parcel); }
        public RectangularBoundsImpl[] newBoundsArray(int length) { return new RectangularBoundsImpl[length]; }

        @Override
        public RectangularBoundsImpl createFromParcel(Parcel parcel) {
            return createBounds(parcel);
        }

        @Override
        public RectangularBoundsImpl[] newArray(int size) {
            return newBoundsArray(size);
        }
    };

    private LatLngBounds bounds;

    public RectangularBoundsImpl(Parcel parcel) {
        this.bounds = new ParcelReader(parcel).readParcelable(2, LatLngBounds.CREATOR, null);
    }

    @Override
    public LatLng getNortheast() {
        // Guards against a missing key 2. Without this check, reading a corner of parcelled data
        // that carried no bounds would throw a NullPointerException.
        return bounds != null ? bounds.northeast : null;
    }

    @Override
    public LatLng getSouthwest() {
        return bounds != null ? bounds.southwest : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Key 2 here must match the key the Parcel constructor reads. The position returned by
        // beginObjectHeader is needed to close the object.
        ParcelWrite write = new ParcelWrite(parcel);
        int objectHeader = write.beginObjectHeader();

        write.writeParcelable(2, this.bounds, i, false);

        write.finishObjectHeader(objectHeader);
    }
}
