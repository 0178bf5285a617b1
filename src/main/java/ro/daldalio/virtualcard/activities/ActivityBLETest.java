/*
 * Shows a text dump of the beacons and suppliers that `VCBeaconManager` holds each time it
 * receives a ranging callback. The text is built on the calling thread and then posted to the main
 * thread for display.
 */
package ro.daldalio.virtualcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.beacons.VCBeaconRangingReceiver;
import ro.daldalio.virtualcard.data.VCBeacon;
import ro.daldalio.virtualcard.data.VCBeaconSupplier;

public class ActivityBLETest extends Activity implements VCBeaconRangingReceiver {

	protected static final String TAG = "ActivityBLETest";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ble_test);
	}

	@Override
	public void didRangeBeaconsInRegion() {
		// The callback can arrive before the singleton exists; it then returns without touching
		// the screen.
		VCBeaconManager beacons = VCBeaconManager.getInstance();
		if (beacons == null) {
			return;
		}
		
		final StringBuilder sb = new StringBuilder();
		sb.append("Beaconi:\n");
		for(int i = 0; i < beacons.beaconsDetected.size(); i ++) {
			VCBeacon b = beacons.beaconsDetected.get(i);
			// Null entries in either list are skipped rather than printed.
			if (b != null) {
				sb.append(b.getDebugString());
			}
		}
		
		sb.append("\n\nFurnizori:\n");
		for(int i = 0; i < beacons.suppliersDetected.size(); i ++) {
			VCBeaconSupplier b = beacons.suppliersDetected.get(i);
			if (b != null) {
				sb.append(b.getDebugString());
			}
		}
		
		// The `TextView` is updated through `runOnUiThread`, so the view is only touched on the
		// main thread whichever thread delivered the callback.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView t = (TextView)findViewById(R.id.textLog);
				t.setText(sb.toString());
			}
		});
	}
}
