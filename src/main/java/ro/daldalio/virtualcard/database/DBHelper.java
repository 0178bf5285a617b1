/*
 * Defines the schema of the app's local SQLite database as CREATE TABLE IF NOT EXISTS strings and
 * keeps existing installs in step with it. SQLiteOpenHelper calls onCreate when the file has no
 * schema yet, and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade applies
 * ALTER, DROP and CREATE blocks chosen by oldVersion, then calls onCreate so any dropped or
 * still-missing table is built from the current strings. Some upgrade blocks also write sync
 * markers to the "prefsFile" preferences and set static fields on SerifulStelar. A SQLException
 * ends the current statement list and is only logged.
 */
package ro.daldalio.virtualcard.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Each bump past 52 needs a matching oldVersion block in onUpgrade to change existing tables.
	 * Otherwise an upgrade only runs onCreate, which adds missing tables and alters none: a device
	 * at 53 moving to 56 runs no conditional block.
	 */
	private static final int DATABASE_VERSION = 56;
	private static final String DATABASE_NAME = "virtualcard.db";
	private static final String TAG = "VC_DB_WARNINGS";

	// Tabela vc_suppliers
	private static final String VC_SUPPLIERS_TABLE = "vc_suppliers";
	/**
	 * IF NOT EXISTS never changes an existing table, so a column added here must also be added by
	 * an ALTER in onUpgrade under a new version. Installs from below 22 get this table dropped and
	 * rebuilt from this string, which is why the supplier ALTERs in onUpgrade require oldVersion
	 * >= 22.
	 */
	private static final String VC_SUPPLIERS = "CREATE TABLE IF NOT EXISTS "
			+ VC_SUPPLIERS_TABLE + "( s_id INTEGER PRIMARY KEY NOT NULL, "
			+ "s_name TEXT NOT NULL, s_logo_url TEXT DEFAULT NULL, "
			+ "status INTEGER DEFAULT 1, "
			+ "category_id INTEGER DEFAULT 1, "
			+ "uses_qr_points INTEGER DEFAULT -1,"
			+ "nr_locatii INTEGER DEFAULT 0,"
			+ "loyalty_input_type INTEGER DEFAULT 0,"
			+ "frame_background TEXT DEFAULT NULL,"
			+ "loyalty_image TEXT DEFAULT NULL,"
			+ "loyalty_image_default TEXT DEFAULT NULL, "
			+ "transform_card_limit INTEGER DEFAULT -1,"
			+ "country_id INTEGER DEFAULT 1, "
			+ "loyalty_limit INTEGER DEFAULT 1 );";

	// Tabela vc_supplier_cards
	private static final String VC_SUPPLIER_CARDS_TABLE = "vc_supplier_cards";
	/**
	 * Columns here must match the sum of the vc_supplier_cards ALTERs in onUpgrade, since upgraded
	 * installs keep their table and only gain the added columns.
	 */
	private static final String VC_SUPPLIER_CARDS = "CREATE TABLE IF NOT EXISTS "
			+ VC_SUPPLIER_CARDS_TABLE
			+ "( c_id INTEGER PRIMARY KEY NOT NULL, "
			+ "c_name TEXT NOT NULL, c_image_url TEXT DEFAULT NULL, "
			+ "c_encoding TEXT DEFAULT NULL, s_id INTEGER, "
			+ "status INTEGER DEFAULT 1,"
			+ "has_barcode INTEGER default 1 , "
			+ "can_apply TEXT default NULL , "
			+ "can_add_existing_cards INTEGER default 1 , face_id TEXT DEFAULT NULL, c_description TEXT,"
			+ "terms TEXT,"
			+ "card_instant integer default 1 ,"
			+ "terms_acceptance_required integer default -1 ,"
			+ "terms_acceptance_deadline TEXT default null ,"
			+ "accepted_code_sizes TEXT default '' ,"
			+ "manual_input_allowed integer default 1, "
			+ "logo_id TEXT DEFAULT NULL, "
			+ "requests_permissions_newsletter INTEGER default 0, "
			+ "requests_permissions_sms INTEGER default 0, "
			+ "vc_terms_privacy INTEGER default 0,"
			+ "privacy TEXT DEFAULT NULL,"
			+ "requests_permissions_mail INTEGER default 0, "
			+ "requests_permissions_phone INTEGER default 0, "
			+ "requests_permissions_whatsapp INTEGER default 0, "
			+ "requests_permissions_socialmedia INTEGER default 0 , "
			+ "send_to_huawei_wallet INTEGER default -1);";

	// Tabela vc_supplier_categories
	private static final String VC_SUPPLIER_CATEGORIES_TABLE = "vc_supplier_categories";
	/**
	 * Upgrades from below 27 drop this table and rebuild it from this string, already with
	 * country_id, so the ALTER that adds country_id runs only for oldVersion >= 27.
	 */
	private static final String VC_SUPPLIER_CATEGORIES = "CREATE TABLE IF NOT EXISTS "
			+ VC_SUPPLIER_CATEGORIES_TABLE
			+ "( id INTEGER PRIMARY KEY NOT NULL , name TEXT NOT NULL, country_id INTEGER DEFAULT 1 );";

	// Tabela vc_locations
	private static final String VC_LOCATIONS_TABLE = "vc_locations";
	/**
	 * Dropped in the below-22 and below-27 upgrade blocks, then rebuilt empty by onCreate at the
	 * end of onUpgrade.
	 */
	private static final String VC_LOCATIONS = "CREATE TABLE IF NOT EXISTS "
			+ VC_LOCATIONS_TABLE + "( sid INTEGER PRIMARY KEY NOT NULL, "
			+ "name TEXT NOT NULL, address TEXT NOT NULL, "
			+ "latitude REAL NOT NULL, longitude REAL NOT NULL, "
			+ "supplier_id INTEGER NOT NULL );";

	// Tabela vc_locations_last_update
	private static final String VC_LOCATIONS_LAST_UPDATE_TABLE = "vc_locations_last_update";
	/**
	 * No primary key or unique constraint, so several rows may share one sid.
	 */
	private static final String VC_LOCATIONS_LAST_UPDATE = "CREATE TABLE IF NOT EXISTS "
			+ VC_LOCATIONS_LAST_UPDATE_TABLE
			+ "( sid INTEGER NOT NULL, "
			+ "last_update DATETIME NOT NULL "
			+ "DEFAULT CURRENT_TIMESTAMP );";

	// Tabela vc_user
	private static final String VC_USER_TABLE = "vc_user";
	/**
	 * The JSON defaults for the two accepted_version columns are literals here. Upgraded installs
	 * take them from string resources instead when the below-51 block adds these columns.
	 */
	private static final String VC_USER = "CREATE TABLE IF NOT EXISTS "
			+ VC_USER_TABLE + "( user_id INTEGER PRIMARY KEY NOT NULL, name TEXT, "
			+ "email TEXT, password TEXT, "
			+ "last_login DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
			+ "push_notifications_disabled TEXT default '0', "
			+ "push_notifications_code TEXT , "
			+ "login_token TEXT , "
			+ "online_offline_toast INTEGER NOT NULL DEFAULT 0 ,"
			+ "form_data TEXT ,"
			+ "modified INTEGER default 0,"
			+ "last_sync TEXT default '0', "
			+ "abonat_newsletter INTEGER default 0,"
			+ "received_notifications TEXT default '',"
			+ "viewed_notifications TEXT default '',"
			+ "guest integer default 0, "
			+ "accepted_version_terms TEXT default '{\"ro\":\"4.0\",\"en\":\"4.0\",\"fr\":\"4.0\",\"de\":\"4.0\",\"iw\":\"4.0\",\"ru\":\"4.0\"}', "
			+ "accepted_version_privacy TEXT default '{\"ro\":\"2.0\",\"en\":\"2.0\",\"fr\":\"2.0\",\"de\":\"2.0\",\"iw\":\"2.0\",\"ru\":\"2.0\"}'"
			+ ");";

	// Tabela vc_user_cards
	private static final String VC_USER_CARDS_TABLE = "vc_user_cards";
	/**
	 * id is a local AUTOINCREMENT key, separate from the c_id and server_c_id columns. image_notes
	 * and barcode are NOT NULL, so inserts must supply barcode; image_notes falls back to ''.
	 */
	private static final String VC_USER_CARDS = "CREATE TABLE IF NOT EXISTS "
			+ VC_USER_CARDS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, c_id INTEGER , server_c_id INTEGER, user_id INTEGER NOT NULL, name TEXT NOT NULL, "
			+ "supplier TEXT, image_notes TEXT NOT NULL default '', barcode TEXT NOT NULL, encoding TEXT, enc_local_modif SMALLINT NOT NULL "
			+ "DEFAULT -1, status INTEGER default 0, color INTEGER default 0, "
			+ "last_update DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ,has_barcode INTEGER default 1, "
			+ "views INTEGER default 0, offers_no INTEGER default 0, coupons_no INTEGER default 0, "
			+ "points INTEGER default 0, "
			+ "instant INTEGER default -1 , "
			+ "face_image_last_update DATETIME DEFAULT NULL , face_image_sended INTEGER default -1 , "
			+ "back_image_last_update DATETIME DEFAULT NULL , back_image_sended INTEGER default -1 , "
			+ "face_image_name TEXT , back_image_name TEXT , "
			+ "terms_accepted integer default -1, user_data TEXT, "
			+ "face_image_last_update_ms INTEGER DEFAULT 0 , back_image_last_update_ms INTEGER DEFAULT 0, "
			+ "requests_permissions_newsletter INTEGER default 0, "
			+ "requests_permissions_sms INTEGER default 0, "
			+ "requests_permissions_mail INTEGER default 0, "
			+ "requests_permissions_phone INTEGER default 0, "
			+ "requests_permissions_whatsapp INTEGER default 0, "
			+ "requests_permissions_socialmedia INTEGER default 0, "
			+ "mobile_date INTEGER default 0 );";
	
	// Tabela vc_settings
		private static final String VC_SETTINGS_TABLE = "vc_settings";
		/**
		 * key has no unique constraint, so the same key may be stored more than once unless
		 * callers prevent it.
		 */
		private static final String VC_SETTINGS = "CREATE TABLE IF NOT EXISTS "
				+ VC_SETTINGS_TABLE
				+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, "
				+ "value TEXT DEFAULT NULL );";
	
	//tabela vc_shopping_lists
	private static final String VC_SHOPPING_LISTS_TABLE = "vc_shopping_lists";
	/**
	 * No FOREIGN KEY clauses, so user_id, supplier_id and card_id are plain integers that the
	 * database does not check.
	 */
	private static final String VC_SHOPPING_LISTS = "CREATE TABLE IF NOT EXISTS "
			+ VC_SHOPPING_LISTS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, supplier_id INTEGER, card_id INTEGER, creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,shopping_list_name TEXT );";

	//tabela vc_shopping_list_items
	private static final String VC_SHOPPING_LIST_ITEMS_TABLE = "vc_shopping_list_items";
	/**
	 * shopping_list_id matches vc_shopping_lists.id by value only. Deleting a list leaves its
	 * items unless the caller deletes them too.
	 */
	private static final String VC_SHOPPING_LIST_ITEMS = "CREATE TABLE IF NOT EXISTS "
			+ VC_SHOPPING_LIST_ITEMS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, shopping_list_id INTEGER NOT NULL, item_name text, is_checked INTEGER DEFAULT 0 );";
	
	
	//tabela vc_beacons
	private static final String VC_BEACONS_TABLE = "vc_beacons";
	/**
	 * Created by onCreate and again by the below-37 upgrade block; IF NOT EXISTS makes the second
	 * run a no-op.
	 */
	private static final String VC_BEACONS = "CREATE TABLE IF NOT EXISTS "
			+ VC_BEACONS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, supplier_id integer,uuid text, major integer,minor integer,exit_timeout integer,flush integer );";

	//tabela vc_beacon_geofences
	private static final String VC_BEACON_GEOFENCES_TABLE = "vc_beacon_geofences";
	/**
	 * lat and lon are stored as TEXT, not REAL like the vc_locations coordinates.
	 */
	private static final String VC_BEACON_GEOFENCES = "CREATE TABLE IF NOT EXISTS "
			+ VC_BEACON_GEOFENCES_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, radius integer ,lat TEXT, lon TEXT );";

	//tabela vc_beacon_notifications
	private static final String VC_BEACON_NOTIFICATIONS_TABLE = "vc_beacon_notifications";
	/**
	 * beacon_id holds a vc_beacons id by value; nothing in the schema enforces it.
	 */
	private static final String VC_BEACON_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS "
			+ VC_BEACON_NOTIFICATIONS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, beacon_id integer,notification_data text,notification_trigger integer,notification_time_limit integer,notification_number_limit integer );";

	//tabela vc_beacon_statistics
	private static final String VC_BEACON_STATISTICS_TABLE = "vc_beacon_statistics";
	/**
	 * status defaults to 0 and data is free text.
	 */
	private static final String VC_BEACON_STATISTICS = "CREATE TABLE IF NOT EXISTS "
			+ VC_BEACON_STATISTICS_TABLE
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, status INTEGER default 0,data text );";

	//tabela vc_bonuri
	private static final String VC_BONURI_TABLE = "vc_bonuri";
	/**
	 * New rows start with deleted 0, updated 1, timestamp 0 and remote_id -1 unless the insert
	 * sets them. The below-46 upgrade block creates this table for older installs.
	 */
	private static final String VC_BONURI_CREATE = "CREATE TABLE IF NOT EXISTS "+VC_BONURI_TABLE+"( id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"lang TEXT NOT NULL, details TEXT NOT NULL, data TEXT NOT NULL, card_id INTEGER NOT NULL, " +
					"deleted INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL DEFAULT 1, timestamp REAL NOT NULL DEFAULT 0,remote_id INTEGER NOT NULL DEFAULT -1" +
					");";


	//tabela vc_bonuri_imagini
	private static final String VC_BONURI_IMAGINI_TABLE = "vc_bonuri_imagini";
	/**
	 * bon_id holds a vc_bonuri id by value. order_i defaults to 0, so rows inserted without it tie
	 * when sorted on it.
	 */
	private static final String VC_BONURI_IMAGINI_CREATE = "CREATE TABLE IF NOT EXISTS "+VC_BONURI_IMAGINI_TABLE+"( id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"img_name TEXT NOT NULL, url TEXT, deleted INTEGER NOT NULL DEFAULT 0, order_i INTEGER NOT NULL DEFAULT 0, "+
			"bon_id INTEGER NOT NULL "+
			");";


	//tabela vc_cities
		private static final String VC_CITIES_TABLE = "vc_cities";
		/**
		 * county_id and country_id default to -1 rather than the 1 used by the supplier tables.
		 */
		private static final String VC_CITIES = "CREATE TABLE IF NOT EXISTS "
				+ VC_CITIES_TABLE
				+ "( sid INTEGER PRIMARY KEY, name TEXT NOT NULL, "
				+ "last_update DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ,"
				+ "county_id INTEGER default -1, "
				+ "country_id INTEGER default -1 "
				+ ");";
		// BANNERS TABLES
		private static final String VC_BANNERS = "CREATE TABLE IF NOT EXISTS vc_banners( server_id INTEGER PRIMARY KEY NOT NULL, "
					+ "content TEXT NOT NULL, content_text_color TEXT NOT NULL, background_color TEXT NOT NULL, "
					+ "image_hash TEXT DEFAULT NULL, action_text TEXT DEFAULT NULL, action_text_color TEXT NOT NULL, action_background_color"
					+ " TEXT NOT NULL, cancel_text_color TEXT NOT NULL, cancel_background_color TEXT NOT NULL, "
					+ "cancel_timeout_value INTEGER DEFAULT 1, cancel_timeout_type TEXT NOT NULL DEFAULT 'day', status INTEGER DEFAULT 1,"
					+ "date_start INTEGER NOT NULL, date_end INTEGER NOT NULL, action_type TEXT NOT NULL, action_type_value TEXT, "
					+ "last_close_time INTEGER NOT NULL DEFAULT 0"
					+ ");";

		/**
		 * position defaults to 0, fullspan to 1 and min_number_items to 0. type and animation must
		 * be supplied.
		 */
		private static final String VC_BANNER_ALLOCS = "CREATE TABLE IF NOT EXISTS vc_banner_allocs( id INTEGER PRIMARY KEY AUTOINCREMENT, banner_id INTEGER NOT NULL, "
				+ "type TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0, fullspan INTEGER DEFAULT 1, animation TEXT NOT NULL, "
				+ "min_number_items INTEGER DEFAULT 0 "
				+ ");";

		/**
		 * action_time defaults to 0 when the insert omits it.
		 */
		private static final String VC_BANNER_ACTIONS_LOG = "CREATE TABLE IF NOT EXISTS vc_banners_actions_log( id INTEGER PRIMARY KEY AUTOINCREMENT, banner_id INTEGER NOT NULL, "
				+ "banner_type TEXT NOT NULL, action_time INTEGER NOT NULL DEFAULT 0, action_type TEXT NOT NULL );";
		//END BANNERS TABLES

	public DBHelper(Context context) {

		// A null cursor factory gives the default cursors. The file is opened, and onCreate or
		// onUpgrade run, only on the first getReadableDatabase or getWritableDatabase call, not
		// here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept for onUpgrade, which needs the application object, the "prefsFile" preferences and
		// string resources.
		this.context = context;
	}

	private Context context;

	/**
	 * Creates every table in sequence. If one statement throws, the rest are skipped and only a
	 * warning is logged. Because every string uses IF NOT EXISTS, this method can run again on an
	 * existing database, and onUpgrade relies on that.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(VC_SUPPLIERS);
			db.execSQL(VC_SUPPLIER_CARDS);
			db.execSQL(VC_SUPPLIER_CATEGORIES);
			db.execSQL(VC_LOCATIONS);
			db.execSQL(VC_LOCATIONS_LAST_UPDATE);
			db.execSQL(VC_USER);
			db.execSQL(VC_USER_CARDS);
			db.execSQL(VC_SETTINGS);
			db.execSQL(VC_SHOPPING_LISTS);
			db.execSQL(VC_SHOPPING_LIST_ITEMS);
			db.execSQL(VC_BEACONS);
			db.execSQL(VC_BEACON_GEOFENCES);
			db.execSQL(VC_BEACON_NOTIFICATIONS);
			db.execSQL(VC_BEACON_STATISTICS);
			db.execSQL(VC_BONURI_CREATE);
			db.execSQL(VC_BONURI_IMAGINI_CREATE);
			db.execSQL(VC_CITIES);
			db.execSQL(VC_BANNERS);
			db.execSQL(VC_BANNER_ALLOCS);
			db.execSQL(VC_BANNER_ACTIONS_LOG);


		}
		catch(SQLException e){
			Log.w(TAG, "Wrong CREATE TABLES queries");
		}
	}

	/**
	 * Each block runs when oldVersion is below its threshold, so a device several versions behind
	 * runs every later block in ascending order. For example, from 30 the blocks for 31, 32, 33
	 * and onward run, but not 22 or 27. Blocks that ALTER vc_suppliers or vc_supplier_categories
	 * also check a lower bound, because those tables were dropped for older installs and an ALTER
	 * on a missing table throws.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// SQLiteOpenHelper calls this method only when the stored version is lower, so from the
		// framework this test holds. A direct call with equal versions skips everything, including
		// onCreate.
		if (newVersion > oldVersion) {

			try {

				// Adds columns to vc_supplier_cards and vc_user, and drops vc_suppliers and
				// vc_locations so that onCreate at the end rebuilds them with every current
				// column.
				if(oldVersion<22){
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column can_apply TEXT default NULL ;");
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column can_add_existing_cards INTEGER default 1 ;");
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column face_id TEXT DEFAULT NULL ;");
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column c_description TEXT ;");

					db.execSQL("DROP TABLE IF EXISTS " + VC_SUPPLIERS_TABLE + ";");
					db.execSQL("DROP TABLE IF EXISTS " + VC_LOCATIONS_TABLE + ";");

					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column name TEXT ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column email TEXT ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column password TEXT ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column push_notifications_disabled TEXT default '0' ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column push_notifications_code  TEXT ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column form_data TEXT  ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column modified INTEGER default 0 ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column last_sync TEXT default '0'  ;");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column abonat_newsletter INTEGER default 0 ;");

					// The application object must be a SerifulStelar. A ClassCastException here is
					// not a SQLException, so the catch below does not handle it.
					SerifulStelar app = (SerifulStelar) context.getApplicationContext();

					// Restore the last logged-in user into the application state
					Cursor cursor = db.rawQuery("select * from " + VC_USER_TABLE
							+ " order by last_login desc limit 1 ", null);
					// On an empty vc_user, moveToFirst is false and the static token, userId and
					// name keep their values.
					if (cursor != null && cursor.moveToFirst()) {
						SerifulStelar.token = cursor.getString(cursor.getColumnIndex("login_token"));
						SerifulStelar.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
						SerifulStelar.name = "";
					}
					cursor.close();

					// commit writes synchronously, so these markers are stored before saveState is
					// called. The below-27, below-28 and below-33 blocks write the same keys with
					// 100, so an install from below 22 ends with 100.
					SharedPreferences prefs = context.getSharedPreferences(	"prefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastSync", 10);
					editor.putLong("lastGeneralServerSync", 10);
					editor.putBoolean("shouldSync", true);
					editor.commit();

					// Runs after the static token, userId and name may have been set from the
					// cursor above.
					app.saveState();
				}

				if(oldVersion<23){
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column received_notifications TEXT default '';");
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column viewed_notifications TEXT default '';");
				}

				if(oldVersion<24){
					db.execSQL(" alter table " + VC_USER_TABLE
							+ " add column guest integer default 0;");
				}

				if(oldVersion<25){
					db.execSQL(" alter table " + VC_USER_CARDS_TABLE
							+ " add column views integer default 0;");
				}

				// Needs oldVersion >= 22 because installs below 22 had vc_suppliers dropped, and
				// onCreate will rebuild it already holding this column.
				if(oldVersion<26 && oldVersion>=22){
					db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
							+ " add column uses_qr_points integer default -1;");
				}

				// Adds supplier-card columns, then drops vc_locations and vc_supplier_categories
				// so onCreate rebuilds them from the current strings.
				if(oldVersion<27){
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column terms text;");
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column card_instant integer default 1;");
					// For an install from 20, this guard is false; vc_suppliers no longer exists
					// after the below-22 block, and onCreate later creates it with nr_locatii.
					if(oldVersion>=22)
						db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
								+ " add column nr_locatii integer default 0;");

					db.execSQL("DROP TABLE IF EXISTS " + VC_LOCATIONS_TABLE + ";");
					db.execSQL("DROP TABLE IF EXISTS " + VC_SUPPLIER_CATEGORIES_TABLE + ";");
					Log.d("upgradeDb", "DROP TABLE " + VC_LOCATIONS_TABLE);
					Log.d("upgradeDb", "DROP TABLE " + VC_SUPPLIER_CATEGORIES_TABLE);

					SharedPreferences prefs = context.getSharedPreferences(	"prefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastSync", 100);
					editor.putLong("lastGeneralServerSync", 100);
					editor.putBoolean("shouldSync", true);
					editor.commit();
				}

				// Rewrites the same sync markers as the below-27 block. Installs from 27 reach
				// only this write.
				if(oldVersion<28){
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column offers_no integer default 0;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column coupons_no integer default 0;");
			
				SharedPreferences prefs = context.getSharedPreferences(	"prefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastSync", 100);
				editor.putLong("lastGeneralServerSync", 100);
				editor.putBoolean("shouldSync", true);
				editor.commit();
				}

				// Same lower bound as the other vc_suppliers ALTERs, for the same reason.
				if(oldVersion<29 && oldVersion>=22){
				db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
						+ " add column loyalty_input_type INTEGER DEFAULT 0;");
				db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
						+ " add column frame_background TEXT DEFAULT NULL;");
				db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
						+ " add column loyalty_image TEXT DEFAULT NULL;");
				db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
						+ " add column loyalty_image_default TEXT DEFAULT NULL;");
				}

				if(oldVersion<30){
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column points INTEGER DEFAULT 0;");
				}

				if(oldVersion<31){
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column instant INTEGER DEFAULT -1;");
				}

				if(oldVersion<32){
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column face_image_last_update DATETIME DEFAULT NULL;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column back_image_last_update DATETIME DEFAULT NULL;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column face_image_sended INTEGER default -1;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column back_image_sended INTEGER default -1;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column face_image_name TEXT;");
				db.execSQL(" alter table " + VC_USER_CARDS_TABLE
						+ " add column back_image_name TEXT;");
				}
				
				// Adds terms columns, then resets image upload state on vc_user_cards.
				if(oldVersion<33){
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column terms_acceptance_required INTEGER DEFAULT -1;");
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column terms_acceptance_deadline TEXT DEFAULT null;");
					
					db.execSQL(" alter table " + VC_USER_CARDS_TABLE
							+ " add column terms_accepted TEXT;");
					
					// The two conditional updates read face_image_sended = 1 and back_image_sended
					// = 1, so they must run before the next two statements set every flag to -1;
					// reversed, no row would match.
					db.execSQL(" update " + VC_USER_CARDS_TABLE
							+ " set face_image_last_update = NULL WHERE face_image_sended = 1 AND (face_image_name = '' OR face_image_name IS NULL);");
					db.execSQL(" update " + VC_USER_CARDS_TABLE
							+ " set back_image_last_update = NULL WHERE back_image_sended = 1 AND (back_image_name = '' OR back_image_name IS NULL);");
					db.execSQL(" update " + VC_USER_CARDS_TABLE
							+ " set face_image_sended = -1;");
					db.execSQL(" update " + VC_USER_CARDS_TABLE
							+ " set back_image_sended = -1;");
					
                    SharedPreferences prefs = context.getSharedPreferences(	"prefsFile", Context.MODE_PRIVATE);
        			
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putLong("lastSync", 100);
        			editor.putLong("lastGeneralServerSync", 100);
        			editor.putBoolean("shouldSync", true);
        			editor.commit();
					}
				
				// Lower bound 22 as for every vc_suppliers ALTER.
				if(oldVersion<34 && oldVersion>=22){
					db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
							+ " add column transform_card_limit INTEGER DEFAULT -1;");
					}

				// Adds country and code-size columns, then sets the in-memory
				// SerifulStelar.countryId and lang. Nothing in this block persists those fields.
				if(oldVersion<35){
					
					db.execSQL(" alter table " + VC_USER_CARDS_TABLE
							+ " add column user_data TEXT");
					
					if(oldVersion>=22)
						db.execSQL(" alter table " + VC_SUPPLIERS_TABLE
								+ " add column country_id INTEGER DEFAULT 1;");
					
					// Installs below 27 had vc_supplier_categories dropped, and onCreate rebuilds
					// it with country_id, so the ALTER runs only from 27 on.
					if(oldVersion>=27)
						db.execSQL(" alter table " + VC_SUPPLIER_CATEGORIES_TABLE
								+ " add column country_id INTEGER DEFAULT 1;");
					
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column accepted_code_sizes TEXT default '';");
					
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column manual_input_allowed integer default 1;");
					
					SerifulStelar.countryId = "1";
					SerifulStelar.lang = "ro";
					
					}
				
				// SerifulStelar.countryId and lang must be non-null here, or equalsIgnoreCase
				// throws. For oldVersion below 35 they were just set by the previous block.
				if(oldVersion<36){
					
					if(SerifulStelar.countryId.equalsIgnoreCase("1") || SerifulStelar.lang.equalsIgnoreCase("ro_RO") ) {

						SerifulStelar.lang = "ro";
					}
				
					}
				
				// Creates the four beacon tables for installs that predate them. onCreate at the
				// end would also create them.
				if(oldVersion<37){
					
					db.execSQL(VC_BEACONS);
					db.execSQL(VC_BEACON_GEOFENCES);
					db.execSQL(VC_BEACON_NOTIFICATIONS);
					db.execSQL(VC_BEACON_STATISTICS);
					
					}
				// Creates vc_cities and adds the millisecond image timestamps to vc_user_cards.
				if(oldVersion<38){
					db.execSQL(VC_CITIES);


					db.execSQL(" alter table " + VC_USER_CARDS_TABLE
							+ " add column face_image_last_update_ms INTEGER DEFAULT 0;");
					db.execSQL(" alter table " + VC_USER_CARDS_TABLE
							+ " add column back_image_last_update_ms INTEGER DEFAULT 0;");

				}

				// Adds logo_id to vc_supplier_cards.
				if(oldVersion<39){
					
					db.execSQL(" alter table " + VC_SUPPLIER_CARDS_TABLE
							+ " add column logo_id TEXT DEFAULT NULL ;");


				}
				
					// Logged on every upgrade, whatever oldVersion is, since it sits outside any
					// block.
					Log.d(TAG, "Upgrading database from version " + oldVersion+" to "+ newVersion);

				// Versions 40 to 43 have no block of their own, so an install at 40 runs this
				// block next. It adds the same permission columns to both card tables.
				if(oldVersion<44){
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_newsletter INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_sms INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column vc_terms_privacy INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column privacy TEXT DEFAULT NULL ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_mail INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_phone INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_whatsapp INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_SUPPLIER_CARDS_TABLE +" add column requests_permissions_socialmedia INTEGER default 0 ;");

					db.execSQL(" alter table "+VC_USER_CARDS_TABLE+ " add column requests_permissions_newsletter INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE+ " add column requests_permissions_sms INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE+ " add column requests_permissions_mail INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE+ " add column requests_permissions_phone INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE+ " add column requests_permissions_whatsapp INTEGER default 0 ;");
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE+ " add column requests_permissions_socialmedia INTEGER default 0 ;");
					Log.d(TAG, "Upgrading database from version TAG TAG TAG " + oldVersion+" to "+ newVersion);

			}

				// Creates the receipt and receipt-image tables for installs below 46.
				if(oldVersion<46){

					db.execSQL(VC_BONURI_CREATE);
					db.execSQL(VC_BONURI_IMAGINI_CREATE);


					}

				// Adds image_notes with '' as default. The onCreate string also marks this column
				// NOT NULL, which upgraded tables do not get.
				if(oldVersion<48){

					db.execSQL(" alter table "+VC_USER_CARDS_TABLE+ " add column image_notes TEXT default '';");
				}


				// The vc_suppliers ALTER keeps the lower bound of 22. It gives loyalty_limit
				// default 0, while the onCreate string uses 1.
				if(oldVersion<49){

					db.execSQL(" alter table "+VC_USER_CARDS_TABLE+ " add column color INTEGER default 0 ;");
					if(oldVersion>=22)
						db.execSQL(" alter table "+VC_SUPPLIERS_TABLE + " add column loyalty_limit INTEGER default 0 ;");
				}

				// Creates the three banner tables and adds the mobile_date and accepted-version
				// columns. The two defaults come from string resources spliced between single
				// quotes, so that text must contain no single quote or the statement fails.
				if(oldVersion<51){

					db.execSQL(VC_BANNERS);
					db.execSQL(VC_BANNER_ALLOCS);
					db.execSQL(VC_BANNER_ACTIONS_LOG);
					db.execSQL(" alter table "+ VC_USER_CARDS_TABLE + " add column mobile_date INTEGER default 0;");
					db.execSQL(" alter table "+ VC_USER_TABLE + " add column accepted_version_terms TEXT default '"+context.getResources().getString(R.string.user_accepted_terms_version_json_default)+"';");
					db.execSQL(" alter table "+ VC_USER_TABLE + " add column accepted_version_privacy TEXT default '"+context.getResources().getString(R.string.user_accepted_privacy_version_json_default)+"';");

				}
					
					// Latest conditional block; versions 53 to 56 add none.
					if(oldVersion<52){

						db.execSQL(" alter table "+VC_SUPPLIER_CARDS_TABLE+ " add column send_to_huawei_wallet INTEGER default -1;");
					}

			
		}

			

			catch(SQLException e){
				// Any SQLException from any block lands here, and every later statement in the try
				// is skipped. The message mentions DROP whatever statement failed.
				Log.w(TAG, "Wrong DROP TABLES queries");
			}
			// Runs after every upgrade, even one cut short by the catch. It recreates dropped
			// tables and creates any table still missing, with the current schema.
			onCreate(db);
		}

	}
}
