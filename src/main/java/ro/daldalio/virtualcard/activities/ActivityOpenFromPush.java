/*
 * Handles notification actions that may need Bluetooth; every path ends with the activity
 * finishing itself. An "intent_type" of 1 with a live beacon manager, or an "enable_bluetooth"
 * extra, checks the default Bluetooth adapter and, if it is off, asks the user to turn it on
 * through the Activity Result API. The answer is written to VCBeaconManager.BTEnabled. On the
 * intent_type path the intent is then passed to VCBeaconManager.processOptAction, while a refusal
 * on the enable_bluetooth path calls notificationOptStop. A device with no adapter has beacon
 * search and scanning switched off.
 */
package ro.daldalio.virtualcard.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.altbeacon.beacon.BeaconManager;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;

public class ActivityOpenFromPush extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_from_push);

        final Intent it = getIntent();
        Bundle extras = it.getExtras();

        // Without extras there is nothing to act on, so the screen closes without touching beacon
        // state.
        if (extras == null) {
            finish();
            return;
        }

        if (extras.containsKey("intent_type")) {
            // A stored value that is not an int also reads as the default 0. Only type 1 goes
            // through the Bluetooth check; every other value passes the intent straight to
            // processOptAction.
            int type = extras.getInt("intent_type", 0);

            if (type == 1) {

                // Bluetooth is checked only while a beacon manager instance exists; without one,
                // the intent is processed as it came.
                if (VCBeaconManager.getInstance() != null) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        if (!mBluetoothAdapter.isEnabled()) {
                            // The launcher is registered here in onCreate, before the activity
                            // starts, as the Activity Result API requires, and then launched at
                            // once. finish is left to the callback, so the activity stays alive
                            // until the user answers.
                            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                                @Override
                                public void onActivityResult(ActivityResult result) {
                                    if (result.getResultCode() == RESULT_OK) {
                                        VCBeaconManager.BTEnabled = true;
                                    } else {
                                        // When the request is refused, the action becomes
                                        // opt-stop. replaceExtras puts the edited bundle back on
                                        // the intent that is passed on.
                                        extras.putInt(VCBeaconManager.NOTIFICATION_OPT_KEY, VCBeaconManager.NOTIFICATION_OPT_STOP);
                                        it.replaceExtras(extras);
                                        VCBeaconManager.BTEnabled = false;
                                    }
                                    // processOptAction runs only after BTEnabled is set and, on a
                                    // refusal, after the intent's opt key is set, so it sees the
                                    // user's answer.
                                    VCBeaconManager.processOptAction(getApplicationContext(), it);
                                    finish();
                                }

                            }).launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        } else {
                            VCBeaconManager.processOptAction(getApplicationContext(), it);
                            finish();
                        }
                    } else {
                        //nu are device
                        SerifulStelar.shouldSearchForBeacons = false;
                        // With no adapter, beacon search and Android L scanning are switched off,
                        // and, unlike the other type 1 branches, processOptAction is never called.
                        BeaconManager.setAndroidLScanningDisabled(true);
                        finish();
                    }
                } else {
                    VCBeaconManager.processOptAction(getApplicationContext(), it);
                    finish();
                }

            } else {
                VCBeaconManager.processOptAction(getApplicationContext(), it);
                finish();
            }
        } else if (extras.containsKey("enable_bluetooth")) {
            // This path only asks for Bluetooth; a refusal is recorded through
            // notificationOptStop, not by editing the intent.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == RESULT_OK) {
                                VCBeaconManager.BTEnabled = true;
                            } else {
                                VCBeaconManager.BTEnabled = false;
                                VCBeaconManager.notificationOptStop(getApplicationContext());
                            }
                            finish();
                        }

                    }).launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                } else {
                    // Bluetooth is already on, so BTEnabled is left as it is.
                    finish();
                }
            } else {
                // A missing adapter is handled like a refusal, and searching and scanning are
                // switched off as well.
                VCBeaconManager.BTEnabled = false;
                VCBeaconManager.notificationOptStop(getApplicationContext());
                //nu are device
                SerifulStelar.shouldSearchForBeacons = false;
                BeaconManager.setAndroidLScanningDisabled(true);
                finish();
            }

        } else {
            // Extras with neither key lead straight to closing.
            finish();
        }


    }
}
