/*
 * Carries a location bias across a Parcel as an Android Location in field 2 and an int source type
 * in field 3, wrapped in an object header. The only constructor reads from a Parcel, so every
 * instance is built from parcel data. A missing field gives a null location or a source type of 0.
 */
package com.huawei.hms.libraries.places.impl;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.LocationBias;

/**
 * The implement class which is used to set location bias.
 */
public class LocationBiasImpl implements LocationBias {
    public static final Parcelable.Creator<LocationBiasImpl> CREATOR = new Parcelable.Creator<LocationBiasImpl>() {
        @Override
        public LocationBiasImpl createFromParcel(final Parcel parcel) {
            return create(parcel);
        }

        @Override
        public LocationBiasImpl[] newArray(final int size) {
            return createArray(size);
        }

        public LocationBiasImpl create(final Parcel parcel) {
            return new LocationBiasImpl(parcel);
        }

        public LocationBiasImpl[] createArray(final int size) {
            return new LocationBiasImpl[size];
        }

    };

    /**
     * 0 is both the starting value and the read fallback for field 3, and nothing in this class
     * changes it after construction.
     */
    private int sourceType = 0;
    private Location location;

    /**
     * This constructor is public, unlike the Parcel constructors of the other classes here, so
     * code outside CREATOR can also build one directly from a parcel.
     */
    public LocationBiasImpl(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);
        location = reader.readParcelable(2, Location.CREATOR, null);
        sourceType = reader.readInt(3, 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        // The field numbers and their order must match the constructor: the location in 2 and the
        // source type in 3.
        int start = write.beginObjectHeader();
        write.writeParcelable(2, location, flags, false);
        write.writeInt(3, sourceType);
        write.finishObjectHeader(start);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
