/*
 * Stores beacon statistics as text rows and hands them out in batches for sending. insert adds one
 * row per call. getStats joins every row still in STATUS_NEW into one semicolon-separated text
 * block under a header line and marks that id range STATUS_SENDING. It returns the range in a
 * StatsResults, whose bounds deleteStats can later take to remove those rows. Each method opens
 * and closes the database itself.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class BeaconStatisticsTable extends DBTemplate {

    public static final String TABLE_NAME = "vc_beacon_statistics";

    public static final int STATUS_NEW = 0;
    public static final int STATUS_SENDING = 2;


    public BeaconStatisticsTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);

    }

    public void insert(int user_id, String data) {
        open();
        Cursor cursor = null;
        // The moveToFirst below is what runs the insert, since rawQuery hands back a cursor
        // without stepping it. The status column is not set here, so it takes the table's default.
        cursor = db.rawQuery("INSERT into " + TABLE_NAME + " (user_id,data) values (?,?) ", new String[]{"" + user_id, data});
        cursor.moveToFirst();
        cursor.close();
        close();

    }


    public void deleteStats(int minId, int maxId) {
        open();
        // Both bounds are inclusive and status is not checked, so every row with an id in the
        // range is removed.
        boolean ret = db.delete(TABLE_NAME, " id<= "+maxId+" AND id>="+minId, null) > 0;
        Log.d("deleteStats", "ret:"+ret+" maxId:"+maxId+" minId:"+minId);
        close();

    }

    public StatsResults getStats() {
        StringBuilder str = new StringBuilder();
        str.append("userId");
        str.append(";");
        str.append("eventType");
        str.append(";");
        str.append("entityId");
        str.append(";");
        str.append("enterTime");
        str.append(";");
        str.append("exitTime");
        str.append("\n");

        open();
        Cursor cursor = null;
        // Rows come newest first, so the first row sets max and the last sets min. For new ids 4,
        // 7 and 9 this gives max 9 and min 4; with no new rows both stay 0.
        cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE status="+STATUS_NEW+" ORDER BY id desc ", null);
        Integer max = 0;
        Integer min = 0;
        if ( cursor !=null && cursor.moveToFirst()) {
            do {
                // Each stored data string is appended exactly as stored, with no separator added
                // between rows.
                str.append(cursor.getString(cursor.getColumnIndex("data")));
                if (max == 0) {
                    max = cursor.getInt(cursor.getColumnIndex("id"));
                }
                min = cursor.getInt(cursor.getColumnIndex("id"));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Only rows still new inside min..max change to sending, so a row inserted after the
        // SELECT with a higher id stays new for the next batch.
        cursor = db.rawQuery("UPDATE " + TABLE_NAME + " SET status="+STATUS_SENDING+" "+" WHERE status="+STATUS_NEW+" AND id>="+min+" AND id<="+max, null);
        cursor.moveToFirst();
        cursor.close();

        close();

        return new StatsResults(max, min , str.toString() );

    }

    public class StatsResults {
        public String data;
        public int maxId;
        public int minId;

        public StatsResults(int maxId, int minId, String data) {
            this.maxId = maxId;
            this.minId = minId;
            this.data = data;
        }
    }


}
