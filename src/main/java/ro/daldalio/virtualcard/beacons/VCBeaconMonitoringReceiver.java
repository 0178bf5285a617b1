/*
 * Callback contract notified when a monitored beacon region is entered or exited.
 */
package ro.daldalio.virtualcard.beacons;

import org.altbeacon.beacon.Region;

public interface VCBeaconMonitoringReceiver 
{
    void didEnterRegion(Region region);
    void didExitRegion(Region region);


}
