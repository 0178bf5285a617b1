package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Base for the table classes. Each subclass sets its table name in its constructor and works on
 * the database handed out by the application's shared helper.
 */
public class DBTemplate{

	public String table;

	protected DBHelper dbHelper;

	protected SQLiteDatabase db;
	
	/**
	 * Indicates that a db error occurred while trying to open
	 */
	private boolean errorOcurred = false;
	protected Context context;
	
	/**
	 * Set to true by every constructor.
	 */
	private static boolean isLocked;
	public void execSQL(String sql){
		db.execSQL(sql);
	}
	
	public DBTemplate(Context context){  
		isLocked = true;
		this.context = context;
	} 

	// Opens database for reading and writing; falls back to read-only if writing is not possible
	public DBTemplate open() throws SQLException {
		DBHelper app_dbHelper = 
			((SerifulStelar)context.getApplicationContext()).getDbHelper();
		
		this.dbHelper = app_dbHelper;
		try{
			this.errorOcurred = false;
			// If the writable open throws, the read-only fallback below is tried and the instance
			// is marked not accessible.
			if ((this.db = dbHelper.getWritableDatabase()) != null)
			return this;
			} catch (SQLiteException e) {
				try{
					this.errorOcurred = true;
					this.db = dbHelper.getReadableDatabase();								
				} catch (Exception ex){
				}
			} finally{
				// Runs on both paths, whenever a database ended up assigned.
				if (this.db != null) this.db.setLockingEnabled(true);				
			}
		return this;
	}

	/**
	 * False after open() had to fall back to read-only.
	 */
	public boolean isAccesible(){
		return !this.errorOcurred;
	}

	public static boolean isLocked(){
		return isLocked;
	}
	
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public SQLiteDatabase getDB(){
		return db;
	}
	
	// no-op; the database belongs to the application's shared helper
	public void close(){
	}

	public void beginTransaction(){
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		// Guarded so that calling this outside a transaction does nothing instead of throwing.
		if (db.inTransaction()) db.setTransactionSuccessful();
	}
	public void endTransaction(){
		if (db.inTransaction()) db.endTransaction();
	}
	
	// Returns the number of rows in the current table
	public int getTableRowCount(){
		int count = 0;
		// count(_id) skips rows whose _id is NULL; an empty table yields 0.
		String query = "SELECT count(_id) FROM " + table + ";";
		Cursor cursor = db.rawQuery(query,null);
		if (cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		
		cursor.close();
		return count;
	}


	//  deletes all rows from a table 
	public void flush_table(){
		// A null where clause deletes every row; the table name must already be set.
		if (table.length() > 1)
			db.delete(table, null, null);
	}



}
