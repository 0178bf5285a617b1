/*
 * Callback contract signalled after ranging, carrying no beacons and no region.
 */
package ro.daldalio.virtualcard.beacons;

public interface VCBeaconRangingReceiver 
{
    void didRangeBeaconsInRegion();

}
