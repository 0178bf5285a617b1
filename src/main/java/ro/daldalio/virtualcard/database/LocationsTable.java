/*
 * Stores locations per supplier in vc_locations and reads them back either as a raw Cursor or as a
 * list of Location objects. insert and insertReplace write rows, and fetchLocations selects by
 * supplier. fetchLocationsArray wraps that query with its own open(), so its callers need not open
 * first. The other methods need open() beforehand.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ro.daldalio.virtualcard.data.Location;

public class LocationsTable extends DBTemplate{

	private static final String TABLE_NAME = "vc_locations";
	
	// columns
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_SUPPLIER_ID = "supplier_id";
	public static final String COLUMN_SID = "sid";
	
	public LocationsTable(Context context){ 
		super(context);
		super.setTable(TABLE_NAME);
	} 

	/**
	 * supplier_id is left to the schema here; only insertReplace sets it, and fetchLocations
	 * filters on it.
	 */
	public long insert(int id, String name, String address, double latitude, double longitude){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_SID, id);
		initialValues.put(COLUMN_NAME, name);
        initialValues.put(COLUMN_ADDRESS, address);
        initialValues.put(COLUMN_LATITUDE, latitude);
        initialValues.put(COLUMN_LONGITUDE, longitude);
        
		return db.insert(TABLE_NAME, null, initialValues);
	}
	// deletes a particular row
	public boolean delete(int rowID){
		return db.delete(TABLE_NAME, COLUMN_SID + "=" +rowID, null) > 0;
	}

	public void insertReplace(int id, String name, String address, double latitude, double longitude, int supplier_id){
		// Values are matched to columns by position, so this relies on the table's columns being
		// declared in the order sid, name, address, latitude, longitude, supplier_id; a row that
		// collides on a unique constraint is replaced instead of rejected.
		String sql = "INSERT OR REPLACE into vc_locations values (?,?,?,?,?,?)";
		// Every value is bound as text, e.g. latitude 44.5 is sent as "44.5", and its stored type
		// then follows the column's affinity.
		String[] params = new String[]{""+id, name, address, (latitude+""), (longitude+""), supplier_id+""};
		Cursor cursor = db.rawQuery(sql, params);
		// rawQuery only prepares the statement; stepping the cursor is what actually runs the
		// insert.
		cursor.moveToFirst();				
		cursor.close();
	}
	
	public Cursor fetchLocations(int supplier_id){
		String[] columns = new String[] {
				COLUMN_NAME,
				COLUMN_ADDRESS,
				COLUMN_LATITUDE, 
				COLUMN_LONGITUDE,
				COLUMN_SID
		};
		String selection = COLUMN_SUPPLIER_ID + "=" + supplier_id;
		return db.query(TABLE_NAME, columns, selection, 
				null, null, null, null);			
	}	
	
	public ArrayList<Location> fetchLocationsArray(int supplier_id){		
		ArrayList<Location> locationArray = new ArrayList<Location>();

		open();			
		Cursor cursor=fetchLocations(supplier_id);
		
		// A supplier with no locations yields an empty list, not null.
		if(cursor.moveToFirst()){
			do{
				locationArray.add(
						new Location(
								cursor.getInt(cursor.getColumnIndex(COLUMN_SID)),
								cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
								cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)),
								cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)),
								cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE))
								)
						);
			}while(cursor.moveToNext());
		}
		cursor.close();
		// close() does nothing, so the shared database stays open after this call.
		close();

		return locationArray;			
	}	
	
}
