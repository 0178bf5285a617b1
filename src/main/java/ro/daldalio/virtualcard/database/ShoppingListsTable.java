/*
 * Stores and looks up shopping lists per user, where a list may be tied to a card, a supplier or
 * neither. The fetch methods and insert/delete run on the inherited db handle and return cursors
 * the caller must close. getList opens the connection itself, picks one of the fetch methods, and
 * creates a row when no list exists. So for a given user and card or supplier it returns an id,
 * then closes the connection.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ShoppingListsTable extends DBTemplate {
	private static final String TABLE_NAME = "vc_shopping_lists";
	public static final String SUPPLIER_ID = "supplier_id";
	public static final String CARD_ID = "card_id";
	public static final String USER_ID = "user_id";
	public static final String SHOPPING_LIST_NAME = "shopping_list_name";
	public static final String ID = "id";
	public static final String CREATION_DATE = "creation_date";
	
	public ShoppingListsTable(Context context) {
		super(context);
		super.setTable(TABLE_NAME);
	}

	/**
	 * id and creation_date are written only when non-null, so a null leaves those columns to the
	 * table's own defaults. The result is the row id from SQLiteDatabase.insert, or -1 when the
	 * insert fails.
	 */
	public long insert(String id, String user_id,String supplierId, String cardId, String name, String creation_date){
      
        ContentValues initialValues = new ContentValues();
        if (id != null) initialValues.put(ID, id);
        initialValues.put(USER_ID, user_id);
        initialValues.put(SUPPLIER_ID, supplierId);
        initialValues.put(CARD_ID, cardId);
        initialValues.put(SHOPPING_LIST_NAME, name);
        if (creation_date != null) initialValues.put(CREATION_DATE, creation_date);
        
        return db.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Matching on both id and user_id means a row owned by another user is never removed; true
	 * only when at least one row was deleted.
	 */
	public boolean delete(int id, int user_id){
		return db.delete(TABLE_NAME,ID+"="+id+ " and " + USER_ID +" = "+user_id ,null) > 0;
	}
	
	/**
	 * The generic list is the one with neither a card nor a supplier attached.
	 */
	public Cursor fetchGenericList(int user_id){
	
        return db.query(TABLE_NAME, null,
        		USER_ID +"="+user_id+ " AND "+ 
        				CARD_ID + " is null AND "+
        				SUPPLIER_ID + " is null " 
        		,null,null,null,null);
	}
	
	public Cursor fetchCardList(int user_id, String cardId){
		
        return db.query(TABLE_NAME, null,
        		USER_ID+"="+user_id + " AND "+
                        CARD_ID+" = " + cardId, null, null, null, null); 
	}
	
	public Cursor fetchSupplierList(int user_id, String supplierid){
		
        return db.query(TABLE_NAME, null, 
        				USER_ID+"="+user_id+ " AND "+
        				SUPPLIER_ID + " = " + supplierid
        				, null, null, null, null);
	}

	
	/**
	 * A non-null supplier_id takes precedence over card_id, and card_id is used only when
	 * positive. For example, card_id=5 with supplier_id=null queries the card list "5", while
	 * card_id=0 falls through to the generic list.
	 */
	public String getList(int user_id,Integer card_id, Integer supplier_id){
		open();
		
		Cursor list = null;
		if (supplier_id!=null) 
			list = fetchSupplierList(user_id,supplier_id+"");
		else if (card_id!=null && card_id > 0) 
			list = fetchCardList(user_id,card_id+"");
		else 
			list = fetchGenericList(user_id);		
		String id=null;
		if(list != null && list.moveToFirst()){
			// Only the first matching row is used; further rows for the same key are ignored.
			id = list.getString(list.getColumnIndex(ID));
		}
		if (list != null) list.close();
		// The new row repeats the same supplier/card combination used for the lookup, so the next
		// call for these arguments finds it instead of inserting again.
		if (id == null || id.equals("")){
			//is not created? create list -> select id
			long new_id = insert(null,user_id+"",
					null != supplier_id ? supplier_id+"" : null,
					null != card_id && card_id > 0 ? card_id+"" : null,
					"shopping list",null);
			// A failed insert returns -1, which leaves id null for the caller.
			if (new_id > 0)  id = new_id + "";
		}
		
		// Closing comes after the possible insert, so both lookup and insert run on the connection
		// opened at the start.
		close();
		return  id;
	}
}
