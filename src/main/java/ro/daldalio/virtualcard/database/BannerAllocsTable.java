/*
 * Stores where a banner is placed for each render type: position, full-span flag, animation and
 * minimum item count. BannersTable passes each banner's "alloc" array to updateOrInsertAll inside
 * its own sync transaction. That method keeps one row per banner id and type by reusing the
 * existing row id. get copies the row for a banner and render type onto a Banner object.
 * BannersTable's list query also joins this table directly by its column names.
 * deleteAllForBannerId and deleteAll clear rows.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.virtualcard.data.Banner;

public class BannerAllocsTable  extends DBTemplate {

    public static final String TABLE_NAME = "vc_banner_allocs";

    static final String COLUMN_ID = "id";
    static final String COLUMN_BANNER_ID = "banner_id";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_POSITION = "position";
    static final String COLUMN_FULLSPAN = "fullspan";
    static final String COLUMN_ANIMATION = "animation";
    static final String COLUMN_MIN_NUMBER_ITEMS = "min_number_items";

    /**
     * Full span is stored as 1 or -1; readers treat only 1 as true, so any other stored value
     * means not full span.
     */
    static final int FULLSPAN_FALSE = -1;
    static final int FULLSPAN_TRUE = 1;

    public static final String ANIMATION_NONE = "none";
    public static final String ANIMATION_ALPHA = "alpha";
    public static final String ANIMATION_BOUNCE_UP_DOWN = "bounce_up_down";
    public static final String ANIMATION_SHAKE_LEFT_RIGHT = "shake_left_right";

    private Context ctx;

    public BannerAllocsTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
        ctx = context;
    }

    /**
     * Returns false after recording the exception to Crashlytics if any write fails; BannersTable
     * then returns false and its transaction is not marked successful. Entries that are not JSON
     * objects are skipped. Missing fields default to type my_cards_list, position 0, full span
     * true, animation none and minimum items 0.
     */
    boolean updateOrInsertAll(Long banner_id, JSONArray allocs_data) {
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_NAME +
                " (banner_id, type, position, fullspan, animation, min_number_items, id) VALUES (?,?,?,?,?,?,?)");

        try {
            for (int i = 0; i < allocs_data.length(); i++) {
                JSONObject alloc_data = allocs_data.optJSONObject(i);
                if (alloc_data != null) {
                    stmt.clearBindings();
                    stmt.bindLong(1, banner_id);
                    String alloc_type = alloc_data.optString("type", BannersTable.BANNER_TYPE_MY_CARDS_LIST);

                    stmt.bindString(2, alloc_type);

                    int position = alloc_data.optInt("position", 0);
                    stmt.bindLong(3, position);

                    stmt.bindLong(4, alloc_data.optInt("fullspan", FULLSPAN_TRUE));

                    stmt.bindString(5, alloc_data.optString("animation", ANIMATION_NONE));
                    stmt.bindLong(6, alloc_data.optInt("min_number_items", 0));

                    // reuse the existing row id so the insert replaces it
                    Cursor c = db.rawQuery("SELECT " + COLUMN_ID + " " +
                        " FROM " + TABLE_NAME + " " +
                        " WHERE " + COLUMN_BANNER_ID + "=? AND " + COLUMN_TYPE + "=?", new String[]{banner_id + "", alloc_type});

                    // When no row exists for this banner and type, id is bound as NULL so the
                    // table assigns a new one. Repeated syncs of the same pair therefore overwrite
                    // rather than add rows.
                    if (c != null && c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            stmt.bindLong(7, c.getInt(c.getColumnIndex(COLUMN_ID)));
                        } else {
                            stmt.bindNull(7);
                        }
                    } else {
                        stmt.bindNull(7);
                    }
                    // The lookup cursor is closed on every iteration before the insert, so no
                    // cursor stays open across the loop.
                    if(c != null) {
                        c.close();
                    }
                    stmt.executeInsert();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            stmt.close();
        }
        return true;
    }

    void deleteAllForBannerId(Long bannerId) {
        db.delete(TABLE_NAME, COLUMN_BANNER_ID + "=" + bannerId, null);
    }

    public void deleteAll() {
        // An empty where clause deletes every row in the table.
        db.delete(TABLE_NAME, "", null);
    }

    /**
     * Mutates and returns the same Banner it was given. If no row matches the banner id and render
     * type, the banner comes back unchanged, without position or render type set.
     */
    public Banner get(Banner globalBanner, String render_type) {
        Cursor c = db.rawQuery("SELECT * " +
            " FROM " + TABLE_NAME + " " +
            " WHERE " + COLUMN_BANNER_ID + "=? AND " + COLUMN_TYPE + "=?", new String[]{globalBanner.getId() + "", render_type});

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        globalBanner.setPosition(c.getInt(c.getColumnIndex(COLUMN_POSITION)));
                        globalBanner.setFullSpan(c.getInt(c.getColumnIndex(COLUMN_FULLSPAN)) == FULLSPAN_TRUE);
                        globalBanner.setRenderType(render_type);
                        globalBanner.setAnimationType(c.getString(c.getColumnIndex(COLUMN_ANIMATION)));
                        globalBanner.setMinNumberItems(c.getInt(c.getColumnIndex(COLUMN_MIN_NUMBER_ITEMS)));
                    }
                }
            } finally {
                c.close();
            }
        }
        return globalBanner;
    }
}
