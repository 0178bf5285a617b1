/*
 * Collects a name, short name and list of type strings through chained setters, and turns them
 * into an AddressComponentImpl when getAddressComponent is called.
 */
package com.huawei.hms.libraries.places.impl;

import com.huawei.hms.libraries.places.api.model.AddressComponent;

import java.util.List;

public final class AddressComponentBuilderImpl extends AddressComponent.Builder {
    private String name;

    private String shortName;

    private List<String> types;

    @Override
    public AddressComponent.Builder setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public AddressComponent.Builder setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    @Override
    public AddressComponent.Builder setTypes(List<String> types) {
        this.types = types;
        return this;
    }

    @Override
    public AddressComponent getAddressComponent() {
        // Fields that were never set stay null. The types list is handed over by reference, so
        // later changes to the caller's list show in the built component.
        return new AddressComponentImpl(name, shortName, types);
    }
}
