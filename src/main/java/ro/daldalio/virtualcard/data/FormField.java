/*
 * Describes one field of a dynamically shown supplier form, built from a JSON object whose keys
 * are "f" (hash), "t" (type word), "n" (name) and "required". Both createFromJson overloads read
 * those keys and pass them to the constructor, which maps the type word to a TYPE_ code. On a
 * JSONException they print the trace and return null, so callers must check the result for null.
 */
package ro.daldalio.virtualcard.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing our form field used to display dynamically suppliers forms <br/>
 * <p/>
 */

public class FormField
{
	private String hash;

	private int type;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_EMAIL = 3;
	public static final int TYPE_PHONE = 4;
	public static final int TYPE_NUMBER = 5;

	private String name;
	private String required;


	/**
	 * True only when required holds "1", in any case; required must be non-null here.
	 */
	public boolean isrequired() {
		return this.required.equalsIgnoreCase( "1" );
	}


	public FormField( String h, String t, String n, String r ) {
		hash = h;
		// An unmatched type word such as "select" leaves type at its default 0, which matches no
		// TYPE_ constant.
		if( t.equalsIgnoreCase( "text" ) ) type = TYPE_TEXT;
		else if( t.equalsIgnoreCase( "date" ) ) type = TYPE_DATE;
		else if( t.equalsIgnoreCase( "phone" ) ) type = TYPE_PHONE;
		else if( t.equalsIgnoreCase( "email" ) ) type = TYPE_EMAIL;
		else if( t.equalsIgnoreCase( "num" ) ) type = TYPE_NUMBER;

		name = n;
		required = r;
	}


	public static FormField createFromJson( String jsonString ) {
		try {
			JSONObject o = new JSONObject( jsonString );
			String _hash = o.getString( "f" );
			String _type = o.getString( "t" );
			String _name = o.getString( "n" );
			// Unlike the JSONObject overload, a missing "required" key throws here, so this
			// overload returns null instead of defaulting.
			String _required = o.getString( "required" );
			return new FormField( _hash, _type, _name, _required );
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}
		return null;
	}


	public static FormField createFromJson( JSONObject formObject ) {
		try {
			String _hash = formObject.getString( "f" );
			String _type = formObject.getString( "t" );
			String _name = formObject.getString( "n" );

			// required may be missing, so we provide a default
			String _required = formObject.has( "required" ) ? formObject.getString( "required" ) : "1";
			return new FormField( _hash, _type, _name, _required );
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}
		return null;
	}


	public String getHash() {
		return hash;
	}


	public int getType() {
		return type;
	}


	public String getName() {
		return name;
	}

}
