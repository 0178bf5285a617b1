/*
 * Keeps one last-update time per location sid in vc_locations_last_update, writing the current
 * time on insert and update and reading it back as text. Every method uses the db handle that
 * DBTemplate.open() sets, so open() must run before any call here.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ro.daldalio.virtualcard.utils.AppDelegate;

public class LocationsLastUpdateTable extends DBTemplate{

    private static final String TABLE_NAME = "vc_locations_last_update";

    // columns
    private static final String COLUMN_LAST_UPDATE = "last_update";
    private static final String COLUMN_SID = "sid";

    public LocationsLastUpdateTable(Context context){ 
        super(context);
        super.setTable(TABLE_NAME);
    } 

    public long insert(int sid){

        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_SID, sid);
        // The time is the string AppDelegate.now returns for this pattern, so it is stored and
        // later returned as text, not as a number.
        initialValues.put(COLUMN_LAST_UPDATE, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
        return db.insert(TABLE_NAME, null, initialValues);
    }
    // deletes a particular row
    public boolean delete(int sid){
        return db.delete(TABLE_NAME, COLUMN_SID + "=" + sid, null) > 0;
    }

    // update a particular id 
    public boolean update(int sid){
        ContentValues args = new ContentValues();
        args.put(COLUMN_LAST_UPDATE, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
        // True only when a row with this sid exists and was changed; for an unknown sid nothing is
        // written and the result is false.
        return db.update(TABLE_NAME, args, COLUMN_SID + "=" + sid, null) > 0;
    }        

    // return last update
    public String fetchLocationLastUpdate(int sid){
        String[] columns = new String[] {COLUMN_LAST_UPDATE};
        String selection = COLUMN_SID + "=" + sid;
        
        Cursor mCursor = db.query(TABLE_NAME, columns, selection, 
        null, null, null, null);
        
        // "none" is what callers get when no row has this sid.
        String ret = "none";
        if (mCursor != null && mCursor.moveToFirst()){
            ret = mCursor.getString(0);
        }
        mCursor.close();
        return ret;
    }



}
