/*
 * Stores beacon settings and finds them by uuid, major and minor. insertReplace writes a full row
 * by column position, and getBeaconByData turns the first matching row into a VCBeacon, or null
 * when nothing matches.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;

import ro.daldalio.virtualcard.data.VCBeacon;

public class BeaconsTable extends DBTemplate {

    public static final String TABLE_NAME ="vc_supplier_cards";

    public BeaconsTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
    }


    public void insertReplace( int id, int supplier_id, String uuid, int major, int minor, int flush, int exit_timeout) {
        // Values bind by position, so their order must match the table's column order, and a row
        // that clashes on a unique key is replaced whole. This method does not call open(), so it
        // uses whatever connection db holds. moveToFirst is what runs the statement.
        Cursor cursor = db.rawQuery("INSERT OR REPLACE into "+TABLE_NAME+" values (?,?,?,?,?,?,?)",
                        new String[]{"" + id, "" + supplier_id, uuid, "" + major, "" + minor, ""+flush, ""+exit_timeout});
        cursor.moveToFirst();
        cursor.close();
    }


    public VCBeacon getBeaconByData(String uuid, int major, int minor) {
        String[] columns = new String[]{"id", "supplier_id", "uuid", "major", "minor", "flush", "exit_timeout"};


        // major and minor are ints and go straight into the SQL text; only uuid is bound as an
        // argument.
        String whereClause = " major="+major+" AND minor="+minor+" AND uuid=? ";
        open();

        Cursor cursor = db.query(TABLE_NAME, columns, whereClause, new String[]{"" + uuid}, null, null, null);
        VCBeacon vcBeacon = null;
        // Only the first matching row is read; with no match the method returns null.
        if (cursor != null && cursor.moveToFirst()) {
            vcBeacon = new VCBeacon(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("supplier_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getInt(cursor.getColumnIndex("major")),
                    cursor.getInt(cursor.getColumnIndex("minor")),
                    cursor.getInt(cursor.getColumnIndex("flush")),
                    cursor.getInt(cursor.getColumnIndex("exit_timeout")));

        }
        cursor.close();

        return vcBeacon;
    }



}
