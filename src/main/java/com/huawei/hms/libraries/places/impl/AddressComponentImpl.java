/*
 * Holds one address component, made of a name, a short name and a list of type strings, and moves
 * it across a Parcel in a field-numbered format. writeToParcel puts fields 2, 3 and 4 inside an
 * object header, and the Parcel constructor reads the same numbers back with null as the default.
 * The CREATOR sends both of its calls through helper methods, and the Parcel path goes through
 * that constructor.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.AddressComponent;

import java.util.List;

/**
 * The implement class of address component.
 */
public class AddressComponentImpl extends AddressComponent {
    public static final Parcelable.Creator<AddressComponentImpl> CREATOR = new Parcelable.Creator<AddressComponentImpl>() {
        @Override
        public AddressComponentImpl createFromParcel(final Parcel parcel) {
            return create(parcel);
        }

        @Override
        public AddressComponentImpl[] newArray(final int size) {
            return createArray(size);
        }

        public AddressComponentImpl create(final Parcel parcel) {
            return new AddressComponentImpl(parcel);
        }

        public AddressComponentImpl[] createArray(final int size) {
            return new AddressComponentImpl[size];
        }

    };

    private String name;

    private String shortName;

    private List<String> types;

    /**
     * This constructor is package-private and is used by AddressComponentBuilderImpl. It stores
     * the arguments as given, null included.
     */
    AddressComponentImpl(String name,
                         String shortName,
                         List<String> types) {
        this.name = name;
        this.shortName = shortName;
        this.types = types;
    }

    protected AddressComponentImpl(Parcel in) {
        ParcelReader reader = new ParcelReader(in);
        // Field numbers 2, 3 and 4 must match writeToParcel; changing the numbers on one side
        // alone breaks the round trip.
        name = reader.createString(2, null);
        shortName = reader.createString(3, null);
        types = reader.createStringList(4, null);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getShortName() {
        return this.shortName;
    }

    @Override
    public List<String> getTypes() {
        return this.types;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        // start marks where the header begins, and finishObjectHeader needs it to close the
        // object, so every field write must sit between these two calls.
        int start = write.beginObjectHeader();
        write.writeString(2, name, false);
        write.writeString(3, shortName, false);
        write.writeStringList(4, types, false);
        write.finishObjectHeader(start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
