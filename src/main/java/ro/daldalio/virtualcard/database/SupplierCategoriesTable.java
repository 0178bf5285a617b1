/*
 * Maintains supplier categories and builds lists of them for display. The fetchers that return
 * collections open the connection and close it before returning. insert, insertReplace, delete and
 * fetchCategories use db as the caller left it. The two count variants join categories with
 * suppliers, and with supplier cards in one case, and append the count to each category name.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.SupplierCategory;

public class SupplierCategoriesTable extends DBTemplate{
	private static final String TABLE_NAME = "vc_supplier_categories";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_NAME = "name";

	
	public SupplierCategoriesTable(Context context) {
		super(context);
		super.setTable(TABLE_NAME);
	}

	public long insert(int id, String name){
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_ID, id);
        initialValues.put(COLUMN_NAME, name);
        
        return db.insert(TABLE_NAME, null, initialValues);
	}
	/**
	 * The three positional values must follow the table's column order: id, name, then a value
	 * taken from SerifulStelar.lang. A row with a conflicting key is replaced rather than
	 * rejected. moveToFirst steps the cursor so the statement actually executes before the cursor
	 * is closed.
	 */
	public void insertReplace(int id, String name){
		String sql = "INSERT OR REPLACE into "+ TABLE_NAME +" values (?,?,?)";
		String [] params = {"" + id, name, SerifulStelar.lang };
		Cursor c = db.rawQuery(sql, params);
		c.moveToFirst();
		c.close();
	}
	
	public boolean delete(int id){
		// True only when a row with that id was removed.
		return db.delete(TABLE_NAME,COLUMN_ID+"="+id,null) > 0;
	}

	
	/**
	 * Returns a cursor over all columns ordered by name; the caller must close it.
	 */
	public Cursor fetchCategories(){
          Cursor mC = db.query(TABLE_NAME, null, null, null, null, null, " name ASC ");
  
          return mC;
	}
	
	
	/**
	 * Yields an empty list when db is still null after open or when the table has no rows.
	 */
	public ArrayList<SupplierCategory> fetchListItems(){
    	  ArrayList<SupplierCategory> items = new ArrayList<SupplierCategory>();
    	  this.open();
    	  if (db == null){
    		  Log.w("SupplierCategoriesTable", "fetchListItems db is null");
    	  } else {
    		  Cursor c = db.query(TABLE_NAME, null, null, null, null, null, " name ASC ");
    		  if (c != null && c.moveToFirst()){
    			  do {
    				  items.add(new SupplierCategory( c.getInt(c.getColumnIndex(COLUMN_ID)),
    						  c.getString(c.getColumnIndex(COLUMN_NAME))));
    			  }while  (c.moveToNext());
    		  }
    		  c.close();
    	  }
    	  this.close();
          return items;
	}

	/**
	 * Built from fetchListItems, so it opens and closes the connection through that call. A later
	 * entry with the same id would overwrite an earlier one in the map.
	 */
	public HashMap<Integer, SupplierCategory> fetchCategoriesHashMap(){
   	  HashMap<Integer, SupplierCategory> items = new HashMap<Integer,SupplierCategory>();
   
          ArrayList<SupplierCategory> list = fetchListItems();
          for (SupplierCategory supplierCategory : list) {
			items.put(supplierCategory.id, supplierCategory);
		} 
	Log.d("fetchCategoriesHashMap", "cnt:"+items.size());         
         
        return items;
	}
	
	public ArrayList<SupplierCategory> fetchListItemsWithCardsCount(){
	    	  ArrayList<SupplierCategory> items = new ArrayList<SupplierCategory>();
	    	  this.open();
	    	  if (db == null){
	    		  Log.w("SupplierCategoriesTable", "fetchListItems db is null");
	    	  } else {
	    		  // Inner joins drop categories with no active supplier (status>0) holding an
	    		  // active card. count(*) counts joined supplier-card rows per category. For
	    		  // example, two active suppliers with 1 and 2 active cards give "Name (3)".
	    		  String sql  = "select cat.*, count(*) as cards_count  from vc_supplier_categories cat " +
	    				  		"inner join vc_suppliers s on (cat.id=s.category_id and s.status>0 ) "+
	    				  		"inner join vc_supplier_cards sc on (s.s_id=sc.s_id and sc.status>0 ) " + 
	    				  		" group by cat.id order by name ASC ";
	    		  Cursor c = db.rawQuery(sql, null);
	    		  			
	    		  if (c != null && c.moveToFirst()){
	    			  do {
	    				  items.add(new SupplierCategory( c.getInt(c.getColumnIndex(COLUMN_ID)),
	    						  c.getString(c.getColumnIndex(COLUMN_NAME))
	    						  + " ("+ c.getInt(c.getColumnIndex("cards_count")) + ")")
	    						  );
	    			  }while  (c.moveToNext());
	    		  }
	    		  c.close();
	    	  }
	    	  this.close();
	          return items;
		}

	public ArrayList<SupplierCategory> fetchListItemsWithSupplierLocationsCount(){
		    	  ArrayList<SupplierCategory> items = new ArrayList<SupplierCategory>();
		    	  this.open();
		    	  if (db == null){
		    		  Log.w("SupplierCategoriesTable", "fetchListItems db is null");
		    	  } else {
		    		  // Here cards_count counts active suppliers that have nr_locatii>0 in each
		    		  // category, despite the alias. Categories without such a supplier are absent
		    		  // from the result.
		    		  String sql  = "select cat.*, count(*) as cards_count  from vc_supplier_categories cat " +
		    				  		"inner join vc_suppliers s on (cat.id=s.category_id and s.status>0 )"+
		    				  		"where s.status>0 and s.nr_locatii>0 " +
		    				  		" group by cat.id order by name ASC ";
		    		  Cursor c = db.rawQuery(sql, null);
		    		  			
		    		  if (c != null && c.moveToFirst()){
		    			  do {
		    				  items.add(new SupplierCategory( c.getInt(c.getColumnIndex(COLUMN_ID)),
		    						  c.getString(c.getColumnIndex(COLUMN_NAME))
		    						  + " ("+ c.getInt(c.getColumnIndex("cards_count")) + ")")
		    						  );
		    			  }while  (c.moveToNext());
		    		  }
		    		  c.close();
		    	  }
		    	  this.close();
		          return items;
			}

}
