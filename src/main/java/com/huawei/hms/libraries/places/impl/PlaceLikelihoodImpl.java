/*
 * Pairs a place with a likelihood score and parcels them, with the place under key 2 and the score
 * under key 3. The Parcel constructor always decodes the place as a PlaceImpl, whatever Place
 * subclass was written.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.Place;
import com.huawei.hms.libraries.places.api.model.PlaceLikelihood;

public class PlaceLikelihoodImpl extends PlaceLikelihood {

    /**
     * Used by Android to rebuild instances from a Parcel; both overrides forward to the helper
     * methods above them.
     */
    public static final Parcelable.Creator<PlaceLikelihoodImpl> CREATOR = new Parcelable.Creator<PlaceLikelihoodImpl>() {
        public PlaceLikelihoodImpl createPlaceLikelihood(Parcel parcel) { return new PlaceLikelihoodImpl(parcel); }
        public PlaceLikelihoodImpl[] newPlaceLikelihoodArray(int length) { return new PlaceLikelihoodImpl[length]; }

        @Override
        public PlaceLikelihoodImpl createFromParcel(Parcel parcel) {
            return createPlaceLikelihood(parcel);
        }

        @Override
        public PlaceLikelihoodImpl[] newArray(int size) {
            return newPlaceLikelihoodArray(size);
        }
    };

    private Place place;
    /**
     * -1 marks an unknown score. Both constructors overwrite it, and the Parcel constructor falls
     * back to -1.0 when key 3 is missing.
     */
    private double likelihood = -1d;

    public PlaceLikelihoodImpl(Place place, double likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public PlaceLikelihoodImpl(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);

        this.place = reader.readParcelable(2, PlaceImpl.CREATOR, null);
        this.likelihood = reader.readDouble(3, -1.0d);
    }

    @Override
    public double getLikelihood() {
        return likelihood;
    }

    @Override
    public Place getPlace() {
        return place;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelWrite write = new ParcelWrite(parcel);
        int objectHeader = write.beginObjectHeader();

        // Keys 2 and 3 must match those read in the Parcel constructor. The nested place is
        // written with the same flags this method received.
        write.writeParcelable(2, place, i, false);
        write.writeDouble(3, likelihood);

        write.finishObjectHeader(objectHeader);
    }
}
