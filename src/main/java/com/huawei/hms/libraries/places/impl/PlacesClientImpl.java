/*
 * Answers place queries by calling a remote IPlacesService away from the calling thread. For
 * autocomplete and current-place lookups, the public request is first converted to its Impl form.
 * A Callable passed to Tasks.callInBackground then makes the service call and hands the response
 * back through the returned Task. The single service reference given at construction is shared by
 * every call.
 */
package com.huawei.hms.libraries.places.impl;

import android.os.RemoteException;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.places.internal.IPlacesService;
import com.huawei.hms.libraries.places.api.net.FetchPhotoRequest;
import com.huawei.hms.libraries.places.api.net.FetchPhotoResponse;
import com.huawei.hms.libraries.places.api.net.FetchPlaceRequest;
import com.huawei.hms.libraries.places.api.net.FetchPlaceResponse;
import com.huawei.hms.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.huawei.hms.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.huawei.hms.libraries.places.api.net.FindCurrentPlaceRequest;
import com.huawei.hms.libraries.places.api.net.FindCurrentPlaceResponse;
import com.huawei.hms.libraries.places.api.net.PlacesClient;

import java.util.concurrent.Callable;

public class PlacesClientImpl implements PlacesClient {

    /**
     * A null service is not caught here; it would fail only inside the background call, not at
     * construction.
     */
    private IPlacesService service;

    public PlacesClientImpl(IPlacesService service) {
        this.service = service;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // The conversion runs on the caller's thread before the task starts, so anything
        // fromRequest throws leaves this method directly rather than through the Task. The final
        // local lets the inner Callable capture the converted request.
        final AutocompleteRequestImpl autocompleteRequest = AutocompleteRequestImpl.fromRequest(request);
        return Tasks.callInBackground(new Callable<FindAutocompletePredictionsResponse>() {
            @Override
            public FindAutocompletePredictionsResponse call() {
                try {
                    return service.findAutocompletePredictions(autocompleteRequest);
                } catch (RemoteException e) {
                    // This call() override declares no checked exceptions, so a RemoteException
                    // from the remote call is wrapped in an unchecked exception to leave the
                    // Callable.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
        return null;
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return null;
    }

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        // Follows the same pattern as findAutocompletePredictions: the request is converted on the
        // caller's thread, then the service call runs in the background.
        final FindCurrentPlaceRequestImpl currentPlaceRequest = FindCurrentPlaceRequestImpl.fromRequest(request);
        return Tasks.callInBackground(new Callable<FindCurrentPlaceResponse>() {
            @Override
            public FindCurrentPlaceResponse call() {
                try {
                    return service.findCurrentPlace(currentPlaceRequest);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
