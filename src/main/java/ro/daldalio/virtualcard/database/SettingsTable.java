/*
 * Holds key-value settings in vc_settings: insert adds a pair, update rewrites the value of a key,
 * fetchRowByKey reads it, and every method needs DBTemplate.open() first.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SettingsTable extends DBTemplate{

	private static final String TABLE_NAME = "vc_settings";
	
	// columns
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";
	private static final String COLUMN_ID = "id";

	public SettingsTable(Context context){ 
		super(context);
		super.setTable(TABLE_NAME);
	} 

	public long insert(String key, String value){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_KEY, key);
		initialValues.put(COLUMN_VALUE, value);
	
		// Whether a repeated key is rejected depends on the schema; SQLiteDatabase.insert returns
		// -1 when a row is rejected.
		return db.insert(TABLE_NAME, null, initialValues);
	}

	// update the value of a key
	public boolean update(String key, String value){
		ContentValues args = new ContentValues();
		args.put(COLUMN_VALUE, value);
		// True only when at least one row with that key was changed.
		return db.update(TABLE_NAME, args, COLUMN_KEY + "=" + key, null) > 0;
	}	
	
	// deletes a particular row
	public boolean delete(int rowID){
		return db.delete(TABLE_NAME, COLUMN_ID + "=" +rowID, null) > 0;
	}

	public String fetchRowByKey(String key){
		String[] columns = new String[] {COLUMN_VALUE};
		// The key is bound as an argument, and only the first matching row's value is read.
		String selection = COLUMN_KEY + "=?";
		
		Cursor mCursor = db.query(TABLE_NAME, columns, selection, 
		new String[]{String.valueOf(key)}, null, null, null);
		
		// "none" stands for a missing key, so a stored value of "none" looks the same to callers.
		String ret = "none";
		if (mCursor != null && mCursor.moveToFirst()){
			ret = mCursor.getString(0);						
		}				
		mCursor.close();	
		return ret;
	}

	
}
