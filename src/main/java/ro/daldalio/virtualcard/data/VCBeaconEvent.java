/*
 * Tracks one interaction of a given event type as enter and exit times in epoch seconds, and
 * writes it as a semicolon-separated statistics row. Callers create it at entry, move exitTime
 * forward while the entity is still seen, and call testAndSetExit to close it once the gap exceeds
 * exitTimeout. flush then stores the row through BeaconStatisticsTable once, guarded by the
 * flushed flag.
 */
package ro.daldalio.virtualcard.data;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.BeaconStatisticsTable;

/**
 * <p/>
 * Beacon event representing the interaction with the beacon
 */
public class VCBeaconEvent
{
	public static final int EVENT_TYPE_BEACON = 1;
	public static final int EVENT_TYPE_NOTIFICATION_RECEIVED = 2;
	public static final int EVENT_TYPE_NOTIFICATION_OPENED = 3;
	public static final int EVENT_TYPE_SUPPLIER = 4;
	public static final int EVENT_TYPE_GEOFENCE = 6;


	private int eventType;

	public long enterTime;
	public long exitTime;
	public int entityId;

	public int exitTimeout;

	boolean closed = false;
	boolean flushed = false;

	public static final String statisticsHeader = "userId;eventType;entityId;enterTime;exitTime" + "\n";
	/**
	 * Times are kept in seconds and multiplied by 1000 before formatting with this pattern.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );


	public VCBeaconEvent( int eventType, long enterTime, int entityId ) {
		this.entityId = entityId;
		this.eventType = eventType;
		this.enterTime = enterTime;
		this.exitTime = enterTime;
	}


	public void setExitTime( long now ) {
		this.exitTime = now;
	}


	// convenient method for avoiding someone sending notifications when it just discovered the beacon
	public boolean hasJustEntered() {
		// True while no later sighting has moved exitTime, e.g. enter 100 and exit 100; an
		// enterTime of 0 never counts.
		return this.enterTime != 0 && this.enterTime == exitTime;
	}


	public void testAndSetExit( long now ) {
		if( closed ) return;
		// With exitTimeout 30 and a last sighting at 100, the event closes at now 131 but not at
		// 130; once closed it stays closed.
		if( now - exitTime > exitTimeout ) {
			closed = true;
			flushed = false;
		}

	}


	// closed, so it has just exited
	public boolean hasJustExited() {
		if( closed ) {
			return true;
		}
		return false;

	}


	public void flush( Context context ) {
		if( flushed ) return;

		//mark this event as flushed ( or in the process of flushing )
		flushed = true;

		BeaconStatisticsTable table = new BeaconStatisticsTable( context );
		table.insert( SerifulStelar.userId, getFlushableString() );
	}


	public String getFlushableString() {
		return String.format( "%d;%d;%d;%s;%s%n", SerifulStelar.userId, eventType, entityId, sdf.format( new Date( this.enterTime * 1000 ) ), sdf.format( new Date( this.exitTime * 1000 ) ) );
	}

}
