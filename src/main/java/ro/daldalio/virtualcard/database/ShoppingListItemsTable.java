/*
 * Stores shopping list items in vc_shopping_list_items, each with a name, a checked flag and the
 * id of its list. addItemsToList turns a JSON array into rows inside one transaction and returns
 * the new items. fetchListItems reads a list back, and fetchListForWs packs the item names into a
 * JSON object. fetchListForWs and addItemsToList call open() themselves; the other methods need it
 * first.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.data.ShoppingListItem;

public class ShoppingListItemsTable extends DBTemplate{
    private static final String TABLE_NAME = "vc_shopping_list_items";
    private static final String ID = "id";
    private static final String SHOPPING_LIST_ID = "shopping_list_id";
    private static final String ITEM_NAME = "item_name";
    private static final String IS_CHECKED = "is_checked";

    public ShoppingListItemsTable(Context context){
        super(context);
        super.setTable(TABLE_NAME);
    }


    /**
     * With a null id the column is left out so the database fills it in; addItemsToList passes
     * null and uses the returned row id as the item's id. is_checked is stored as given, e.g. "1".
     */
    public long insert(String id, String shopping_list_id, String name, String is_checked){

        ContentValues initialValues = new ContentValues();

        if(id != null) {
            initialValues.put(ID, id);
        }

        initialValues.put(SHOPPING_LIST_ID, shopping_list_id);
        initialValues.put(ITEM_NAME, name);
        initialValues.put(IS_CHECKED, is_checked);

        return db.insert(TABLE_NAME, null, initialValues);
    }

    public ArrayList<ShoppingListItem> fetchListItems(String shoppingListId){
        ArrayList<ShoppingListItem> shoppingList = new ArrayList<ShoppingListItem>();
        String selection = SHOPPING_LIST_ID + "=" + shoppingListId;
        // A null column array selects every column, so all four names read below are present; a
        // list with no items yields an empty list.
        Cursor cursor =  db.query(TABLE_NAME, null, selection,
                null, null, null, null);

        if(cursor != null && cursor.moveToFirst()){
            do {
                // is_checked is read as an int, so any value above 0 counts as checked.
                shoppingList.add(new ShoppingListItem(
                        cursor.getString(cursor.getColumnIndex(ID)),
                        cursor.getString(cursor.getColumnIndex(ITEM_NAME)),
                        cursor.getInt(cursor.getColumnIndex(IS_CHECKED)) > 0,
                        cursor.getString(cursor.getColumnIndex(SHOPPING_LIST_ID))
                ));

            } while (cursor.moveToNext());
        }

        cursor.close();
        return shoppingList;
    }

    public JSONObject fetchListForWs(String listId) {
        JSONObject ret = new JSONObject();
        try {
            // For example, items milk and bread in list 7 give
            // {"listId":"7","items":[{"name":"milk"},{"name":"bread"}]}.
            ret.put("listId", listId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        open();
        ArrayList<ShoppingListItem> shoppingList = this.fetchListItems(listId);
        close();

        int len = shoppingList.size();
        for(int i = 0; i < len; i++) {
            try {
                JSONObject obj = new JSONObject();
                // Only the name goes into each entry; the checked flag and the ids are left out.
                obj.put("name", shoppingList.get(i).name);
                // With no items there is no "items" key at all.
                ret.put("items", (ret.has("items") ? ret.getJSONArray("items") : new JSONArray()).put(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
    public ArrayList<ShoppingListItem> addItemsToList(String shoppingListId, JSONArray jsonArray) {
        int len = jsonArray.length();
        ArrayList<ShoppingListItem> shoppingList = new ArrayList<ShoppingListItem>();
        this.open();
        // All inserts share one transaction, committed by the calls after the loop.
        this.beginTransaction();

        for(int i = 0; i < len; i++){
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                long id = insert(
                        null,
                        shoppingListId,
                        obj.getString("item_name"),
                        obj.getString("is_checked")

                );
                // The row id becomes the item's text id; a failed insert returns -1, which becomes
                // "-1".
                String new_id = (int) id + "";
                String name = obj.getString("item_name");
                boolean is_checked = obj.getInt("is_checked") > 0;
                shoppingList.add(new ShoppingListItem(new_id, name, is_checked, shoppingListId));

            } catch (JSONException e) {
                // A malformed element is logged and skipped; the loop goes on and the other rows
                // are still committed.
                e.printStackTrace();
            }
        }

        // Marking success before endTransaction makes it commit; without it endTransaction would
        // roll back every insert.
        this.setTransactionSuccessful();
        this.endTransaction();
        this.close();
        return shoppingList;
    }

    // update a particular id
    public boolean updateIsChecked(String id, String is_checked){
        ContentValues args = new ContentValues();
        args.put(IS_CHECKED, is_checked);
        return db.update(TABLE_NAME, args, ID + "=" + id, null) > 0;
    }

    // deletes a particular row
    public boolean delete(String rowID){
        return db.delete(TABLE_NAME, ID + "=" +rowID, null) > 0;
    }

    // reset is checked of all items in a list
    public boolean resetIsChecked(String shoppingListId){
        ContentValues args = new ContentValues();
        // Unchecks every item of the list in one statement; true when at least one row was
        // changed.
        args.put(IS_CHECKED, "0");
        return db.update(TABLE_NAME, args, SHOPPING_LIST_ID + "=" + shoppingListId, null) > 0;
    }

    // deletes all items by shopping list id
    public boolean deleteListItems(String shoppingListId){
        // True when the list had at least one item to delete.
        return db.delete(TABLE_NAME, SHOPPING_LIST_ID + "=" +shoppingListId, null) > 0;
    }
}
