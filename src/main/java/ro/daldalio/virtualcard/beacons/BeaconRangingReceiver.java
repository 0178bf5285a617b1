/*
 * Callback contract for the beacons found in a region while ranging.
 */
package ro.daldalio.virtualcard.beacons;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public interface BeaconRangingReceiver
{

    void didRangeBeaconsInRegion(Beacon[] beacons, Region region);


}
