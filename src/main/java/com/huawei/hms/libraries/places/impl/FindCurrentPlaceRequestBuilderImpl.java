/*
 * Collects the settings for a current-place lookup through chained setters: place fields, query
 * text, offset, limit and cancellation token. getFindCurrentPlaceRequest builds a
 * FindCurrentPlaceRequestImpl from them. Each call makes a new request from the values set so far,
 * so the builder can be reused after changing one setting.
 */
package com.huawei.hms.libraries.places.impl;

import com.huawei.hmf.tasks.CancellationToken;
import com.huawei.hms.libraries.places.api.model.Place;
import com.huawei.hms.libraries.places.api.net.FindCurrentPlaceRequest;

import java.util.List;

/**
 * Help build FindCurrentPlaceRequest
 */
public class FindCurrentPlaceRequestBuilderImpl extends FindCurrentPlaceRequest.Builder {
    private List<Place.Field> placeFields;
    private String query;
    private int offset = 0;
    /**
     * Limit starts at 0 here, not at the request's own default of 10. A request built without
     * setLimit therefore carries limit 0, because the constructor replaces the default with the
     * value it is given.
     */
    private int limit;
    private CancellationToken cancellationToken;

    public FindCurrentPlaceRequestBuilderImpl(){
    }

    @Override
    public FindCurrentPlaceRequest.Builder setFieldList(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    @Override
    public FindCurrentPlaceRequest.Builder setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public FindCurrentPlaceRequest.Builder setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public FindCurrentPlaceRequest.Builder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public FindCurrentPlaceRequest.Builder setCancellationToken(CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
        return this;
    }

    @Override
    public FindCurrentPlaceRequest getFindCurrentPlaceRequest() {
        // The place-field list and the cancellation token are passed by reference, not copied.
        return new FindCurrentPlaceRequestImpl(this.placeFields, this.cancellationToken, this.query, this.offset, this.limit);
    }
}
