package ro.daldalio.virtualcard.data;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

/**
 * <p/>
 * Defines a beacon as returned by the suppliers list query
 */
public class VCBeacon
{
	/**
	 * These values match VCBeaconNotification's TRIGGER_ constants, which are compared to range
	 * directly.
	 */
	public static final int RANGE_IMMEDIATE = 2;
	public static final int RANGE_NEAR = 4;
	public static final int RANGE_FAR = 8;
	private static final int FLUSH_WHEN_POSSIBLE = 0;
	private static final int FLUSH_NOW = 1;
	/**
	 * Distances are in the metres returned by Beacon.getDistance. Below 0.5 is immediate, below
	 * 1.4 is near, and anything else is far.
	 */
	private static final double DISTANCE_IMMEDIATE = 0.5;
	private static final double DISTANCE_NEAR = 1.4;
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
	 * threads at once.
	 */
	public static final SimpleDateFormat sdfDebug = new SimpleDateFormat( "HH:mm:ss" );

	public int major;
	public int minor;

	public String uuid;

	public String name;

	public ArrayList<VCBeaconNotification> notifications;

	public int id;

	public int flush;

	public int supplier_id;

	public int exit_timeout;

	// set from the distance of the matched altBeacon
	public int range;

	public int battLevel;
	public int hashCode;

	public VCBeaconEvent event;

	// will keep a copy of the altBeacon returned so we can use to compare in the future
	private Beacon altBeaconReference = null;


	public VCBeacon( int _id, int _supplier_id, String _uuid, int _major, int _minor, int _flush, int _exit_timeout ) {
		id = _id;
		supplier_id = _supplier_id;
		uuid = _uuid;
		major = _major;
		minor = _minor;
		flush = _flush;
		exit_timeout = _exit_timeout;
	}


	/**
	 * The first call creates the event with equal enter and exit times, which hasJustEntered
	 * detects. Later calls only move the exit time.
	 */
	public void updateEvent( long time ) {
		if( event == null ) {
			//beacon event does not exists
			event = new VCBeaconEvent( VCBeaconEvent.EVENT_TYPE_BEACON, time, this.id );
			event.exitTimeout = this.exit_timeout;
		}
		else {
			//beacon event already exists
			event.setExitTime( time );
		}
	}


	public void setAltBeaconReference( Beacon ref ) {
		altBeaconReference = ref;
		setRange( ref );
	}


	/**
	 * For example, a distance of 0.3 gives RANGE_IMMEDIATE, 1.0 gives RANGE_NEAR and 2.0 gives
	 * RANGE_FAR.
	 */
	public int setRange( Beacon ref ) {
		if( ref.getDistance() < DISTANCE_IMMEDIATE ) range = RANGE_IMMEDIATE;
		else if( ref.getDistance() < DISTANCE_NEAR ) range = RANGE_NEAR;
		else range = RANGE_FAR;

		return range;
	}


	/**
	 * Once a reference is stored, matching uses only Beacon.equals on it. Before that, major,
	 * minor and the uuid (ignoring case) are compared, and the first match is stored with its
	 * range.
	 */
	public boolean equalsAltBeacon( Beacon b ) {
		if( altBeaconReference != null ) return this.altBeaconReference.equals( b );

		if( this.major == b.getId2().toInt() && this.minor == b.getId3().toInt() && this.uuid.equalsIgnoreCase( b.getId1().toString() ) ) {
			this.setAltBeaconReference( b );
			return true;
		}
		return false;

	}


	// given the enter time, the notification time, and range, should we send the notification ?
	public VCBeaconNotification shouldSendNotification( Context context, long currentEpoch ) {
		// notifications must be non-null. Each qualifying notification is shown, which updates its
		// limits, and the method always returns null.
		for( VCBeaconNotification not : this.notifications ) {
			if( not.shouldSend( this.range, this.event, currentEpoch ) ) not.show( currentEpoch, context );
		}
		return null;
	}


	public String getDebugString() {
		String result = this.name + "," + this.major + "/" + this.minor + "," + this.range + "m" + " \n";
		// Event times are epoch seconds, so they are multiplied by 1000 for Date.
		if( this.event != null ) result += String.format( "%s;%s;%n", sdfDebug.format( new Date( event.enterTime * 1000 ) ), sdfDebug.format( new Date( event.exitTime * 1000 ) ) );
		else result += "closed\n";
		return result;
	}

}
