/*
 * Keeps one form-data string per card id. insertReplace writes it, fetchFormData reads it back,
 * giving null when no row exists, and delete removes it. None of these methods calls open(), so db
 * must already be open when they run.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;

public class CardFormTable extends DBTemplate {

    public static final String TABLE_NAME = "vc_card_form";
    public static final String COLUMN_ID ="c_id";
    public static final String COLUMN_FORMDATA ="formdata";


    public CardFormTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
    }


    public void insertReplace( int id, String formdata) {
        // Bound by position as id then formdata; an existing row with the same key is replaced,
        // and moveToFirst runs the statement.
        Cursor cursor = db.rawQuery("INSERT OR REPLACE into "+TABLE_NAME+" values (?,?)",
                        new String[]{"" + id, formdata });
        cursor.moveToFirst();
        cursor.close();
    }


    public boolean delete(int id) {
        // True only when at least one row was deleted.
        return db.delete(TABLE_NAME, COLUMN_ID + "=" + id, null) > 0;
    }


    public String fetchFormData(int id) {
        String fdata = null;
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_ID + "=" + id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            fdata = cursor.getString(cursor.getColumnIndex(COLUMN_FORMDATA));
        }
        cursor.close();
        return fdata;
    }



}
