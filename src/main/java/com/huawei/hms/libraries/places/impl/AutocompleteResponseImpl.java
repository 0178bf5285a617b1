/*
 * Holds the result of an autocomplete search. The public constructor sets a prediction list, while
 * the place list and total result count are what travel over a Parcel. Only places (field 2) and
 * totalResults (field 3) are written. A parceled copy therefore has null predictions, and an
 * instance from the public constructor has null places and a total of 0.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.AutocompletePrediction;
import com.huawei.hms.libraries.places.api.model.Place;
import com.huawei.hms.libraries.places.api.net.FindAutocompletePredictionsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement Searching Prediction Response.
 */
public class AutocompleteResponseImpl extends FindAutocompletePredictionsResponse {
    public static final Parcelable.Creator<AutocompleteResponseImpl> CREATOR = new Parcelable.Creator<AutocompleteResponseImpl>() {
        @Override
        public AutocompleteResponseImpl createFromParcel(final Parcel parcel) {
            return create(parcel);
        }

        @Override
        public AutocompleteResponseImpl[] newArray(final int size) {
            return createArray(size);
        }

        public AutocompleteResponseImpl create(final Parcel parcel) {
            return new AutocompleteResponseImpl(parcel);
        }

        public AutocompleteResponseImpl[] createArray(final int size) {
            return new AutocompleteResponseImpl[size];
        }

    };

    private List<Place> places;

    private List<AutocompletePrediction> autocompletePredictions = new ArrayList();

    private int totalResults = 0;

    /**
     * The caller's prediction list is kept by reference and replaces the empty ArrayList that the
     * field starts with.
     */
    public AutocompleteResponseImpl(List<AutocompletePrediction> autocompletePredictions) {
        this.autocompletePredictions = autocompletePredictions;
    }

    protected AutocompleteResponseImpl(Parcel data) {
        ParcelReader read = new ParcelReader(data);
        // The elements arrive as PlaceImpl and are copied into a List<Place>, because the generic
        // types cannot be assigned to each other directly.
        final List<PlaceImpl> placesList = read.createTypedList(2, PlaceImpl.CREATOR, null);
        places = new ArrayList();
        // With this check, a null result from the reader leaves places as an empty list rather
        // than null.
        if (placesList != null) {
            places.addAll(placesList);
        }
        // Predictions are not part of the parcel, so the initial empty list is replaced with null
        // and a round trip drops them.
        autocompletePredictions = null;
        totalResults = read.readInt(3, 0);
    }

    @Override
    public List<AutocompletePrediction> getAutocompletePredictions() {
        return this.autocompletePredictions;
    }

    @Override
    public List<Place> getPlaces() {
        return this.places;
    }

    @Override
    public int getTotalResults() {
        return this.totalResults;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        int start = write.beginObjectHeader();
        // Fields 2 and 3 must stay in step with the Parcel constructor, which rebuilds places only
        // through PlaceImpl.CREATOR.
        write.writeTypedList(2, places, false);
        write.writeInt(3, totalResults);
        write.finishObjectHeader(start);

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
