package ro.daldalio.virtualcard.data;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about an shopping list item entry
 * <p/>
 */

public class ShoppingListItem
{
	public String id;

	public String name;

	/**
	 * This is a Boolean object, so it can be null. Unboxing a null value throws.
	 */
	public Boolean isChecked;

	public String shoppingListId;


	public ShoppingListItem( String _id, String _name, Boolean _isChecked, String _shopppingListId ) {
		super();

		id = _id;
		name = _name;
		shoppingListId = _shopppingListId;
		isChecked = _isChecked;

	}
}
