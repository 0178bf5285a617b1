package ro.daldalio.virtualcard.data;

/**
 * An object used to insert locally ( or display with ListView ) an item that looks like a shopping list item <br/>
 * The type is taken from the given type string:<br/>
 * - null or empty : a list item<br/>
 * - "offer" : an offer<br/>
 * - "header" : a list header<br/>
 * - anything else : a coupon
 * <p/>
 */

public class DummyShoppingListItem
{
	public static final int TYPE_OFFER = 1;
	public static final int TYPE_COUPON = 2;
	public static final int TYPE_LIST_ITEM = 3;
	public static final int TYPE_LIST_HEADER = 4;

	public int type;

	public int id;

	public String iconId;

	public int supplierId;

	public String name;

	private String computedLogoUrl;


	/**
	 * The type is matched case-insensitively, and any other non-empty value, including a typo,
	 * becomes TYPE_COUPON.
	 */
	public DummyShoppingListItem( int _id, int _supplierId, String _name, String _iconId, String typeString ) {
		if( typeString == null || typeString.equalsIgnoreCase( "" ) ) {
			type = TYPE_LIST_ITEM;
		}
		else if( typeString.equalsIgnoreCase( "offer" ) ) {
			type = TYPE_OFFER;

		}
		else if( typeString.equalsIgnoreCase( "header" ) ) {
			type = TYPE_LIST_HEADER;
		}
		else {
			type = TYPE_COUPON;
		}
		id = _id;
		supplierId = _supplierId;
		name = _name;
		iconId = _iconId;
	}


	/**
	 * The URL is cached only once iconId is non-null. Until then this returns null and tries again
	 * on each call.
	 */
	public String getLogoUrl() {
		if( computedLogoUrl == null && iconId != null ) {
			computedLogoUrl = "http://thumbs.example/" + iconId + "/100/100/1/80";
		}
		return computedLogoUrl;
	}


	/**
	 * Call this before getLogoUrl, which returns null when iconId is null.
	 */
	public boolean hasImage() {
		if( iconId == null || iconId.equalsIgnoreCase( "" ) ) return false;
		return true;
	}
}
