package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about a feedback<br/>
 * <p/>
 */

public class Feedback
{
	@SerializedName( "id" )
	public int id;

	@SerializedName( "message" )
	public String message;

	@SerializedName( "subject" )
	public String subject;

	@SerializedName( "reply_content" )
	public String reply_content;

	@SerializedName( "post_date" )
	public Date post_date;

	@SerializedName( "reply_date" )
	public Date reply_date;

	@SerializedName( "supplier_name" )
	public String supplier_name;

	@SerializedName( "supplier_id" )
	public int supplier_id;

	@SerializedName( "deleted" )
	public boolean deleted;

	@SerializedName( "user_status" )
	public int user_status;


	public Feedback( int _id, String _message, String _supplier_name, String _postDate, String _replyDate, String _subject, String _reply, int _supplier_id, int _user_status ) {
		super();

		id = _id;
		message = _message;
		subject = _subject;
		reply_content = _reply;
		// The pattern needs a fractional second after a dot, so a timestamp without it fails to
		// parse.
		SimpleDateFormat dbFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.S", Locale.getDefault() );
		// If a string fails to parse, or the reply date is missing, that date falls back to the
		// current time.
		Calendar calendar = Calendar.getInstance();
		try {
			post_date = dbFormat.parse( _postDate );
		}
		catch( ParseException e ) {
			post_date = calendar.getTime();
		}
		try {
			reply_date = _replyDate == null ? calendar.getTime() : dbFormat.parse( _replyDate );
		}
		catch( ParseException e ) {
			reply_date = calendar.getTime();
		}
		supplier_name = _supplier_name;
		supplier_id = _supplier_id;
		// Objects built here always start undeleted.
		deleted = false;
		user_status = _user_status;

	}


	public String toString() {
		return id + " " + message + " " + supplier_name;
	}

}
