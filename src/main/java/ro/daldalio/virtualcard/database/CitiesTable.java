/*
 * Stores cities per country and reports how far each country's city data has been synced. insert
 * and insertReplace write rows, delete removes one by sid, and fetchSyncInfo gives the latest
 * last_update value for each country. fetchByCountry returns a name-sorted cursor.
 * fetchByCountryArray is the only method here that opens and closes the database around its own
 * read.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.data.City;

public class CitiesTable extends DBTemplate {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "sid";
    public static final String COLUMN_COUNTRY_ID ="country_id";
    public static final String COLUMN_COUNTY_ID ="county_id";
    public static final String COLUMN_LAST_UPDATE ="last_update";

    private static final String TABLE_NAME = "vc_cities";

    public CitiesTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
    }

    public long insert(int sid, String name, int county_id, int country_id, String last_update){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, sid);
        values.put(COLUMN_NAME, name);
        // A county_id of -1 leaves the column out, so the row takes the column default and gets no
        // county value.
        if(county_id !=-1) {
            values.put(COLUMN_COUNTY_ID, county_id);
        }
        values.put(COLUMN_COUNTRY_ID, country_id);
        values.put(COLUMN_LAST_UPDATE, last_update);
        // The result is the new row id, or -1 when the insert fails.
        long id = db.insert(TABLE_NAME, null, values);


        return id;
    }
    public boolean delete(int sid) {
        return db.delete(TABLE_NAME, COLUMN_ID + "=" + sid, null) > 0;
    }

    public void insertReplace( int id,String name, int county_id, int country_id, String last_update) {
        // Unlike insert, this has no -1 check, so a county_id of -1 is stored as -1. A row
        // clashing on a unique key is replaced, and moveToFirst runs the statement.
        Cursor cursor = db.rawQuery("INSERT OR REPLACE into "+TABLE_NAME+"("+COLUMN_ID+","+COLUMN_NAME+","+COLUMN_COUNTY_ID+","+COLUMN_COUNTRY_ID+","+COLUMN_LAST_UPDATE+") values (?,?,?,?,?)", new String[]{"" + id, name,""+county_id,""+country_id,last_update});
        cursor.moveToFirst();
        cursor.close();
    }
    public JSONObject fetchSyncInfo() {
        // One row per country with its largest last_update. max works on the stored values, so for
        // text dates the result is only the newest when they sort as text.
        Cursor cursor =  db.rawQuery("SELECT max("+ COLUMN_LAST_UPDATE +") as maxD, "+COLUMN_COUNTRY_ID+" FROM " + TABLE_NAME + " GROUP BY "+COLUMN_COUNTRY_ID+" ", null);
        JSONObject obj = new JSONObject();
        if(cursor!=null && cursor.moveToFirst()) {
            if(cursor.getCount()>0) {
                do {
                    try {
                        // The key is the country id as text, giving for example {"40": maxD} for
                        // country 40. A JSONException is printed and that country skipped. An
                        // empty table gives an empty object.
                        obj.put("" + cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTRY_ID)), cursor.getString(cursor.getColumnIndex("maxD")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }
        if(cursor!=null) {
            cursor.close();
        }
        return obj;
    }
    public Cursor fetchByCountry(int country_id) {
        String[] columns = new String[] { COLUMN_NAME,  COLUMN_ID, COLUMN_COUNTY_ID, COLUMN_COUNTRY_ID, COLUMN_LAST_UPDATE};
        // Sorted by name. The caller must close the cursor, and db must already be open.
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_COUNTRY_ID + "=" + country_id, null, null, null, COLUMN_NAME);
        return cursor;
    }


    public ArrayList<City> fetchByCountryArray(int country_id) {
        ArrayList<City> list = new ArrayList<City>();
        open();
        // Uses fetchByCountry, so the open() above must come first.
        Cursor cursor = fetchByCountry(country_id);
        if(cursor.moveToFirst()) {
            do {
                // A row inserted with county_id -1 has no stored county, so the value read here
                // for it comes from a null column.
                list.add(new City(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTY_ID)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTRY_ID)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE))
                ));
            }while (cursor.moveToNext());
        }
        cursor.close();
        // Closes after the cursor is done, so the City list stays usable once the database is
        // shut.
        close();
        return list;
    }

}
