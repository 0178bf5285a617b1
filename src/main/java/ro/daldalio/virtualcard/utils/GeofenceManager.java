/*
 * All of the work happens in the constructor. It checks the location permission, reads at most 100
 * store rows, builds one enter-only geofence per row, and registers them all with a single
 * broadcast PendingIntent. Every failure is only logged, so creating a GeofenceManager never
 * throws for a missing permission or a refused registration.
 */
package ro.daldalio.virtualcard.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;

import ro.daldalio.virtualcard.database.LocationsTable;
import ro.daldalio.virtualcard.services.GeofenceBroadcastReceiver;

/**
 * Registers a geofence around every store in vc_locations, its request id being the store's
 * id. Entering one reaches GeofenceBroadcastReceiver, which asks the server for that fence's
 * beacons.
 */
public class GeofenceManager {
    private static final String TAG = "GeofenceManager";
    /**
     * Each fence is a circle of 200 metres around the store's stored latitude and longitude.
     */
    private static final float RADIUS_METERS = 200f;
    // Play services accepts at most 100 geofences per app.
    private static final int MAX_FENCES = 100;

    public GeofenceManager(Context context) {
        // Without fine location permission the geofencing client rejects the request, so the
        // database read is skipped as well.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log("no location permission, no geofences");
            return;
        }
        ArrayList<Geofence> fences = new ArrayList<Geofence>();
        LocationsTable locationsTable = new LocationsTable(context);
        // The limit "100" becomes SQL LIMIT 100. With no ORDER BY, which rows are kept when the
        // table holds more than 100 is not defined.
        Cursor cursor = locationsTable.open().getDB().query("vc_locations",
                new String[]{LocationsTable.COLUMN_SID, LocationsTable.COLUMN_LATITUDE, LocationsTable.COLUMN_LONGITUDE},
                null, null, null, null, null, String.valueOf(MAX_FENCES));
        while (cursor.moveToNext()) {
            // Column indexes follow the projection order: 0 is the store id, 1 the latitude, 2 the
            // longitude.
            fences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(cursor.getInt(0)))
                    .setCircularRegion(cursor.getDouble(1), cursor.getDouble(2), RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        cursor.close();
        locationsTable.close();
        // With no rows there is nothing to register, and GeofencingRequest.Builder.build() refuses
        // an empty fence list.
        if (fences.isEmpty()) {
            return;
        }

        // INITIAL_TRIGGER_ENTER makes a device already inside a fence at registration receive an
        // enter event at once.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences)
                .build();
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Play services adds the event to this intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 0 and the same target give the same PendingIntent on every call. Fences
        // whose request ids are registered again replace the earlier ones instead of adding
        // duplicates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        // The registration is asynchronous: a rejection arrives in the failure listener, while a
        // permission revoked after the check throws SecurityException right here.
        try {
            LocationServices.getGeofencingClient(context).addGeofences(request, pendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            log("addGeofences failed " + e.getMessage());
                        }
                    });
        } catch (SecurityException e) {
            log("addGeofences refused " + e.getMessage());
        }
    }

    private static void log(String message) {
        if (Constants.debug && Constants.debug_level >= 1) {
            Log.d(Constants.debug_tag, TAG + " " + message);
        }
    }
}
