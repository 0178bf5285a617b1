/*
 * Logs banner view and click actions and packages them for sync. Each updateOrInsert adds a row
 * with the current time in seconds. getInfosForSync reads all rows in id order, groups them by
 * banner id into "views" and "clicks" arrays, and reports the last id it read. Passing that id to
 * deleteStats removes exactly the rows up to it. The order that keeps the log consistent is to
 * build the payload, send it, then delete with its last_id.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerActionsLogTable extends DBTemplate {

	public static final String TABLE_NAME = "vc_banners_actions_log";

	static final String COLUMN_ID = "id";
	static final String COLUMN_BANNER_ID = "banner_id";
	static final String COLUMN_BANNER_TYPE = "banner_type";
	static final String COLUMN_ACTION = "action_type";
	static final String COLUMN_ACTION_TIME = "action_time";

	//action types
	public static final String ACTION_TYPE_VIEW = "view";
	public static final String ACTION_TYPE_CLICK = "click";

	private Context ctx;

	public BannerActionsLogTable(Context context) {
		super(context);
		ctx = context;
	}

	/**
	 * No id is bound, so the table assigns it. The timestamp is in seconds. Any exception is
	 * recorded to Crashlytics and not rethrown, so a failed write is silently lost to the caller.
	 * The statement is closed in finally either way.
	 */
	public void updateOrInsert(int banner_id, String banner_type, String action_type) {
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_NAME +
				" (banner_id, banner_type, action_type, action_time) VALUES (?,?,?,?)");

		BannerActionsLogTable logsDb = new BannerActionsLogTable(ctx);

		try {
			logsDb.open();
			stmt.clearBindings();
			
			stmt.bindLong(1, banner_id);
			stmt.bindString(2, banner_type);
			stmt.bindString(3, action_type);
			stmt.bindLong(4, System.currentTimeMillis() / 1000);

			stmt.executeInsert();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			stmt.close();
			logsDb.close();
		}
	}

	public JSONObject getInfosForSync() {
		JSONObject logs = new JSONObject();
		// Rows are read in ascending id order, which is what makes lastId end up as the largest id
		// included in the payload.
		Cursor c = db.rawQuery("SELECT * " +
				" FROM " + TABLE_NAME + " " +
				" ORDER BY " + COLUMN_ID + " ", new String[] { });
		// lastId stays 0 when the table is empty, so a later deleteStats(0) removes only rows with
		// id <= 0.
		int lastId = 0;
		if (c != null) {
			try {
				if (c.getCount() > 0) {

					if (c.moveToFirst()) {
						do {
							lastId = c.getInt(c.getColumnIndex(COLUMN_ID));

							int banner_id = c.getInt(c.getColumnIndex(COLUMN_BANNER_ID));
							// Reuses the entry built by an earlier row for the same banner, so all
							// of one banner's actions land in a single object keyed by its id as
							// text.
							JSONObject bannerLogs = logs.optJSONObject(banner_id + "");
							if(bannerLogs == null) {
								bannerLogs = new JSONObject();
							}
							// "id" is written only the first time a banner id is met; later rows
							// add to the arrays of the existing entry.
							if(!logs.has(banner_id + "")) {
								bannerLogs.putOpt("id", banner_id);
							}
							JSONObject logItem = new JSONObject();
							logItem.putOpt("time", c.getString(c.getColumnIndex(COLUMN_ACTION_TIME)));
							logItem.putOpt("type", c.getString(c.getColumnIndex(COLUMN_BANNER_TYPE)));
							String action_type = c.getString(c.getColumnIndex(COLUMN_ACTION));
							JSONArray actions = null;

							// A row whose action is neither view nor click adds no item, but its
							// banner entry is still stored below. Example: two view rows and one
							// click row for banner 5 give
							// {"5":{"id":5,"views":[{time,type},{time,type}],"clicks":[{time,type}]}}.
							switch (action_type) {
								case ACTION_TYPE_VIEW :
									if(bannerLogs.has("views")) {
										actions = bannerLogs.optJSONArray("views");
									} else {
										actions = new JSONArray();
									}
									actions.put(logItem);
									bannerLogs.putOpt("views", actions);
									break;
								case ACTION_TYPE_CLICK :
									if(bannerLogs.has("clicks")) {
										actions = bannerLogs.optJSONArray("clicks");
									} else {
										actions = new JSONArray();
									}
									actions.put(logItem);
									bannerLogs.putOpt("clicks", actions);
									break;
							}


							logs.put(banner_id + "", bannerLogs);
						} while (c.moveToNext());
					}
				}
			} catch (JSONException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			} finally {
				c.close();
			}
		}

		// The result has the shape {"stats":{...per banner...},"last_id":n}; on a JSON error
		// inside the loop, stats holds only the rows handled before it.
		JSONObject apiData = new JSONObject();
		try {
			apiData.put("stats", logs);
			apiData.put("last_id", lastId);
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return apiData;
	}

	/**
	 * Removes every row up to and including the given id, matching the last_id returned by
	 * getInfosForSync.
	 */
	public void deleteStats(int last_id_synced) {
		db.delete(TABLE_NAME, COLUMN_ID + " <= ? ", new String[]{last_id_synced + ""});
	}
}
