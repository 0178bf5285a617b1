/*
 * Holds the details of one place and carries them across a Parcel. The protected constructor reads
 * fields under numeric keys 2 to 14, and writeToParcel writes them under the same keys, so the two
 * must stay in step key by key. The package-private constructor fills all sixteen fields directly,
 * including opening hours, photo metadata and plus code. The parcel form leaves those three out,
 * so they come back null after a round trip. The getters return the stored references unchanged.
 */
package com.huawei.hms.libraries.places.impl;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.AddressComponents;
import com.huawei.hms.libraries.places.api.model.OpeningHours;
import com.huawei.hms.libraries.places.api.model.PhotoMetadata;
import com.huawei.hms.libraries.places.api.model.Place;
import com.huawei.hms.libraries.places.api.model.PlusCode;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

import java.util.List;

public class PlaceImpl extends Place {

    /**
     * Android rebuilds parcelled instances through this static CREATOR. createFromParcel and
     * newArray only forward to the two helpers above them, which call the Parcel constructor and
     * allocate a typed array.
     */
    public static final Parcelable.Creator<PlaceImpl> CREATOR = new Parcelable.Creator<PlaceImpl>() {
        public PlaceImpl createPlace(Parcel parcel) { return new PlaceImpl(parcel); }
        public PlaceImpl[] newPlaceArray(int length) { return new PlaceImpl[length]; }

        @Override
        public PlaceImpl createFromParcel(Parcel parcel) {
            return createPlace(parcel);
        }

        @Override
        public PlaceImpl[] newArray(int size) {
            return newPlaceArray(size);
        }
    };

    private String address;
    private AddressComponents addressComponents;
    private List<String> attributions;
    private String id;
    private LatLng latLng;
    private String name;
    private OpeningHours openingHours;
    private String phoneNumber;
    private List<PhotoMetadata> photoMetadatas;
    private PlusCode plusCode;
    private Integer priceLevel;
    private Double rating;
    private List<Type> types;
    private Integer userRatingsTotal;
    private LatLngBounds viewport;
    private Uri websiteUri;

    /**
     * Each read names the key it expects and a fallback used when that key is absent, so any
     * subset of fields may arrive. Nested objects are decoded with their own CREATOR, and address
     * components always come back as AddressComponentsImpl, whatever subclass was written.
     */
    protected PlaceImpl(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);

        this.address = reader.createString(2, null);
        this.addressComponents = reader.readParcelable(3, AddressComponentsImpl.CREATOR, null);
        this.attributions = reader.createStringList(4, null);
        this.id = reader.createString(5, null);
        this.latLng = reader.readParcelable(6, LatLng.CREATOR, null);
        this.name = reader.createString(7, null);
        // Opening hours, photo metadata and plus code are not carried in the parcel
        this.openingHours = null;
        this.phoneNumber = reader.createString(8, null);
        this.photoMetadatas = null;
        this.plusCode = null;
        this.priceLevel = reader.readIntegerObject(9, null);
        // The fallback here is 0.0 rather than null. writeToParcel leaves key 10 out when rating
        // is null, so such a place reads back with a rating of 0.0.
        this.rating = reader.readDouble(10, 0.0);
        this.types = reader.createTypedList(11, Type.CREATOR, null);
        this.userRatingsTotal = reader.readIntegerObject(12, null);
        this.viewport = reader.readParcelable(13, LatLngBounds.CREATOR, null);
        this.websiteUri = reader.readParcelable(14, Uri.CREATOR, null);
    }

    /**
     * Stores every argument as given, with no copying. A caller that later changes a list it
     * passed in also changes what this place returns.
     */
    PlaceImpl(String address, AddressComponents addressComponents, List<String> attributions,
              String id, LatLng latLng, String name, OpeningHours openingHours, String phoneNumber,
              List<PhotoMetadata> photoMetadatas, PlusCode plusCode, Integer priceLevel, Double rating,
              List<Type> types, Integer userRatingsTotal, LatLngBounds viewport, Uri websiteUri) {

        this.address = address;
        this.addressComponents = addressComponents;
        this.attributions = attributions;
        this.id = id;
        this.latLng = latLng;
        this.name = name;
        this.openingHours = openingHours;
        this.phoneNumber = phoneNumber;
        this.photoMetadatas = photoMetadatas;
        this.plusCode = plusCode;
        this.priceLevel = priceLevel;
        this.rating = rating;
        this.types = types;
        this.userRatingsTotal = userRatingsTotal;
        this.viewport = viewport;
        this.websiteUri = websiteUri;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    @Override
    public List<String> getAttributions() {
        return attributions;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }

    @Override
    public PlusCode getPlusCode() {
        return plusCode;
    }

    @Override
    public Integer getPriceLevel() {
        return priceLevel;
    }

    @Override
    public Double getRating() {
        return rating;
    }

    @Override
    public List<Type> getTypes() {
        return types;
    }

    @Override
    public Integer getUserRatingsTotal() {
        return userRatingsTotal;
    }

    @Override
    public LatLngBounds getViewport() {
        return viewport;
    }

    @Override
    public Uri getWebsiteUri() {
        return websiteUri;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes each field under the same key the Parcel constructor reads it from, so changing a
        // key on one side only would put values into the wrong field. The position returned by
        // beginObjectHeader must be handed to finishObjectHeader once all fields are written.
        ParcelWrite write = new ParcelWrite(parcel);
        int objectHeader = write.beginObjectHeader();

        write.writeString(2, address, false);
        write.writeParcelable(3, addressComponents, i, false);
        write.writeStringList(4, attributions, false);
        write.writeString(5, id, false);
        write.writeParcelable(6, latLng, i, false);
        write.writeString(7, name, false);
        write.writeString(8, phoneNumber, false);
        write.writeIntegerObject(9, priceLevel, false);
        // writeDouble takes a primitive value, so passing a null rating would fail on unboxing;
        // the key is left out instead.
        if (rating != null) {
            write.writeDouble(10, rating);
        }
        write.writeTypedList(11, types, false);
        write.writeIntegerObject(12, userRatingsTotal, false);
        write.writeParcelable(13, viewport, i, false);
        write.writeParcelable(14, websiteUri, i, false);

        write.finishObjectHeader(objectHeader);
    }
}
