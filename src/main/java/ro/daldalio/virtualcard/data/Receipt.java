package ro.daldalio.virtualcard.data;

import java.util.ArrayList;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about an receipt
 * <p/>
 */

public class Receipt
{
	public String data;
	public long timestamp;
	public String details;
	public int id;
	public int remoteid; // the id of the receipt as is was stored on the server
	public int cardid;
	public String lang;
	public int updated;
	public int deleted;
	public ArrayList<ReceiptImage> images;

	/**
	 * Returns an empty string for both null and the literal text "null" in any case, so callers
	 * never get null.
	 */
	public String getDetails() {
		if( this.details == null ) return "";
		if( this.details.equalsIgnoreCase( "null" ) ) return "";
		return this.details;
	}
}
