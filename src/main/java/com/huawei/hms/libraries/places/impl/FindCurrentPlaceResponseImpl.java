/*
 * Wraps the answer to a current-place lookup: a list of place likelihoods and a total result
 * count. The two-argument constructor sets both, while the one-argument form leaves the total at
 * 0. Over a Parcel, the list goes in field 2 and is rebuilt through PlaceLikelihoodImpl.CREATOR
 * into a new list of the interface type, and the total goes in field 3. The total is written and
 * read, but this class has no getter for it.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.PlaceLikelihood;
import com.huawei.hms.libraries.places.api.net.FindCurrentPlaceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The implement class which is used to wrap Find Current Place Response.
 */
public class FindCurrentPlaceResponseImpl extends FindCurrentPlaceResponse {
    /**
     * Creator of FindCurrentPlaceResponseImpl
     */
    public static final Parcelable.Creator<FindCurrentPlaceResponseImpl> CREATOR = new Parcelable.Creator<FindCurrentPlaceResponseImpl>() {
        @Override
        public FindCurrentPlaceResponseImpl createFromParcel(final Parcel parcel) {return create(parcel);}

        @Override
        public FindCurrentPlaceResponseImpl[] newArray(final int size) { return createArray(size); }

        public FindCurrentPlaceResponseImpl create(final Parcel parcel) { return new FindCurrentPlaceResponseImpl(parcel);}

        public FindCurrentPlaceResponseImpl[] createArray(final int size) {return new FindCurrentPlaceResponseImpl[size];}
    };

    private List<PlaceLikelihood> placeLikelihoods;

    private int totalResults = 0;

    /**
     * Keeps the caller's list by reference, and getPlaceLikelihoods returns that same list.
     */
    public FindCurrentPlaceResponseImpl(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public FindCurrentPlaceResponseImpl(List<PlaceLikelihood> placeLikelihoods, int totalResults) {
        this.placeLikelihoods = placeLikelihoods;
        this.totalResults = totalResults;
    }

    protected FindCurrentPlaceResponseImpl(Parcel data) {
        ParcelReader read = new ParcelReader(data);
        // The elements arrive as PlaceLikelihoodImpl and are copied into a List<PlaceLikelihood>
        // because the generic types differ. addAll needs a non-null list from the reader for field
        // 2.
        List<PlaceLikelihoodImpl> placeLikelihoodList = read.createTypedList(2, PlaceLikelihoodImpl.CREATOR, null);
        placeLikelihoods = new ArrayList();
        placeLikelihoods.addAll(placeLikelihoodList);
        totalResults = read.readInt(3, 0);
    }

    @Override
    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        int start = write.beginObjectHeader();
        // Field numbers must match the Parcel constructor: the list in 2 and the total in 3.
        write.writeTypedList(2, placeLikelihoods, false);
        write.writeInt(3, totalResults);
        write.finishObjectHeader(start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
