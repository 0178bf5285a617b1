/*
 * Keeps the server's banner list in SQLite and decides which banners to show. updateOrInsertAll
 * applies a sync array in one transaction. Inactive banners are deleted with their placements,
 * others are upserted while keeping their local last close time, and each banner's "alloc" array
 * goes to BannerAllocsTable. getBannersByType joins banners with their placement for one render
 * type and filters by status, date window, item count, cards the user already holds and close
 * timeout. setBannerClose records the close time that drives that timeout. If inactivateAll runs
 * before a sync, the sync's final delete removes every banner the server did not resend.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Banner;

public class BannersTable extends DBTemplate {

    public static final String BANNER_TYPE_MY_CARDS_LIST = "my_cards_list";
    public static final String BANNER_TYPE_MY_CARDS_GRID = "my_cards_grid";
    public static final String BANNER_TYPE_MY_CARDS_POPUP = "my_cards_list_popup";
    public static final String BANNER_TYPE_COUPONS_LIST = "coupons_list";
    public static final String BANNER_TYPE_COUPONS_POPUP = "coupons_list_popup";
    public static final String BANNER_TYPE_OFFERS_LIST = "offers_list";
    public static final String BANNER_TYPE_OFFERS_POPUP = "offers_list_popup";
    public static final String BANNER_TYPE_ADD_CARDS_POPUP = "add_cards_list_popup";
    public static final String BANNER_TYPE_ADD_CARDS_LIST = "add_cards_list";

    public static final String BANNER_ACTION_TYPE_CARD = "card";
    public static final String BANNER_ACTION_TYPE_SHOPPING_LIST = "shopping_list";
    public static final String BANNER_ACTION_TYPE_EXTERNAL_LINK = "external_link";
    public static final String BANNER_ACTION_TYPE_LOCATION = "location";
    public static final String BANNER_ACTION_TYPE_OFFER = "offer";
    public static final String BANNER_ACTION_TYPE_COUPON = "coupon";
    public static final String BANNER_ACTION_TYPE_SUPPLIER_OFFERS = "supplier_offers";
    public static final String BANNER_ACTION_TYPE_SUPPLIER_LOCATIONS = "supplier_locations";
    public static final String BANNER_ACTION_TYPE_SUPPLIER_COUPONS = "supplier_coupons";

    public static final String TABLE_NAME = "vc_banners";
    
    static final String COLUMN_SERVER_ID = "server_id";
    static final String COLUMN_CONTENT = "content";
    static final String COLUMN_CONTENT_TEXT_COLOR = "content_text_color";
    static final String COLUMN_BACKGROUND_COLOR = "background_color";
    static final String COLUMN_ACTION_TEXT = "action_text";
    static final String COLUMN_ACTION_TEXT_COLOR = "action_text_color";
    static final String COLUMN_ACTION_BACKGROUND_COLOR = "action_background_color";
    static final String COLUMN_CANCEL_TEXT_COLOR = "cancel_text_color";
    static final String COLUMN_CANCEL_BACKGROUND_COLOR = "cancel_background_color";
    static final String COLUMN_CANCEL_TIMEOUT_VALUE = "cancel_timeout_value";
    static final String COLUMN_CANCEL_TIMEOUT_TYPE = "cancel_timeout_type";
    static final String COLUMN_LAST_CLOSE_TIME = "last_close_time";
    static final String COLUMN_IMAGE_HASH = "image_hash";

    static final String COLUMN_STATUS = "status";

    /**
     * Status values as sent by the server; only -1 triggers deletion and only 1 passes the list
     * query.
     */
    private static final int STATUS_INACTIV = -1;
    private static final int STATUS_ACTIV = 1;

    static final String COLUMN_DATE_START = "date_start";
    static final String COLUMN_DATE_END = "date_end";

    static final String COLUMN_ACTION_TYPE = "action_type";
    static final String COLUMN_ACTION_TYPE_VALUE = "action_type_value";
    private Context ctx;

    public BannersTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
        ctx = context;
    }

    /**
     * The last value is a subquery on the same server id. REPLACE therefore carries over the
     * existing last_close_time, or 0 for a new banner, and a sync does not undo a user's close.
     * Parameter 18 is the server id used by that subquery.
     */
    public boolean updateOrInsertAll(JSONArray banners_data) {
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_NAME +
                " (server_id, content, content_text_color, " +
                "background_color, image_hash, action_text, " +
                "action_text_color, action_background_color, " +
                "cancel_text_color, cancel_background_color, " +
                "cancel_timeout_value, cancel_timeout_type, " +
                "status, date_start, date_end, action_type, " +
                "action_type_value, last_close_time) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,COALESCE((SELECT last_close_time FROM " + TABLE_NAME + " WHERE server_id=?),0))");

        BannerAllocsTable allocsDb = new BannerAllocsTable(ctx);
        try {
            // Everything runs in one transaction. An exception or the early return below skips
            // setTransactionSuccessful, so endTransaction in finally rolls the whole sync back,
            // banner rows and placements alike.
            beginTransaction();
            allocsDb.open();
            for (int i = 0; i < banners_data.length(); i++) {
                JSONObject banner_data = banners_data.optJSONObject(i);
                if (banner_data != null) {
                    int status = banner_data.optInt(COLUMN_STATUS, STATUS_ACTIV);
                    // A banner without an id is handled as id -1.
                    Long bannerId = banner_data.optLong("id", -1);
                    // An inactive banner is removed outright, placements first and then the banner
                    // row, rather than stored with status -1.
                    if(status == STATUS_INACTIV) {
                        allocsDb.deleteAllForBannerId(bannerId);
                        db.delete(TABLE_NAME, COLUMN_SERVER_ID + "=" + bannerId, null);
                    } else {
                        stmt.clearBindings();
                        stmt.bindLong(1, bannerId);
                        stmt.bindString(2, banner_data.optString("description", "-"));
                        stmt.bindString(3, banner_data.optString("description_text_color", "#000000"));
                        stmt.bindString(4, banner_data.optString("background_color", "#ffffff"));

                        String image_hash = banner_data.optString("image_id", null);
                        // A missing image id, or the text "null" in any letter case, is stored as
                        // SQL NULL instead of as text.
                        if (image_hash == null || image_hash.toLowerCase().equals("null")) {
                            stmt.bindNull(5);
                        } else {
                            stmt.bindString(5, image_hash);
                        }

                        // Same rule as the image id: absent or "null" text becomes SQL NULL.
                        String action_text = banner_data.optString("action_text", null);
                        if (action_text == null || action_text.toLowerCase().equals("null")) {
                            stmt.bindNull(6);
                        } else {
                            stmt.bindString(6, action_text);
                        }
                        stmt.bindString(7, banner_data.optString("action_text_color", "#000000"));
                        stmt.bindString(8, banner_data.optString("action_background_color", "#ffffff"));
                        stmt.bindString(9, banner_data.optString("cancel_text_color", "#000000"));
                        stmt.bindString(10, banner_data.optString("cancel_background_color", "#ffffff"));
                        // A missing close timeout defaults to 1 of unit "day", so a closed banner
                        // reappears after one day.
                        stmt.bindLong(11, banner_data.optInt("cancel_timeout_value", 1));
                        stmt.bindString(12, banner_data.optString("cancel_timeout_type", "day"));
                        stmt.bindLong(13, status);
                        stmt.bindString(14, banner_data.optString("date_start", "day"));
                        stmt.bindString(15, banner_data.optString("date_end", "day"));
                        stmt.bindString(16, banner_data.optString("action_type", BANNER_ACTION_TYPE_EXTERNAL_LINK));

                        // Only a missing value becomes NULL here; the text "null" is stored as it
                        // is.
                        String action_type_value = banner_data.optString("action_type_value", null);
                        if (action_type_value == null) {
                            stmt.bindNull(17);
                        } else {
                            stmt.bindString(17, action_type_value);
                        }
                        stmt.bindLong(18, bannerId);
                        stmt.executeInsert();

                        // A failed placement write aborts the whole sync with false, and finally
                        // rolls back every banner written so far.
                        if (banner_data.optJSONArray("alloc") != null &&
                            !allocsDb.updateOrInsertAll(bannerId, banner_data.optJSONArray("alloc"))) {
                            return false;
                        }
                    }
                }
            }

            // Removes rows still marked inactive, for example those set by inactivateAll and not
            // present in this sync, since every resent banner was just rewritten with its own
            // status.
            db.delete(TABLE_NAME, COLUMN_STATUS + "=" + STATUS_INACTIV, null);

            setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            stmt.close();
            allocsDb.close();
            endTransaction();
        }
        return true;
    }

    /**
     * Returns null for a non-positive id or when no row exists. With a null render_type, placement
     * fields are left unset, because the allocation lookup is skipped.
     */
    public Banner get(long banner_id, String render_type) {
        if(banner_id > 0) {
            Cursor c = db.rawQuery("SELECT * " +
                    " FROM " + TABLE_NAME + " " +
                    " WHERE " + COLUMN_SERVER_ID + "=?", new String[]{banner_id + ""});

            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            Banner banner = new Banner(c.getInt(c.getColumnIndex(COLUMN_SERVER_ID)),
                                    c.getString(c.getColumnIndex(COLUMN_CONTENT)));

                            banner.setBackgroundColor(c.getString(c.getColumnIndex(COLUMN_BACKGROUND_COLOR)));
                            banner.setActionText(c.getString(c.getColumnIndex(COLUMN_ACTION_TEXT)));
                            banner.setActionTextColor(c.getString(c.getColumnIndex(COLUMN_ACTION_TEXT_COLOR)));
                            banner.setActionBackgroundColor(c.getString(c.getColumnIndex(COLUMN_ACTION_BACKGROUND_COLOR)));
                            banner.setCancelBackgroundColor(c.getString(c.getColumnIndex(COLUMN_CANCEL_BACKGROUND_COLOR)));
                            banner.setCancelTextColor(c.getString(c.getColumnIndex(COLUMN_CANCEL_TEXT_COLOR)));
                            banner.setDescriptionTextColor(c.getString(c.getColumnIndex(COLUMN_CONTENT_TEXT_COLOR)));
                            banner.setImageId(c.getString(c.getColumnIndex(COLUMN_IMAGE_HASH)));
                            banner.setActionData(c.getString(c.getColumnIndex(COLUMN_ACTION_TYPE)), c.getString(c.getColumnIndex(COLUMN_ACTION_TYPE_VALUE)));

                            // Fills position, span, animation and minimum items from the placement
                            // row for this render type. If there is none, the banner is returned
                            // without them.
                            if(render_type != null) {
                                BannerAllocsTable allocsDb = new BannerAllocsTable(ctx);
                                banner = allocsDb.get(banner, render_type);
                            }

                            return banner;

                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return null;
    }

    public ArrayList<Banner> getBannersByType(String render_type, int num_avaliable_banners) {
        ArrayList<Banner> my_cards_banners = new ArrayList<>();
        // Current time in seconds, compared against date_start and date_end in the query.
        String now = (System.currentTimeMillis() / 1000) + "";
        // Selects active banners placed for render_type, ordered by position. Each must have a
        // minimum item count no greater than num_avaliable_banners and a start/end window
        // containing now. Example: with 3 available items, a placement needing 4 is excluded.
        // Banners whose action is "card" are also dropped when their action value appears as a
        // c_id in vc_user_cards for SerifulStelar.userId, and banners of any other action type
        // always pass that check.
        Cursor c = db.rawQuery("SELECT " + TABLE_NAME + ".*, " +
                BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_POSITION + " , " +
                BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_FULLSPAN + " , " +
                BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_ANIMATION + " , " +
                BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_MIN_NUMBER_ITEMS +
            " FROM " + TABLE_NAME + " " +
            " INNER JOIN " + BannerAllocsTable.TABLE_NAME + " ON " +
            TABLE_NAME +  "." + COLUMN_SERVER_ID + " = " + BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_BANNER_ID + " " +
            " WHERE " + TABLE_NAME +  "." + COLUMN_STATUS + " = ? AND " +
            BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_TYPE + " = ? " +
                " AND " + BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_MIN_NUMBER_ITEMS + " <= ? " +
                " AND " + COLUMN_DATE_START + " <= ? " +
                " AND " + COLUMN_DATE_END + " >= ? " +

                " AND (" + COLUMN_ACTION_TYPE + " != '" + BANNER_ACTION_TYPE_CARD +
                    "' " + " OR (" + COLUMN_ACTION_TYPE + " = '" + BANNER_ACTION_TYPE_CARD +
                        "' AND " + COLUMN_ACTION_TYPE_VALUE + " NOT IN (" + "SELECT " +
                        "c_id FROM vc_user_cards" +
                        " WHERE user_id = " + SerifulStelar.userId + " " +
                        ") )" +
                " )" +

            " ORDER BY " + BannerAllocsTable.TABLE_NAME + "." + BannerAllocsTable.COLUMN_POSITION, new String[]{
                STATUS_ACTIV + "",
                render_type,
                num_avaliable_banners + "",
                now,
                now
            });

        if(c != null) {
            try {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {

                            // Close time is in milliseconds, as written by setBannerClose; 0 means
                            // never closed.
                            long last_close_time = c.getLong(c.getColumnIndex(COLUMN_LAST_CLOSE_TIME));
                            String cancel_timeout_type = c.getString(c.getColumnIndex(COLUMN_CANCEL_TIMEOUT_TYPE));
                            // An unknown timeout unit falls back to days.
                            int calendarTimeoutType = Calendar.DAY_OF_YEAR;
                            switch (cancel_timeout_type) {
                                case "day":
                                    calendarTimeoutType = Calendar.DAY_OF_YEAR;
                                    break;
                                case "month":
                                    calendarTimeoutType = Calendar.MONTH;
                                    break;
                                case "year":
                                    calendarTimeoutType = Calendar.YEAR;
                                    break;
                            }

                            // a closed banner stays hidden until its cancel timeout has passed
                            Calendar closeDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            // Example: closed at time T with value 2 and unit "month", the banner
                            // stays hidden until T plus two calendar months, computed in UTC.
                            closeDate.setTimeInMillis(last_close_time);
                            closeDate.add(calendarTimeoutType, c.getInt(c.getColumnIndex(COLUMN_CANCEL_TIMEOUT_VALUE)));
                            // Never-closed banners always pass; closed ones pass once their
                            // timeout has run out.
                            if(last_close_time == 0 || closeDate.getTimeInMillis() <= System.currentTimeMillis()) {
                                // Placement fields come from the joined allocation columns of the
                                // same row, so no second query per banner is needed, unlike get.
                                Banner globalBanner = new Banner(c.getInt(c.getColumnIndex(COLUMN_SERVER_ID)),
                                        c.getString(c.getColumnIndex(COLUMN_CONTENT)));

                                globalBanner.setBackgroundColor(c.getString(c.getColumnIndex(COLUMN_BACKGROUND_COLOR)));
                                globalBanner.setActionText(c.getString(c.getColumnIndex(COLUMN_ACTION_TEXT)));
                                globalBanner.setActionTextColor(c.getString(c.getColumnIndex(COLUMN_ACTION_TEXT_COLOR)));
                                globalBanner.setActionBackgroundColor(c.getString(c.getColumnIndex(COLUMN_ACTION_BACKGROUND_COLOR)));
                                globalBanner.setCancelBackgroundColor(c.getString(c.getColumnIndex(COLUMN_CANCEL_BACKGROUND_COLOR)));
                                globalBanner.setCancelTextColor(c.getString(c.getColumnIndex(COLUMN_CANCEL_TEXT_COLOR)));
                                globalBanner.setDescriptionTextColor(c.getString(c.getColumnIndex(COLUMN_CONTENT_TEXT_COLOR)));

                                globalBanner.setImageId(c.getString(c.getColumnIndex(COLUMN_IMAGE_HASH)));
                                globalBanner.setActionData(c.getString(c.getColumnIndex(COLUMN_ACTION_TYPE)), c.getString(c.getColumnIndex(COLUMN_ACTION_TYPE_VALUE)));
                                globalBanner.setPosition(c.getInt(c.getColumnIndex(BannerAllocsTable.COLUMN_POSITION)));
                                globalBanner.setFullSpan(c.getInt(c.getColumnIndex(BannerAllocsTable.COLUMN_FULLSPAN)) == BannerAllocsTable.FULLSPAN_TRUE);
                                globalBanner.setRenderType(render_type);
                                globalBanner.setAnimationType(c.getString(c.getColumnIndex(BannerAllocsTable.COLUMN_ANIMATION)));
                                globalBanner.setMinNumberItems(c.getInt(c.getColumnIndex(BannerAllocsTable.COLUMN_MIN_NUMBER_ITEMS)));

                                my_cards_banners.add(globalBanner);
                            }
                        } while (c.moveToNext());
                    }
                }
            } finally {
                c.close();
            }
        }
        return my_cards_banners;
    }

    /**
     * An empty where clause updates every row, marking all banners inactive until a sync rewrites
     * them. Any error is recorded and not rethrown.
     */
    public void inactivateAll() {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATUS, STATUS_INACTIV);

        BannerActionsLogTable logsDb = new BannerActionsLogTable(ctx);

        try {
            logsDb.open();
            db.update(TABLE_NAME, cv, "", new String[]{});
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            logsDb.close();
        }
    }

    /**
     * Stores the close time in milliseconds for this server id. getBannersByType then hides the
     * banner until its cancel timeout has passed. Errors are recorded and not rethrown.
     */
    public void setBannerClose(int banner_server_id) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_LAST_CLOSE_TIME, System.currentTimeMillis());

        BannerActionsLogTable logsDb = new BannerActionsLogTable(ctx);

        try {
            logsDb.open();
            db.update(TABLE_NAME, cv, COLUMN_SERVER_ID + " = ?", new String[]{banner_server_id + ""});
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            logsDb.close();
        }
    }
}
