/*
 * Carries an autocomplete prediction request and sends part of it across a Parcel. The request
 * holds query text, country, paging offset and limit, location bias and restriction, a session
 * token, a type filter and a cancellation token. Only query, country, offset, limit, bias and
 * restriction are written, as fields 2 to 7, so the other three come back as null after a round
 * trip. fromRequest turns any FindAutocompletePredictionsRequest into this class, either by
 * reusing the instance or by copying each getter value.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hmf.tasks.CancellationToken;
import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.AutocompleteSessionToken;
import com.huawei.hms.libraries.places.api.model.LocationBias;
import com.huawei.hms.libraries.places.api.model.LocationRestriction;
import com.huawei.hms.libraries.places.api.model.TypeFilter;
import com.huawei.hms.libraries.places.api.net.FindAutocompletePredictionsRequest;

/**
 * Implement searching prediction request.
 */
public class AutocompleteRequestImpl extends FindAutocompletePredictionsRequest {
    public static final Parcelable.Creator<AutocompleteRequestImpl> CREATOR = new Parcelable.Creator<AutocompleteRequestImpl>() {
        @Override
        public AutocompleteRequestImpl createFromParcel(final Parcel parcel) {
            return create(parcel);
        }

        @Override
        public AutocompleteRequestImpl[] newArray(final int size) {
            return createArray(size);
        }

        public AutocompleteRequestImpl create(final Parcel parcel) {
            return new AutocompleteRequestImpl(parcel);
        }

        public AutocompleteRequestImpl[] createArray(final int size) {
            return new AutocompleteRequestImpl[size];
        }

    };

    private String query;
    private String country;
    private int offset = 0;
    /**
     * The page size 10 is the field default and also the read fallback when field 5 is absent from
     * a parcel.
     */
    private int limit = 10;
    private LocationBias locationBias;

    private LocationRestriction locationRestriction;

    private AutocompleteSessionToken sessionToken = null;

    private TypeFilter typeFilter = null;

    private CancellationToken cancellationToken = null;

    /**
     * This constructor is package-private and stores every value without checks, so a null query
     * or a negative offset is kept unchanged.
     */
    AutocompleteRequestImpl(String query, LocationBias locationBias, LocationRestriction locationRestriction,
                            String country, AutocompleteSessionToken sessionToken, TypeFilter typeFilter, CancellationToken cancellationToken,
                            int offset, int limit) {
        this.query = query;
        this.locationBias = locationBias;
        this.locationRestriction = locationRestriction;
        this.country = country;
        this.sessionToken = sessionToken;
        this.typeFilter = typeFilter;
        this.cancellationToken = cancellationToken;
        this.offset = offset;
        this.limit = limit;
    }

    protected AutocompleteRequestImpl(Parcel data) {
        ParcelReader reader = new ParcelReader(data);
        this.query = reader.createString(2, null);
        this.country = reader.createString(3, null);
        // The session token, type filter and cancellation token are never written to the parcel,
        // so they are set to null here instead of being read.
        this.sessionToken = null;
        this.typeFilter = null;
        this.cancellationToken = null;
        this.offset = reader.readInt(4, 0);
        this.limit = reader.readInt(5, 10);
        // The bias is rebuilt only with LocationBiasImpl.CREATOR and the restriction only with
        // RectangularBoundsImpl.CREATOR, so the objects written to fields 6 and 7 must use those
        // classes' parcel formats.
        this.locationBias = reader.readParcelable(6, LocationBiasImpl.CREATOR, null);
        this.locationRestriction = reader.readParcelable(7, RectangularBoundsImpl.CREATOR, null);
    }

    @Override
    public CancellationToken getCancellationToken() {
        return this.cancellationToken;
    }

    @Override
    public String getCountry() {
        return this.country;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }


    @Override
    public LocationBias getLocationBias() {
        return this.locationBias;
    }

    @Override
    public LocationRestriction getLocationRestriction() {
        return this.locationRestriction;
    }

    @Override
    public String getQuery() {
        return this.query;
    }

    @Override
    public AutocompleteSessionToken getSessionToken() {
        return this.sessionToken;
    }

    @Override
    public TypeFilter getTypeFilter() {
        return this.typeFilter;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        // The header start goes to finishObjectHeader after the last field. Field numbers here
        // must change together with the Parcel constructor, or values land in the wrong members.
        final int beginObjectHeader = write.beginObjectHeader();
        write.writeString(2, this.query, false);
        write.writeString(3, this.country, false);
        write.writeInt(4, this.offset);
        write.writeInt(5, this.limit);
        // The caller's flags are passed on, so the nested bias and restriction are written with
        // the same flags as this object.
        write.writeParcelable(6, this.locationBias, flags, false);
        write.writeParcelable(7, this.locationRestriction, flags, false);
        write.finishObjectHeader(beginObjectHeader);
    }

    /**
     * An argument that is already an instance is returned as is, with no copy. Any other request
     * gets a new object built from its nine getters. A null argument fails the instanceof check
     * and then throws NullPointerException at the first getter call.
     */
    public static AutocompleteRequestImpl fromRequest(FindAutocompletePredictionsRequest findAutocompletePredictionsRequest) {
        if (findAutocompletePredictionsRequest instanceof AutocompleteRequestImpl) {
            return (AutocompleteRequestImpl) findAutocompletePredictionsRequest;
        }
        AutocompleteRequestImpl autocompleteRequest = new AutocompleteRequestImpl(
                findAutocompletePredictionsRequest.getQuery(),
                findAutocompletePredictionsRequest.getLocationBias(),
                findAutocompletePredictionsRequest.getLocationRestriction(),
                findAutocompletePredictionsRequest.getCountry(),
                findAutocompletePredictionsRequest.getSessionToken(),
                findAutocompletePredictionsRequest.getTypeFilter(),
                findAutocompletePredictionsRequest.getCancellationToken(),
                findAutocompletePredictionsRequest.getOffset(),
                findAutocompletePredictionsRequest.getLimit()
        );

        return autocompleteRequest;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
