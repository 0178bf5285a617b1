/*
 * Reads and writes rows of the supplier table, keyed by s_id. The methods returning lists or maps
 * open the connection themselves and close it before returning. getMaxId, fetch,
 * fetchSupplierObject, fetchAll, insertReplace and the insert/update/delete methods use db as the
 * caller opened it. The list-style reads restrict rows to the countries in
 * SerifulStelar.countryId, and all of them except fetchHashMap also require status > 0.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Supplier;

public class SuppliersTable extends DBTemplate {
	
	public static final String TABLE_NAME = "vc_suppliers";
	public static final String COLUMN_S_ID = "s_id";
	public static final String COLUMN_S_NAME = "s_name";
	public static final String COLUMN_S_LOGO_URL = "s_logo_url";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_NR_LOCATII = "nr_locatii";
	public static final String COLUMN_USES_QR_POINTS = "uses_qr_points";
	public static final String COLUMN_LOYALTY_INPUT_TYPE = "loyalty_input_type";
	public static final String COLUMN_FRAME_BACKGORUND = "frame_background";
	public static final String COLUMN_LOYALTY_IMAGE = "loyalty_image";
	public static final String COLUMN_LOYALTY_IMAGE_DEFAULT = "loyalty_image_default";
	public static final String COLUMN_TRANSFORM_CARD_LIMIT = "transform_card_limit";
	public static final String COLUMN_LOYALTY_LIMIT = "loyalty_limit";
	public static final String COLUMN_COUNTRY = "country_id";
	
	public SuppliersTable(Context context) {
		super(context);
		this.setTable(TABLE_NAME);
	}
	
	/**
	 * Orders by s_id descending with limit 1, so the single row read is the highest id; an empty
	 * table leaves the result 0.
	 */
	public int getMaxId(){
		int res = 0;
		String [] columns = { COLUMN_S_ID };
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, COLUMN_S_ID + " DESC", "1");
		
		if (c != null && c.moveToFirst()){
			res = c.getInt(0);
		}
		
		c.close();
		
		return res;
	}
	
	public long insert(int s_id, String s_name, String logo_url, int status, int category_id){
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_S_ID, s_id);
        initialValues.put(COLUMN_S_NAME, s_name);
        initialValues.put(COLUMN_S_LOGO_URL, logo_url);
        initialValues.put(COLUMN_STATUS, status);
        return db.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Same as the shorter overload but also stores nr_locatii.
	 */
	public long insert(int s_id, String s_name, String logo_url, int status, int category_id, int nr_locatii){
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_S_ID, s_id);
        initialValues.put(COLUMN_S_NAME, s_name);
        initialValues.put(COLUMN_S_LOGO_URL, logo_url);
        initialValues.put(COLUMN_STATUS, status);
        initialValues.put(COLUMN_NR_LOCATII, nr_locatii);
        return db.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Leaves category_id untouched; true when at least one row with this s_id was updated.
	 */
	public boolean update(int s_id, String s_name, String logo_url, int status){
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_S_NAME, s_name);
        vals.put(COLUMN_S_LOGO_URL, logo_url);
        vals.put(COLUMN_STATUS, status);

        return db.update(TABLE_NAME,vals,COLUMN_S_ID+"="+s_id,null) > 0;
	}
	/**
	 * Like the four-argument update but also rewrites category_id.
	 */
	public boolean update(int s_id, String s_name, String logo_url, int status, int category_id){
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_S_NAME, s_name);
        vals.put(COLUMN_S_LOGO_URL, logo_url);
        vals.put(COLUMN_STATUS, status);
        vals.put(COLUMN_CATEGORY_ID, category_id);

        return db.update(TABLE_NAME,vals,COLUMN_S_ID+"="+s_id,null) > 0;
	}

	public boolean delete(int s_id){
		return db.delete(TABLE_NAME,COLUMN_S_ID+"="+s_id,null) > 0;
	}

	/**
	 * Inserts or replaces a row in the table <br>
	 * @return returns true is logo changed for insert replace operation or false
	 */
	public boolean insertReplace(int s_id, String s_name, String logo_url, int status, int category_id, int nr_locatii, int uses_qr_points, int loyalty_input_type, String frame_background, String loyalty_image,String loyalty_image_default, int transform_card_limit, int loyalty_limit, int country_id){
		//check if old logo is different.
		Cursor supplier_details = fetch(s_id);
		// Starts true so a supplier not yet stored counts as a logo change. It turns false only
		// when the stored logo equals the new one: stored "a.png" and new "a.png" give false.
		boolean now_change_logo = true;
		
		if (supplier_details != null &&	supplier_details.moveToFirst() ){
			//has the same logo
			String old_p_logo = supplier_details.getString (supplier_details.getColumnIndex(SuppliersTable.COLUMN_S_LOGO_URL));
			if (old_p_logo.compareTo(logo_url)==0) now_change_logo = false;
		}
		supplier_details.close();
		
		// Fourteen positional values must match the table's column order exactly; integers are
		// passed as strings via ""+.
		String sql = "INSERT OR REPLACE into "+ TABLE_NAME +" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		String [] params = {"" + s_id, s_name, logo_url, ""+status, ""+ category_id,  ""+ nr_locatii, ""+ uses_qr_points ,""+ loyalty_input_type, frame_background, loyalty_image, loyalty_image_default, "" + transform_card_limit, "" + loyalty_limit, "" + country_id};
		Cursor c = db.rawQuery(sql, params);
		// Stepping the cursor makes the replace statement execute before the cursor is closed.
		c.moveToFirst();
		c.close();
		return now_change_logo;
	}		
		
	
	

	public Cursor fetchAll(){
  	  	String [] columns = { COLUMN_S_LOGO_URL, COLUMN_S_ID, COLUMN_S_NAME, COLUMN_CATEGORY_ID };
  	  	// countryId is spliced into an IN list, so it must already be valid SQL list text such as
  	  	// "1" or "1,2". Only active suppliers are returned, sorted by name, and the caller closes
  	  	// the cursor.
  	  	String where = COLUMN_STATUS + " > 0 AND " + COLUMN_COUNTRY + " in (" + SerifulStelar.countryId+ ")";
  	  	return db.query(TABLE_NAME, columns, where, null, null, null, COLUMN_S_NAME + " ASC", null);
	}
	
	public ArrayList<Supplier> fetchByCategory(int category_id){
  	 	return fetchByCategory(category_id, false);
	}
	
	/**
	 * The filter is built step by step. With category_id=4 and only_with_locations=true it becomes
	 * "status > 0 and category_id=4 AND nr_locatii >0 AND country_id in (...)".
	 */
	public ArrayList<Supplier> fetchByCategory(int category_id, boolean only_with_locations){
    	  ArrayList<Supplier> items = new ArrayList<Supplier>();
    	  this.open();
    	  if (db == null){
    		  Log.w("SupplierCategoriesTable", "fetchListItems db is null");
    	  } else {
  			String [] columns = { COLUMN_S_LOGO_URL, COLUMN_S_ID, COLUMN_S_NAME, COLUMN_STATUS, COLUMN_CATEGORY_ID, COLUMN_NR_LOCATII, COLUMN_USES_QR_POINTS };
			String where = COLUMN_STATUS + " > 0 and "+COLUMN_CATEGORY_ID+"="+category_id; 
			if(only_with_locations)
				where += " AND " + COLUMN_NR_LOCATII + " >0 ";

			where += " AND " + COLUMN_COUNTRY + " in (" + SerifulStelar.countryId+ ")";
			Cursor c = db.query(TABLE_NAME, columns, where, null, null, null, COLUMN_S_NAME+" ASC", null);
			 		
			if (c != null && c.moveToFirst()){
				do {
					// Uses the six-argument Supplier constructor, filled from the selected
					// columns.
					items.add(new Supplier(c.getInt(c.getColumnIndex(COLUMN_S_ID)),
										c.getString(c.getColumnIndex(COLUMN_S_NAME)),
										c.getString(c.getColumnIndex(COLUMN_S_LOGO_URL)),
										c.getInt(c.getColumnIndex(COLUMN_STATUS)),
										c.getInt(c.getColumnIndex(COLUMN_CATEGORY_ID)),
										c.getInt(c.getColumnIndex(COLUMN_USES_QR_POINTS)) ));
				}while  (c.moveToNext());
			}
			c.close();
    	  }
    	  this.close();
          return items;
	}

	/**
	 * Includes inactive suppliers, keyed by s_id, and fills the longer Supplier constructor with
	 * the loyalty and frame fields.
	 */
	public HashMap<Integer, Supplier> fetchHashMap(){
  	  HashMap<Integer, Supplier> items = new HashMap<Integer,Supplier>();
   	  this.open();
   	  if (db == null){
   		  Log.w("SupplierCategoriesTable", "fetchListItems db is null");
   	  } else {
 			String [] columns = { 
 					COLUMN_S_LOGO_URL, COLUMN_S_ID, COLUMN_S_NAME, COLUMN_STATUS, COLUMN_CATEGORY_ID, COLUMN_NR_LOCATII, 
 					COLUMN_USES_QR_POINTS,
 					COLUMN_LOYALTY_INPUT_TYPE,
 					COLUMN_FRAME_BACKGORUND,
 					COLUMN_LOYALTY_IMAGE,
 					COLUMN_LOYALTY_IMAGE_DEFAULT,
 					COLUMN_TRANSFORM_CARD_LIMIT,
 					COLUMN_LOYALTY_LIMIT
 					};
			// all suppliers, not only active ones
			String where = "";
			where += COLUMN_COUNTRY + " in (" + SerifulStelar.countryId+ ")";
			Cursor c = db.query(TABLE_NAME, columns, where, null, null, null, COLUMN_S_NAME+" ASC", null);
			 		
			if (c != null && c.moveToFirst()){
				do {
					Supplier supp;
					items.put(
							c.getInt(c.getColumnIndex(COLUMN_S_ID)), 
							supp =new Supplier(c.getInt(c.getColumnIndex(COLUMN_S_ID)),
										c.getString(c.getColumnIndex(COLUMN_S_NAME)),
										c.getString(c.getColumnIndex(COLUMN_S_LOGO_URL)),
										c.getInt(c.getColumnIndex(COLUMN_STATUS)),
										c.getInt(c.getColumnIndex(COLUMN_CATEGORY_ID)),
										c.getInt(c.getColumnIndex(COLUMN_USES_QR_POINTS)),
										c.getInt(c.getColumnIndex(COLUMN_LOYALTY_INPUT_TYPE)),
										c.getString(c.getColumnIndex(COLUMN_FRAME_BACKGORUND)),
										c.getString(c.getColumnIndex(COLUMN_LOYALTY_IMAGE)),
										c.getString(c.getColumnIndex(COLUMN_LOYALTY_IMAGE_DEFAULT)),
										c.getInt(c.getColumnIndex(COLUMN_NR_LOCATII)),
										c.getInt(c.getColumnIndex(COLUMN_TRANSFORM_CARD_LIMIT)),
										c.getInt(c.getColumnIndex(COLUMN_LOYALTY_LIMIT))
										
										) 
					);
				}while  (c.moveToNext());
			}
			c.close();
   	  }
   	  this.close();
         return items;
	}
	
	/**
	 * Returns active suppliers with at least one location in the configured countries, sorted by
	 * name.
	 */
	public ArrayList<Supplier> fetchWithLocations(){
		ArrayList<Supplier> items = new ArrayList<Supplier>();
		this.open();
		if (db == null){
			Log.w("SupplierCategoriesTable", "fetchListItems db is null");
		} else {
		   String [] columns = { COLUMN_S_LOGO_URL, COLUMN_S_ID, COLUMN_S_NAME, COLUMN_STATUS, COLUMN_CATEGORY_ID, COLUMN_NR_LOCATII, COLUMN_USES_QR_POINTS };
		   String where = COLUMN_STATUS + " > 0 AND "+COLUMN_NR_LOCATII+" >0";
		   where += " AND " + COLUMN_COUNTRY + " in (" + SerifulStelar.countryId+ ")";
		   Cursor c = db.query(TABLE_NAME, columns, where, null, null, null, COLUMN_S_NAME+" ASC", null);
		   if (c != null && c.moveToFirst()){
			   do {
				   items.add(new Supplier(c.getInt(c.getColumnIndex(COLUMN_S_ID)),
						   c.getString(c.getColumnIndex(COLUMN_S_NAME)),
						   c.getString(c.getColumnIndex(COLUMN_S_LOGO_URL)),
						   c.getInt(c.getColumnIndex(COLUMN_STATUS)),
						   c.getInt(c.getColumnIndex(COLUMN_CATEGORY_ID)),
						   c.getInt(c.getColumnIndex(COLUMN_USES_QR_POINTS)) ));
			   }while  (c.moveToNext());
		   }
		 c.close();
		}
		this.close();
		return items;
	}

	/**
	 * No status or country filter applies here; a missing s_id gives an empty cursor, which the
	 * caller must close.
	 */
	public Cursor fetch(int s_id){
		String sql = "select * from "+ TABLE_NAME +" where "+ COLUMN_S_ID + "=" + s_id;
		return db.rawQuery(sql, null);
	}	
	
	/**
	 * Returns null when no row has this s_id; uses db as already opened by the caller and closes
	 * its own cursor.
	 */
	public Supplier fetchSupplierObject(int s_id){
		String sql = "select * from "+ TABLE_NAME +" where "+ COLUMN_S_ID + "=" + s_id;
		Cursor c = db.rawQuery(sql, null);
		Supplier supp = null;
		
		if (c != null && c.moveToFirst()){
				supp = new Supplier(c.getInt(c.getColumnIndex(COLUMN_S_ID)),
									c.getString(c.getColumnIndex(COLUMN_S_NAME)),
									c.getString(c.getColumnIndex(COLUMN_S_LOGO_URL)),
									c.getInt(c.getColumnIndex(COLUMN_STATUS)),
									c.getInt(c.getColumnIndex(COLUMN_CATEGORY_ID)),
									c.getInt(c.getColumnIndex(COLUMN_USES_QR_POINTS)) );
		}
		c.close();
		return supp;
	}
	
}
