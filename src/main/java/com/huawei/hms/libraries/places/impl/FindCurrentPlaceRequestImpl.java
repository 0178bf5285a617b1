/*
 * Describes a request for places around the current position: which place fields to return,
 * optional query text, and paging by offset and limit. A cancellation token is kept only in
 * memory. writeToParcel sends fields 2 to 5 inside an object header, and the Parcel constructor
 * reads them back with the same numbers, leaving the token null. fromRequest converts any
 * FindCurrentPlaceRequest into this class, either by reusing the instance or by copying its
 * getters.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hmf.tasks.CancellationToken;
import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.Place;
import com.huawei.hms.libraries.places.api.net.FindCurrentPlaceRequest;

import java.util.List;

/**
 * The implement class which is used fo Searching Places Request
 */
public class FindCurrentPlaceRequestImpl extends FindCurrentPlaceRequest {
    /**
     * Creator of FindCurrentPlaceRequestImpl
     */
    public static final Parcelable.Creator<FindCurrentPlaceRequestImpl> CREATOR = new Parcelable.Creator<FindCurrentPlaceRequestImpl>() {
        @Override
        public FindCurrentPlaceRequestImpl createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public FindCurrentPlaceRequestImpl[] newArray(int size) {
            return createArray(size);
        }

        public FindCurrentPlaceRequestImpl create(Parcel parcel){
            return new FindCurrentPlaceRequestImpl(parcel);
        }
        public FindCurrentPlaceRequestImpl[] createArray(int size){
            return new FindCurrentPlaceRequestImpl[size];
        }
    };

    /**
     * The field is final and set once by either constructor. The list object itself is shared with
     * whoever passed it in.
     */
    private final List<Place.Field> placeFields;
    private String query;
    private int offset = 0;
    /**
     * Both constructors replace this 10. In the Parcel constructor, 10 comes back only as the
     * fallback when field 5 is absent.
     */
    private int limit = 10;
    private final CancellationToken cancellationToken;

    /**
     * This constructor is package-private and is used by the builder and by fromRequest. Values
     * are stored without checks.
     */
    FindCurrentPlaceRequestImpl(final List<Place.Field> placeFields, final CancellationToken cancellationToken,
                                String query,
                                int offset,
                                int limit) {
        this.placeFields = placeFields;
        this.cancellationToken = cancellationToken;
        this.query = query;
        this.offset = offset;
        this.limit = limit;
    }

    protected FindCurrentPlaceRequestImpl(Parcel in) {
        ParcelReader reader = new ParcelReader(in);
        // Each requested field entry is rebuilt through Place.Field.CREATOR, with null as the
        // default for the whole list.
        placeFields = reader.createTypedList(2, Place.Field.CREATOR, null);
        query = reader.createString(3, null);
        offset = reader.readInt(4, 0);
        limit = reader.readInt(5, 10);
        // The token is not in the parcel, so a copy received from a Parcel always holds null here.
        this.cancellationToken = null;
    }

    @Override
    public CancellationToken getCancellationToken() {
        return this.cancellationToken;
    }

    @Override
    public List<Place.Field> getPlaceFields() {
        return this.placeFields;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        // The header start must go to finishObjectHeader after field 5, and the numbers 2 to 5
        // must match the Parcel constructor.
        final int beginObjectHeader = write.beginObjectHeader();
        write.writeTypedList(2, placeFields, false);
        write.writeString(3, query, false);
        write.writeInt(4, offset);
        write.writeInt(5, limit);
        write.finishObjectHeader(beginObjectHeader);
    }

    /**
     *  Convert FindCurrentPlaceRequest to FindCurrentPlaceRequestImpl
     *
     * @param findCurrentPlaceRequest to be converted
     * @return Converted FindCurrentPlaceRequestImpl
     */
    public static FindCurrentPlaceRequestImpl fromRequest(FindCurrentPlaceRequest findCurrentPlaceRequest) {
        // An argument that is already an instance is returned without copying. A null argument
        // skips this branch and throws NullPointerException at the first getter call.
        if(findCurrentPlaceRequest instanceof FindCurrentPlaceRequestImpl){
            return (FindCurrentPlaceRequestImpl) findCurrentPlaceRequest;
        }

        return new FindCurrentPlaceRequestImpl(
                findCurrentPlaceRequest.getPlaceFields(),
                findCurrentPlaceRequest.getCancellationToken(),
                findCurrentPlaceRequest.getQuery(),
                findCurrentPlaceRequest.getOffset(),
                findCurrentPlaceRequest.getLimit()
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
