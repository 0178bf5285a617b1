package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about a filter object ( used to compose the offers list)
 * <p/>
 */

public class FilterObject
{
	// the key identifier of this object
	@SerializedName( "key" )
	public int key;

	// the displayable name of this object
	@SerializedName( "name" )
	public String name;

	// the number of elements this filter is actually filtering
	@SerializedName( "value" )
	public String count;

	// whether this filter is currently selected
	public boolean selected;


	public String toString() {
		// For example, name "Food" with count "12" gives "Food (12)". A count of "0", an empty
		// count or a null count gives just "Food".
		if( this.count != null && !this.count.equalsIgnoreCase( "0" ) && !this.count.equalsIgnoreCase( "" ) )
			return this.name + " (" + this.count + ")";
		else return this.name;
	}


	public FilterObject( int _key, String _name, String _count ) {
		key = _key;
		name = _name;
		count = _count;
	}


}
