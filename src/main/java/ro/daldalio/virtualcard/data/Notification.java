/*
 * Holds one notification, filled by Gson through the @SerializedName keys or by the constructor,
 * which parses the date text. formatDateForList and formatCmdType turn the stored date and
 * cmd_type into display text, the latter through Android string resources, so both need date and
 * cmd_type set first.
 */
package ro.daldalio.virtualcard.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ro.daldalio.virtualcard.R;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about a notification<br/>
 * <p/>
 */

public class Notification
{
	@SerializedName( "id" )
	public int id;

	@SerializedName( "message" )
	public String message;

	@SerializedName( "message_extra" )
	public String message_extra;

	@SerializedName( "cmd" )
	public String cmd;

	@SerializedName( "type" )
	public int type;

	@SerializedName( "cmd_type" )
	public String cmd_type;

	@SerializedName( "supplier_name" )
	public String supplier_name;

	@SerializedName( "supplier_id" )
	public int supplier_id;

	@SerializedName( "date" )
	public Date date;

	@SerializedName( "deleted" )
	public boolean deleted;

	@SerializedName( "user_status" )
	public int user_status;


	public Notification( int _id, String _message, String _supplier_name, int _user_status, String _cmd_type, String _date, String _cmd, int _supplier_id, String _message_extra, int _type ) {
		super();

		id = _id;
		message = _message;
		cmd = _cmd;
		message_extra = _message_extra;
		// The pattern has no fraction of seconds; text that does not match it, for example with a
		// missing time part, makes the date the current time.
		SimpleDateFormat dbFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
		try {
			date = dbFormat.parse( _date );
		}
		catch( ParseException e ) {
			date = Calendar.getInstance().getTime();
		}
		user_status = _user_status;
		type = _type;

		supplier_name = _supplier_name;
		supplier_id = _supplier_id;
		cmd_type = _cmd_type;
		deleted = false;

	}


	public String toString() {
		return id + " " + message + " " + supplier_name;
	}


	// all notifications from today will be shown using only hours/minutes format
	public String formatDateForList() {
		// Older dates use unpadded day/month, so the fifth of March shows as 5/3 followed by the
		// year.
		SimpleDateFormat sdf = new SimpleDateFormat( "d/M/yyyy", Locale.getDefault() );
		// Hours and minutes are unpadded and 12-hour, so 14:05 shows as 2:5 PM in an English
		// locale.
		SimpleDateFormat sdfToday = new SimpleDateFormat( "h:m a", Locale.getDefault() );

		Calendar today = Calendar.getInstance();
		// Moves the calendar to midnight at the start of the current day in the default time zone;
		// a notification dated exactly at midnight is not after it and gets the full date format.
		today.set( Calendar.HOUR_OF_DAY, 0 );
		today.set( Calendar.MINUTE, 0 );
		today.set( Calendar.SECOND, 0 );
		today.set( Calendar.MILLISECOND, 0 );

		// the start of today is before this notification's date
		if( today.getTime().before( this.date ) ) {
			return sdfToday.format( this.date );
		}
		else {
			return sdf.format( this.date );
		}
	}


	public String formatCmdType( Context context ) {
		// cmd_type must not be null, since switching on a null String throws a
		// NullPointerException.
		switch( cmd_type ) {
			case "coupon" :
				return context.getString( R.string.cupon );
			case "feedback" :
				return context.getString( R.string.feedback );
			case "offer" :
				return context.getString( R.string.oferta );
			case "add_card" :
				return context.getString( R.string.card );
			// Shares the same label as "offer".
			case "supplier_offers" :
				return context.getString( R.string.oferta );
			case "general" :
				// Only type 2 maps to R.string.oferte_in_zona; every other type of a general
				// command gets R.string.mesaj_general.
				if( this.type == 2 ) return context.getString( R.string.oferte_in_zona );
				else return context.getString( R.string.mesaj_general );
			default :
				// Unknown commands are shown as their raw cmd_type text.
				return cmd_type;
		}
	}

}
