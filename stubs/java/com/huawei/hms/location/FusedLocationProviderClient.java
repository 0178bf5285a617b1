// Stand-in for Huawei HMS Location (not served by any registry): hands the device's fix, set with setLastLocation, to the registered callbacks.
package com.huawei.hms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixes come only from setLastLocation, and registrations are static, so every client shares them;
 * the LocationRequest is ignored, unlike HMS, which reads fixes from the device and paces them by
 * the request.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Handler> updates = new LinkedHashMap<>();
    private static Location lastLocation;

    /** The device's newest fix (null: none yet); every registered callback gets it on its looper. */
    public static synchronized void setLastLocation(Location location) {
        lastLocation = location;
        if (location == null) return;
        for (Map.Entry<LocationCallback, Handler> e : updates.entrySet()) {
            deliver(e.getKey(), e.getValue(), location);
        }
    }

    private static void deliver(final LocationCallback callback, Handler handler, final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FusedLocationProviderClient.class) {
                    if (!updates.containsKey(callback)) return;
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        });
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        synchronized (FusedLocationProviderClient.class) {
            Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            updates.put(callback, handler);
            if (lastLocation != null) deliver(callback, handler, lastLocation);
        }
        return Task.success(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (FusedLocationProviderClient.class) {
            updates.remove(callback);
        }
        return Task.success(null);
    }
}
