package ro.daldalio.virtualcard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.utils.Constants;

/**
 * Triggered by a geofence transition. On entering a geofence, beacon monitoring is started
 * for the first triggering geofence.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Caps the tag at 32 characters; this name has 25, so it is kept whole.
     */
    private static final String TAG = "GeofenceBroadcastReceiver".substring(0, Math.min(32, "GeofenceBroadcastReceiver".length()));

    public GeofenceBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the geofencing event from the intent
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        // If there's an error, log it and abort
        if (geofenceEvent.hasError()) {
            String errorCode = GeofenceStatusCodes.getStatusCodeString(geofenceEvent.getErrorCode());
            // Logs to logcat only in debug builds at level 1 or above; otherwise the message goes
            // to Crashlytics.
            if (Constants.debug && Constants.debug_level >= 1) {
                Log.e(Constants.debug_tag, TAG + " " + errorCode);
            } else {
                FirebaseCrashlytics.getInstance().log(TAG + " " + errorCode);
            }
            return;
        }

        int geofenceTransition = geofenceEvent.getGeofenceTransition();
        // Anything but enter or exit, such as dwell, is only logged.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            if (Constants.debug && Constants.debug_level >= 1) {
                Log.e(Constants.debug_tag, TAG + " error geofence invalid tag " + geofenceTransition);
            } else {
                FirebaseCrashlytics.getInstance().log(TAG + " error geofence invalid tag " + geofenceTransition);
            }
        } else {
            // Build the transition details; on enter, report them and start beacon monitoring.
            List<Geofence> triggeringGeofence = geofenceEvent.getTriggeringGeofences();
            String geofenceTransitionDetails = getGeofenceTransitionDetails(context, geofenceTransition, triggeringGeofence);

            // Exit transitions build the details but take no further action.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                sendNotification(geofenceTransitionDetails);
                // Only the first triggering geofence starts beacon monitoring; the list must not
                // be empty here.
                // VCBeaconManager takes the fence as the Huawei type, known by the same id.
                final Geofence entered = triggeringGeofence.get(0);
                VCBeaconManager.startMonitoring(context.getApplicationContext(), new com.huawei.hms.location.Geofence() {
                    @Override
                    public String getUniqueId() {
                        return entered.getRequestId();
                    }
                });
            }

        }
    }

    /**
     * Returns e.g. "transition entered: a, b" for geofences with request ids a and b.
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofence) {
        String transition = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofence) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);
        String status = transition + ": " + triggeringGeofencesIdsString;


        return status;
    }

    /**
     * Logs the message only at debug level 100 or above; nothing is shown to the user.
     */
    private void sendNotification(String msg) {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.i(Constants.debug_tag, TAG + " sendNotification " + msg);
        }
    }

    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "transition entered";

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "transition exited";
            default:
                return "unknown transition";
        }
    }
}
