/*
 * Stores and reads one record per user in the vc_user table, through the db handle inherited from
 * DBTemplate; the constructor hands the table name to that parent. A row is first created by one
 * of the two insert overloads, keyed by user_id. After that, single-purpose updaters each match on
 * user_id and report whether any row changed. Readers either return one value, with a fixed
 * fallback when no row matches, and close their cursor, or return the open Cursor for the caller
 * to read and close. Notification history is kept as comma-joined id strings that are extended by
 * a read followed by a write.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ro.daldalio.virtualcard.utils.AppDelegate;

public class UserTable extends DBTemplate
{
    private static final String TABLE_NAME = "vc_user";

    /**
     * Every update, delete and per-user read matches on this column, so a user_id with no row
     * makes updaters return false and readers return their fallback.
     */
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_LAST_LOGIN = "last_login";
    public static final String COLUMN_LAST_SYNC = "last_sync";
    /**
     * The guest flag is written by the six-argument insert and updateSettings;
     * fetchAnonymousUserLoginToken and fetchAnonymousUserId pick rows where it equals 1.
     */
    public static final String COLUMN_GUEST = "guest";
    public static final String COLUMN_LOGIN_TOKEN = "login_token";
    public static final String COLUMN_FORM_DATA = "form_data";
    /**
     * updateFormData sets this flag to 1, and updateModified is the only method here that can
     * write another value, such as 0.
     */
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_ONLINE_OFFLINE_TOAST = "online_offline_toast";
    public static final String COLUMN_ACCEPTED_VERSION_TERMS = "accepted_version_terms";
    public static final String COLUMN_ACCEPTED_VERSION_PRIVACY = "accepted_version_privacy";

    public static final String COLUMN_PUSH_NOTIFICATIONS_DISABLED = "push_notifications_disabled";
    public static final String COLUMN_PUSH_NOTIFICATIONS_CODE = "push_notifications_code";
    /**
     * These two columns hold ids joined with commas, grown by addReceivedPN and addViewedPN and
     * reset to the empty string by clearPNStats.
     */
    public static final String COLUMN_RECEIVED_NOTIFICATIONS = "received_notifications";
    public static final String COLUMN_VIEWED_NOTIFICATIONS = "viewed_notifications";

    public static final String COLUMN_ABONAT_NEWSLETTER = "abonat_newsletter";

    public UserTable(Context ctx)
    {
        super(ctx);
        super.setTable(TABLE_NAME);
    }

    /**
     * Creates a row with only id, token and login time; the other columns are left out of the
     * insert. As with SQLiteDatabase.insert, the result is the new row id, or -1 on error.
     */
    public long insert(int user_id, String token)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_ID, user_id);
        values.put(COLUMN_LOGIN_TOKEN, token);
        // The fixed "yyyy-MM-dd HH:mm:ss" layout makes text order match time order, which the DESC
        // sort in fetchLastAuthenticatedUser depends on.
        values.put(COLUMN_LAST_LOGIN, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
        return db.insert(TABLE_NAME, null, values);
    }

    public long insert(int user_id, String name, String mail, String password, String token, int guest)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_ID, user_id);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_EMAIL, mail);
        values.put(COLUMN_PASSWORD, password);
        values.put(COLUMN_LOGIN_TOKEN, token);
        values.put(COLUMN_GUEST, guest);
        values.put(COLUMN_LAST_LOGIN, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));

        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Name, email and guest are always overwritten, while password and token change only when not
     * null. Example: (7, "Ana", "a@x", null, null, 0) keeps the old password, token and
     * last_login.
     */
    public boolean updateSettings(int user_id, String name, String mail, String password, String token, int guest)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME, name);
        values.put(COLUMN_EMAIL, mail);
        values.put(COLUMN_GUEST, guest);

        if (password != null)
            values.put(COLUMN_PASSWORD, password);

        if (token != null) {
            values.put(COLUMN_LOGIN_TOKEN, token);
            // A new token also counts as a login, so this user becomes the one returned by
            // fetchLastAuthenticatedUser.
            values.put(COLUMN_LAST_LOGIN, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
        }

        String where = COLUMN_USER_ID + "=" + user_id;
        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    /**
     * Returns true only if at least one row with this user_id was removed.
     */
    public boolean delete(int user_id)
    {
        return db.delete(TABLE_NAME, COLUMN_USER_ID + "=" + user_id, null) > 0;
    }

    /**
     * Refreshing last_login together with the token makes this user the newest for
     * fetchLastAuthenticatedUser.
     */
    public boolean updateLastLogin(int user_id, String token)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAST_LOGIN, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
        values.put(COLUMN_LOGIN_TOKEN, token);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateFormData(int user_id, String data)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FORM_DATA, data);
        // Saving form data also raises the modified flag in the same update, so both change
        // together or not at all.
        values.put(COLUMN_MODIFIED, 1);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateModified(int user_id, int modified)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MODIFIED, modified);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateOnlineOfflineToast(int user_id, int disabled)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ONLINE_OFFLINE_TOAST, disabled);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    /**
     * The flag is stored as text; getPushNotificationsDisabled reads it back as text and treats a
     * missing row as "0".
     */
    public boolean updatePushNotificationsDisabled(int user_id, String disabled)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PUSH_NOTIFICATIONS_DISABLED, disabled);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateLastSync(int user_id, String last_sync)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAST_SYNC, last_sync);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateAbonatNewsletter(int user_id, int abonat_newsletter)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ABONAT_NEWSLETTER, abonat_newsletter);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    public boolean setPushNotificationsCode(int user_id, String code)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PUSH_NOTIFICATIONS_CODE, code);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    /**
     * Enabling writes "0" to the disabled flag and the new code in one update, so a row never has
     * the code changed without the flag.
     */
    public boolean setPushNotificationsEnabled(int user_id, String code)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PUSH_NOTIFICATIONS_DISABLED, "0");
        values.put(COLUMN_PUSH_NOTIFICATIONS_CODE, code);

        String where = COLUMN_USER_ID + "=" + user_id;

        return db.update(TABLE_NAME, values, where, null) > 0;
    }

    /**
     * Unlike the boolean updaters, this discards the row count, so a missing user goes unnoticed.
     */
    public void clearPNStats(int user_id)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIVED_NOTIFICATIONS, "");
        values.put(COLUMN_VIEWED_NOTIFICATIONS, "");

        String where = COLUMN_USER_ID + "=" + user_id;

        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Appends by reading the current string and writing it back with ",id" added. Example: after
     * clearPNStats leaves "", adding 5 gives ",5" and then adding 7 gives ",5,7".
     */
    public void addReceivedPN(int user_id, int notification_id)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIVED_NOTIFICATIONS, getReceivedPN(user_id) + "," + notification_id);

        String where = COLUMN_USER_ID + "=" + user_id;

        db.update(TABLE_NAME, values, where, null);
    }

    public void addViewedPN(int user_id, int notification_id)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIEWED_NOTIFICATIONS, getViewedPN(user_id) + "," + notification_id);

        String where = COLUMN_USER_ID + "=" + user_id;

        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Returns "" when no row matches, so addReceivedPN then stores just ",id".
     */
    public String getReceivedPN(int user_id)
    {
        String[] projection = new String[] {COLUMN_RECEIVED_NOTIFICATIONS};
        String where = COLUMN_USER_ID + "= " + user_id;

        Cursor cursor = db.query(TABLE_NAME, projection, where, null, null, null, null, null);
        String data = "";
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_RECEIVED_NOTIFICATIONS));
        if (cursor != null)
            cursor.close();
        return data;
    }

    public String getViewedPN(int user_id)
    {
        String[] projection = new String[] {COLUMN_VIEWED_NOTIFICATIONS};
        String where = COLUMN_USER_ID + "= " + user_id;

        Cursor cursor = db.query(TABLE_NAME, projection, where, null, null, null, null, null);
        String data = "";
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED_NOTIFICATIONS));
        if (cursor != null)
            cursor.close();
        return data;
    }

    /**
     * Returns the open cursor with id, form data and modified flag; the caller must move it and
     * close it.
     */
    public Cursor fetchFormData(int user_id)
    {
        return db.query(
                TABLE_NAME,
                new String[]{COLUMN_USER_ID, COLUMN_FORM_DATA, COLUMN_MODIFIED},
                COLUMN_USER_ID + "= " + user_id,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Falls back to "0" when no row exists for the user.
     */
    public String getPushNotificationsDisabled(int user_id)
    {
        String data = "0";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_PUSH_NOTIFICATIONS_DISABLED}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_PUSH_NOTIFICATIONS_DISABLED));

        cursor.close();
        return data;
    }

    /**
     * Falls back to 0 when the user has no row.
     */
    public int fetchOnlineOfflineToast(int user_id)
    {
        int data = 0;
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_ONLINE_OFFLINE_TOAST}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE_OFFLINE_TOAST));

        cursor.close();
        return data;
    }

    /**
     * Returns the literal "none" when the user has no row, so callers can tell that apart from a
     * stored timestamp.
     */
    public String fetchUserLastLogin(int user_id)
    {
        String data = "none";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_LAST_LOGIN}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_LOGIN));

        cursor.close();
        return data;
    }

    /**
     * Sorts every row by last_login, newest first, and limits to one row. Example: "2020-01-02
     * 08:00:00" beats "2019-12-31 23:59:59" as text. Returns -1 when the table is empty.
     */
    public int fetchLastAuthenticatedUser()
    {
        int data = -1;
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_LAST_LOGIN, COLUMN_LOGIN_TOKEN}, null, null, null, null, COLUMN_LAST_LOGIN + " DESC", "1");
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));

        cursor.close();
        return data;
    }

    public String fetchUserLoginToken(int user_id)
    {
        String data = "";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_LOGIN_TOKEN}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_LOGIN_TOKEN));

        cursor.close();
        return data;
    }

    /**
     * Takes the token of the first guest row the query returns, or "" if there is none.
     */
    public String fetchAnonymousUserLoginToken()
    {
        String data = "";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_LOGIN_TOKEN}, COLUMN_GUEST + "=1", null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            data = cursor.getString(cursor.getColumnIndex(COLUMN_LOGIN_TOKEN));

        cursor.close();
        return data;
    }

    /**
     * Returns 0 rather than -1 when no guest row exists, unlike fetchLastAuthenticatedUser.
     */
    public int fetchAnonymousUserId()
    {
        int user_id = 0;

        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_LOGIN_TOKEN}, COLUMN_GUEST + "=1", null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            user_id = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));

        cursor.close();
        return user_id;
    }

    /**
     * Returns every column of the matching row as an open cursor that the caller must close.
     */
    public Cursor fetchUser(int user_id)
    {
        String where = COLUMN_USER_ID + "=" + user_id;
        Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, null);
        return cursor;
    }

    public Cursor loginUser(String email, String password)
    {
        String where = COLUMN_EMAIL + " LIKE ? AND " + COLUMN_PASSWORD + " = ? ";
        Cursor cursor = db.query(TABLE_NAME, null, where, new String[]{email, password}, null, null, null);
        return cursor;
    }

    public void setAcceptedVersionTerms(int user_id, String version)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCEPTED_VERSION_TERMS, version);

        String where = COLUMN_USER_ID + "=" + user_id;
        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Returns "" when the user has no row.
     */
    public String getAcceptedVersionTerms(int user_id)
    {
        String version = "";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_ACCEPTED_VERSION_TERMS}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst()) version = cursor.getString(cursor.getColumnIndex(COLUMN_ACCEPTED_VERSION_TERMS));
            cursor.close();
        }

        return version;
    }

    public void setAcceptedVersionPrivacy(int user_id, String version)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCEPTED_VERSION_PRIVACY, version);

        String where = COLUMN_USER_ID + "=" + user_id;
        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Same lookup as getAcceptedVersionTerms, applied to the privacy version column, with "" when
     * no row matches.
     */
    public String getAcceptedVersionPrivacy(int user_id)
    {
        String version = "";
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_USER_ID, COLUMN_ACCEPTED_VERSION_PRIVACY}, COLUMN_USER_ID + "=" + user_id, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst()) version = cursor.getString(cursor.getColumnIndex(COLUMN_ACCEPTED_VERSION_PRIVACY));
            cursor.close();
        }

        return version;
    }
}
