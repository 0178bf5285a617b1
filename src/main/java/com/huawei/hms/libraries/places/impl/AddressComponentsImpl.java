/*
 * Wraps a list of address components so it can move across a Parcel. On write, the list goes out
 * as a typed list in field 2 inside an object header. On read, the elements are rebuilt through
 * AddressComponentImpl.CREATOR and copied into a new ArrayList typed as AddressComponent.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.common.parcel.ParcelReader;
import com.huawei.hms.common.parcel.ParcelWrite;
import com.huawei.hms.libraries.places.api.model.AddressComponent;
import com.huawei.hms.libraries.places.api.model.AddressComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement searching address component list.
 */
public class AddressComponentsImpl extends AddressComponents {
    public static final Parcelable.Creator<AddressComponentsImpl> CREATOR = new Parcelable.Creator<AddressComponentsImpl>() {
        @Override
        public AddressComponentsImpl createFromParcel(final Parcel parcel) {
            return create(parcel);
        }

        @Override
        public AddressComponentsImpl[] newArray(final int size) {
            return createArray(size);
        }

        public AddressComponentsImpl create(final Parcel parcel) {
            return new AddressComponentsImpl(parcel);
        }

        public AddressComponentsImpl[] createArray(final int size) {
            return new AddressComponentsImpl[size];
        }

    };

    private List<AddressComponent> components;

    /**
     * Keeps the caller's list itself, and asList returns that same list, so changes made through
     * either reference are shared.
     */
    public AddressComponentsImpl(List<AddressComponent> components) {
        this.components = components;
    }

    protected AddressComponentsImpl(Parcel in) {
        ParcelReader reader = new ParcelReader(in);
        // Elements come back as AddressComponentImpl. They are copied into a separate
        // List<AddressComponent> because a List<AddressComponentImpl> cannot be assigned to that
        // field type.
        List<AddressComponentImpl> addressComponentList = reader.createTypedList(2, AddressComponentImpl.CREATOR, null);
        components = new ArrayList<>();
        // addAll requires the reader to return a list for field 2; a null result would throw
        // NullPointerException here.
        components.addAll(addressComponentList);
    }

    @Override
    public List<AddressComponent> asList() {
        return this.components;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrite write = new ParcelWrite(dest);
        int start = write.beginObjectHeader();
        // The elements must be Parcelable in the format that AddressComponentImpl.CREATOR reads,
        // because the Parcel constructor rebuilds them only through that creator.
        write.writeTypedList(2, components, false);
        write.finishObjectHeader(start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
