package ro.daldalio.virtualcard.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * <p/>
 * Defines a notification as sent from the suppliers list
 */
public class VCBeaconNotification
{
	/**
	 * Range triggers share their values with VCBeacon's RANGE_ constants.
	 */
	public static final int TRIGGER_IMMEDIATE = 2;
	public static final int TRIGGER_NEAR = 4;
	public static final int TRIGGER_FAR = 8;
	public static final int TRIGGER_ENTER = 14;
	public static final int TRIGGER_EXIT = 16;

	@SerializedName( "notification_data" )
	public String notificationData;

	public int notification_number_limit;

	public int id;

	public int beacon_id;

	public int notification_trigger;

	public int notification_time_limit;

	public long last_notification_time;


	public class NotificationData
	{
		String text;
		String payload;
	}


	// given the enter time, the notification time, the current time and range, should we send the notification ?
	public boolean shouldSend( int beaconRange, VCBeaconEvent event, long currentEpoch ) {
		// A limit of 0 disables the notification. show decrements the limit, so a negative
		// starting value never reaches 0.
		if( this.notification_number_limit == 0 ) return false;
		// The time limit is in seconds, like currentEpoch. With a limit of 600 and a last send at
		// 1000, sending is blocked until 1600.
		if( this.notification_time_limit > 0 && (currentEpoch - last_notification_time) < this.notification_time_limit ) return false;

		// if just entered and the notification trigger is on enter
		if( this.notification_trigger == TRIGGER_ENTER && event.hasJustEntered() ) {
			return true;
		}

		// if just exited send message ONLY if configured for exit
		if( event.hasJustExited() ) {
			if( this.notification_trigger == TRIGGER_EXIT ) {
				return true;
			}
			return false;
		}

		// trigger on the matching range
		if( this.notification_trigger == TRIGGER_FAR && beaconRange == TRIGGER_FAR ) {
			return true;
		}

		if( this.notification_trigger == TRIGGER_NEAR && beaconRange == TRIGGER_NEAR ) {
			return true;
		}

		if( this.notification_trigger == TRIGGER_IMMEDIATE && beaconRange == TRIGGER_IMMEDIATE ) {
			return true;
		}
		return false;
	}


	// currentEpoch is a unix epoch in seconds, not milliseconds
	public void show( long currentEpoch, Context context ) {
		// The received event is recorded and the counters are updated before parsing, so they
		// change even when notificationData is not valid JSON.
		VCBeaconEvent notificationReceived = new VCBeaconEvent( VCBeaconEvent.EVENT_TYPE_NOTIFICATION_RECEIVED, currentEpoch, this.id );
		notificationReceived.flush( context );
		this.last_notification_time = currentEpoch;
		notification_number_limit--;


		try {
			JSONObject o = new JSONObject( this.notificationData );
			// Only the nested "text" object is shown, and nothing is displayed without it. It must
			// hold a "payload" object, or a JSONException ends the method.
			o = o.optJSONObject( "text" );
			if( o != null ) {
				o.getJSONObject( "payload" ).put( "uid", SerifulStelar.userId );
				o.getJSONObject( "payload" ).put( "notifId", this.id );
				o.getJSONObject( "payload" ).put( "fromBeacons", true );
				// we have to send back the payload field as a string in the data
				o.put( "payload", o.getJSONObject( "payload" ).toString() );
				Log.e( "VCBeaconManager", o.toString() );
				Utils.showNotification( context, o );
			}
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}
	}

}
