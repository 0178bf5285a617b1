/*
 * Keeps a user's cards in the vc_user_cards SQLite table, using the db handle inherited from
 * DBTemplate, and joins vc_supplier_cards and vc_suppliers for list and detail reads. The status
 * column drives most behaviour. Local edits set it to CARD_ACTION_MODIFIED, the joined reads hide
 * rows whose status is not above zero, and fetchWebServiceData turns every row of a user into the
 * JSON body of a sync request. Card images are files whose names are kept in the face and back
 * columns. importGuestCards, transferImageFromCardToCard and transferCardImage move those files
 * between duplicate rows and rewrite their names and timestamps. Most methods use db directly
 * without calling open(), and the two image-date writers hand a failed write to HelperSyncService.
 */
package ro.daldalio.virtualcard.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.sync.HelperSyncService;
import ro.daldalio.virtualcard.utils.AppDelegate;

/**
 * db, context, open() and isAccesible() are not declared in this class; they come from DBTemplate.
 */
public class UserCardsTable extends DBTemplate {
	/**
	 * Column names used with ContentValues and the query builders. The raw SQL in fetchCards,
	 * fetchPrevCard, fetchNextCard, fetchCardObj, fetchCardObjServerId, incrementViews, resetViews
	 * and transferCardImage spells many of these names out literally, so renaming a constant does
	 * not change those queries.
	 */
	public static final String TABLE_NAME = "vc_user_cards";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_C_ID = "c_id";
	public static final String COLUMN_SERVER_C_ID = "server_c_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_HAS_BARCODE = "has_barcode";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_BARCODE = "barcode";
	public static final String COLUMN_ENCODING = "encoding";
	public static final String COLUMN_ENC_LOCAL_MODIF = "enc_local_modif";
	public static final String COLUMN_SUPPLIER = "supplier";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_LAST_UPDATE = "last_update";
	public static final String COLUMN_POINTS = "points";
	public static final String COLUMN_VIEWS = "views";
	public static final String COLUMN_COUPONS_NO = "coupons_no";
	public static final String COLUMN_OFFERS_NO = "offers_no";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_INSTANT = "instant";
	public static final String COLUMN_IMAGE_NOTES = "image_notes";
	public static final String COLUMN_MOBILE_DATE = "mobile_date";
	public static final String COLUMN_FACE_IMAGE_LAST_UPDATE = "face_image_last_update";
	public static final String COLUMN_FACE_IMAGE_LAST_UPDATE_MILI = "face_image_last_update_ms";
	/**
	 * A value of -1 in this column or in back_image_sended marks a side that
	 * fetchCardsForImageUpdate selects and that transferCardImage and transferImageFromCardToCard
	 * will move; the image-date writers store whatever send value the caller passes.
	 */
	public static final String COLUMN_FACE_IMAGE_SENDED = "face_image_sended";
	public static final String COLUMN_FACE_IMAGE_NAME = "face_image_name";
	public static final String COLUMN_BACK_IMAGE_LAST_UPDATE = "back_image_last_update";
	public static final String COLUMN_BACK_IMAGE_LAST_UPDATE_MILI = "back_image_last_update_ms";
	public static final String COLUMN_BACK_IMAGE_SENDED = "back_image_sended";
	public static final String COLUMN_BACK_IMAGE_NAME = "back_image_name";
	public static final String COLUMN_TERMS_ACCEPTED = "terms_accepted";
	public static final String COLUMN_USER_DATA = "user_data";
	public static final String COLUMN_PERMS_NEWS = "requests_permissions_newsletter";
	public static final String COLUMN_PERMS_SMS = "requests_permissions_sms";
	public static final String COLUMN_PERMS_MAIL = "requests_permissions_mail";
	public static final String COLUMN_PERMS_PHONE = "requests_permissions_phone";
	public static final String COLUMN_PERMS_WHATSAPP = "requests_permissions_whatsapp";
	public static final String COLUMN_PERMS_SOCIAL = "requests_permissions_socialmedia";

	/**
	 * Values for the status column. Every read that joins the supplier tables keeps only status >
	 * 0, so CARD_ACTION_DELETED rows stay in the table but vanish from lists. fetchWebServiceData
	 * sends full card fields only when the status is neither CARD_ACTION_DELETED nor
	 * CARD_ACTION_NOTMODIFIED.
	 */
	public static final Integer CARD_ACTION_DELETED = -1;
	public static final Integer CARD_ACTION_NEW = 1;
	public static final Integer CARD_ACTION_INSTANT_NEW = 2;
	public static final Integer CARD_ACTION_MODIFIED = 10;
	public static final Integer CARD_ACTION_NOTMODIFIED = 11;

	/**
	 * Projection map for the search-suggestion queries run through query(); built once when the
	 * class loads and shared by all instances.
	 */
	private static final HashMap<String,String> mColumnMap = buildColumnMap();
	/**
	 * Context from the constructor, used for SharedPreferences, the other table helpers and
	 * starting HelperSyncService.
	 */
	private Context ctx;

	/**
	 * Binds the inherited template to vc_user_cards; this constructor does not call open().
	 */
	public UserCardsTable(Context context) {
		super(context);
		setTable(TABLE_NAME);
		ctx = context;
	}

    /**
     * Translates the column names a search-suggestion caller asks for into SQL on this table. Both
     * suggestion text columns become name, and _id, the intent data id and the shortcut id all
     * become id. Each is aliased back to the requested name, so the cursor exposes the names the
     * caller expects. user_id maps to itself so callers can request it too.
     */
    private static HashMap<String,String> buildColumnMap() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, COLUMN_NAME + " as " +
                SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, COLUMN_NAME + " as " +
                SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put(BaseColumns._ID, COLUMN_ID + " as " +
                BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, COLUMN_ID +
                " as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, COLUMN_ID + " as " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        map.put(COLUMN_USER_ID, COLUMN_USER_ID);
        return map;
    }
	/**
	 * Looks up suggestion columns for the row whose _id equals rowId. The result comes from
	 * query(), so it is either a cursor already on its first row or null when nothing matched.
	 */
	public Cursor getWord(String rowId, String[] columns) {
                UserTable ut = new UserTable(ctx);
                ut.open();
		return query(BaseColumns._ID+ " = ? ", new String[] {rowId}, columns);
    }

    /**
     * Prefix search over card names for the last authenticated user. The argument gets a trailing
     * %, so "Ca" matches "Card" and "Cafe". The user id is turned into a string with +"" because
     * selectionArgs are strings. Returns query()'s result, which is null when nothing matches.
     */
    public Cursor getWordMatches(String query, String[] columns) {

			UserTable ut = new UserTable(ctx);
			ut.open();
			String selection = SearchManager.SUGGEST_COLUMN_TEXT_1 +" like ? AND "+UserCardsTable.COLUMN_USER_ID+"= ?";
			String[] selectionArgs = new String[] {query+"%",ut.fetchLastAuthenticatedUser()+""};

        return query(selection, selectionArgs, columns);
    }
    	
    /**
     * Runs a projection-mapped query on vc_user_cards with no grouping or ordering. The returned
     * cursor is already on its first row. An empty cursor is closed here and null is returned
     * instead, so callers must test for null rather than use moveToFirst to detect emptiness.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(UserCardsTable.TABLE_NAME);

        builder.setProjectionMap(mColumnMap);

        builder.buildQuery(columns,selection,selectionArgs,null,null,null,null);

        Cursor cursor = builder.query(db,
                columns, selection, selectionArgs, null, null, null);

		if (cursor == null) {
		    return null;
		} else if (!cursor.moveToFirst()) {
		    cursor.close();
		    return null;
		}
		return cursor;

    }
	/**
	 * Inserts a row with an explicit local id; the parameter id is written to c_id and cardId to
	 * id. Strings equal to the literal "null" are normalised: supplier and encoding become SQL
	 * NULL, while barcode becomes an empty string, and the barcode filters elsewhere exclude
	 * 'null', '' and NULL alike. Returns the row id from SQLiteDatabase.insert, or -1 on failure.
	 */
	public long insert( int id, int cardId,  int serverCardId, int userId, String name, String supplier, String barcode, String encoding, int enc_local_modif, int status, String date, int has_barcode,int offers_no,int coupons_no, int points, int instant, int terms_accepted, int requests_permissions_newsletter, int requests_permissions_sms, int requests_permissions_mail, int requests_permissions_phone, int requests_permissions_whatsapp, int requests_permissions_socialmedia, String user_data){
	ContentValues vals = new ContentValues();
	vals.put(COLUMN_ID, cardId);
	vals.put(COLUMN_C_ID, id);

	vals.put(COLUMN_SERVER_C_ID, serverCardId);
	vals.put(COLUMN_USER_ID, userId);
	vals.put(COLUMN_NAME, name);
	vals.put(COLUMN_SUPPLIER, "null".equals(supplier)?null:supplier);
	vals.put(COLUMN_BARCODE, "null".equals(barcode)?"":barcode);
	vals.put(COLUMN_ENCODING, "null".equals(encoding)?null:encoding);
	vals.put(COLUMN_ENC_LOCAL_MODIF, enc_local_modif);
	vals.put(COLUMN_STATUS, status);
	vals.put(COLUMN_LAST_UPDATE, date);
	vals.put(COLUMN_HAS_BARCODE, has_barcode);
	vals.put(COLUMN_COUPONS_NO, coupons_no);
	vals.put(COLUMN_OFFERS_NO, offers_no);
	vals.put(COLUMN_POINTS, points);
	vals.put(COLUMN_INSTANT, instant);
	vals.put(COLUMN_TERMS_ACCEPTED, terms_accepted);
	vals.put(COLUMN_USER_DATA, user_data);
	vals.put(COLUMN_PERMS_NEWS, requests_permissions_newsletter);
	vals.put(COLUMN_PERMS_SMS, requests_permissions_sms);
	vals.put(COLUMN_PERMS_MAIL, requests_permissions_mail);
	vals.put(COLUMN_PERMS_PHONE, requests_permissions_phone);
	vals.put(COLUMN_PERMS_WHATSAPP, requests_permissions_whatsapp);
	vals.put(COLUMN_PERMS_SOCIAL, requests_permissions_socialmedia);

	return db.insert(TABLE_NAME, null, vals);
	}
	/**
	 * Same as the other insert but leaves id out of the values; the same "null" normalisation
	 * applies. When serverCardId is 0 the row also gets mobile_date, the current time in whole
	 * seconds: 12,345 ms becomes 12 through integer division. fetchWebServiceData later sends that
	 * value as mobile_date.
	 */
	public long insert( int id, int serverCardId, int userId, String name, String supplier, String barcode, String encoding, int enc_local_modif, int status, String date, int has_barcode,int offers_no,int coupons_no, int points, int instant, int terms_accepted, int requests_permissions_newsletter, int requests_permissions_sms, int requests_permissions_mail, int requests_permissions_phone, int requests_permissions_whatsapp, int requests_permissions_socialmedia,String user_data){
	ContentValues vals = new ContentValues();
	vals.put(COLUMN_C_ID, id);
	vals.put(COLUMN_SERVER_C_ID, serverCardId);
	vals.put(COLUMN_USER_ID, userId);
	vals.put(COLUMN_NAME, name);
	vals.put(COLUMN_SUPPLIER, "null".equals(supplier)?null:supplier);
	vals.put(COLUMN_BARCODE, "null".equals(barcode)?"":barcode);
	vals.put(COLUMN_ENCODING, "null".equals(encoding)?null:encoding);
	vals.put(COLUMN_ENC_LOCAL_MODIF, enc_local_modif);
	vals.put(COLUMN_STATUS, status);
	vals.put(COLUMN_LAST_UPDATE, date);
	vals.put(COLUMN_HAS_BARCODE, has_barcode);
	vals.put(COLUMN_COUPONS_NO, coupons_no);
	vals.put(COLUMN_OFFERS_NO, offers_no);
	vals.put(COLUMN_POINTS, points);
	vals.put(COLUMN_INSTANT, instant);
	vals.put(COLUMN_TERMS_ACCEPTED, terms_accepted);
	vals.put(COLUMN_USER_DATA, user_data);
	vals.put(COLUMN_PERMS_NEWS, requests_permissions_newsletter);
	vals.put(COLUMN_PERMS_SMS, requests_permissions_sms);
	vals.put(COLUMN_PERMS_MAIL, requests_permissions_mail);
	vals.put(COLUMN_PERMS_PHONE, requests_permissions_phone);
	vals.put(COLUMN_PERMS_WHATSAPP, requests_permissions_whatsapp);
	vals.put(COLUMN_PERMS_SOCIAL, requests_permissions_socialmedia);

	if (serverCardId == 0)
		vals.put(COLUMN_MOBILE_DATE, System.currentTimeMillis() / 1000);

	return db.insert(TABLE_NAME, null, vals);
	}

	/**
	 * Removes the row for good, unlike setDeleted, which keeps the row so that fetchWebServiceData
	 * still reports it with its deleted status.
	 */
	public boolean delete(int cardId){
		return db.delete(TABLE_NAME, COLUMN_ID+"="+cardId, null)>0;
	}

	/**
	 * Hard-deletes every row of the user regardless of status; returns true only if at least one
	 * row went.
	 */
	public boolean deleteUserCards(int userId){
		return db.delete(TABLE_NAME, COLUMN_USER_ID+"="+userId, null)>0;
	}

	/**
	 * Soft delete: the row stays with status CARD_ACTION_DELETED, which hides it from the joined
	 * reads and limits its sync entry to id, mobile_status and notes.
	 */
	public boolean setDeleted(int cardId){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_STATUS, CARD_ACTION_DELETED);
		return db.update(TABLE_NAME, vals, COLUMN_ID+"="+cardId, null)>0;
	}

	/**
	 * Changes only the color column. Status and last_update are untouched, so the change is not
	 * flagged as a modification.
	 */
	public boolean setColor(int color,int cardId){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_COLOR, color);
		return db.update(TABLE_NAME, vals, COLUMN_ID+"="+cardId, null)>0;
	}

	/**
	 * Shorthand that stores 1 in terms_accepted.
	 */
	public boolean setTermsAccepted(int cardId){
		return setTermsAccepted(cardId,1);
	}
	/**
	 * Stores val, flags the row CARD_ACTION_MODIFIED and stamps last_update with the current time
	 * in the yyyy-MM-dd HH:mm:ss pattern, so the next sync sends the full card.
	 */
	public boolean setTermsAccepted(int cardId,int val){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_TERMS_ACCEPTED, val);
		vals.put(COLUMN_STATUS, CARD_ACTION_MODIFIED);
		vals.put(COLUMN_LAST_UPDATE, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
		return db.update(TABLE_NAME, vals, COLUMN_ID+"="+cardId, null)>0;
	}

	/**
	 * Reads through fetchCardObj, so a card that is soft-deleted or has no usable barcode yields
	 * "" just like a missing one. Null notes and the literal text "null", in any letter case, are
	 * also reported as "".
	 */
	public String getNotes(int cardId){
		Card c = fetchCardObj(cardId);
		if (c == null)
			return "";
		String t = c.image_notes!=null?c.image_notes:"";
		if (t==null) t="";
		if (t.equalsIgnoreCase("null")) t="";

		return t;
	}

	/**
	 * Local edit of the notes: flags CARD_ACTION_MODIFIED and refreshes last_update, like
	 * setTermsAccepted.
	 */
	public boolean setImageNotes(int cardId,String val){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_IMAGE_NOTES, val);
		vals.put(COLUMN_STATUS, CARD_ACTION_MODIFIED);
		vals.put(COLUMN_LAST_UPDATE, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
		return db.update(TABLE_NAME, vals, COLUMN_ID+"="+cardId, null)>0;
	}

	/**
	 * Writes the notes to every row with this server id and sets CARD_ACTION_NOTMODIFIED without
	 * touching last_update. fetchWebServiceData then sends those rows with id, status and notes
	 * only.
	 */
	public boolean setImageNotesByServerID(int serverCardId,String val){
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_IMAGE_NOTES, val);
		vals.put(COLUMN_STATUS, CARD_ACTION_NOTMODIFIED);
		return db.update(TABLE_NAME, vals, COLUMN_SERVER_C_ID+"="+serverCardId, null)>0;
	}

	
	/**
	 * Lists a user's visible cards (status > 0) with supplier-card and supplier data from two left
	 * joins, so cards without a supplier row still appear with null supplier fields. Unless
	 * includeWithoutBarcode is true, rows whose barcode is NULL, empty or the text 'null' are left
	 * out. Results are sorted by name, ignoring case. The c_id in the result comes from
	 * vc_supplier_cards; by the join condition it equals the card's own c_id whenever a supplier
	 * card matches.
	 */
	public Cursor fetchCards(int userId, boolean includeWithoutBarcode){
		String query = "select color , image_notes , server_c_id , "+
		"vc_user_cards.has_barcode , vc_user_cards.name , "+
		"barcode , vc_user_cards.encoding , supplier , "+
		"vc_supplier_cards.c_id , vc_user_cards.id , "+
		"vc_user_cards.status , vc_user_cards.offers_no , "+
		"vc_user_cards.points , vc_user_cards.coupons_no , "+
		"vc_user_cards.instant,"+
		"s_logo_url"+
		" , "+
		"vc_user_cards.face_image_name , "+
		"vc_user_cards.back_image_name , "+
		"vc_user_cards.terms_accepted , "+

		"vc_supplier_cards.terms_acceptance_required , "+
		"vc_supplier_cards.terms_acceptance_deadline , "+
		"vc_supplier_cards.terms , "+

		"vc_supplier_cards.logo_id , "+

		"vc_supplier_cards.requests_permissions_newsletter , "+
		"vc_supplier_cards.requests_permissions_sms , "+
		"vc_supplier_cards.requests_permissions_mail , "+
		"vc_supplier_cards.requests_permissions_phone , "+
		"vc_supplier_cards.requests_permissions_whatsapp , "+
		"vc_supplier_cards.requests_permissions_socialmedia "+

		"from vc_user_cards"+
		" left join vc_supplier_cards on vc_user_cards.c_id=vc_supplier_cards.c_id"+
		" left join vc_suppliers on vc_supplier_cards.s_id = vc_suppliers.s_id"
		;
		
		query+=" where vc_user_cards.status >0 and user_id="+userId;

		if (!includeWithoutBarcode)
			query+=" and "+COLUMN_BARCODE+"!='null' and "+COLUMN_BARCODE+"!='' and "+COLUMN_BARCODE+" is not null ";

		query+=" order by ";
		query+=TABLE_NAME+"."+COLUMN_NAME +" ";
		query+=" COLLATE NOCASE";
		query+=" ASC ";

		return db.rawQuery(query, null);
	}

	/**
	 * The default listing hides cards without a usable barcode.
	 */
	public Cursor fetchCards(int userId){
		return fetchCards(userId, false);
	}

	/**
	 * Moves the anonymous user's cards to userId inside one transaction. A guest card that
	 * duplicates one the user already has (same c_id and barcode) gives its newer images to that
	 * card and is soft-deleted. Every other guest card is reassigned to userId, and its image
	 * files are renamed from the guest's paths to the ones getCardPicture returns. An exception
	 * inside the loop skips setTransactionSuccessful, so endTransaction rolls back every row
	 * change.
	 */
	public void importGuestCards(int userId){
		Log.d("importGuestCards", "da");
		//transfer guest cards to new user
		open();
		UserTable ut = new UserTable(ctx);
		ut.open();
		int guestUserId = ut.fetchAnonymousUserId();
		ut.close();
		Cursor c = fetchCards(guestUserId, true);
		if (c!=null && c.moveToFirst()){
			db.beginTransaction();
			try {
				do {
					// Looks for an existing card of the target user with the guest card's barcode
					// and c_id; -1 means there is none.
					int obj_id = verifyCardExist(userId, c.getString(c.getColumnIndex(COLUMN_BARCODE)), c.getInt(c.getColumnIndex(COLUMN_C_ID)));
					int status = c.getInt(c.getColumnIndex(COLUMN_STATUS));

					ContentValues vals = new ContentValues();	
					if (obj_id>0) {

						// c1 is the guest card and c2 the existing one. Both need the full image
						// columns, which fetchCards does not select, hence the extra fetchCard
						// reads.
						Cursor c1 = fetchCard(c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)));
						Cursor c2 = fetchCard(obj_id);
						if (c1!=null && c1.moveToFirst() && c2!=null && c2.moveToFirst()){

							// Side 0 moves the face image, side 1 the back image.
							transferImageFromCardToCard(c1, c2, obj_id, c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),guestUserId,0);
							transferImageFromCardToCard(c1, c2, obj_id, c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),guestUserId,1);			

						}
						if (c1!=null)
							c1.close();
						if (c2!=null)
							c2.close();

						// The guest row stays but becomes CARD_ACTION_DELETED, which hides it from
						// every status > 0 read.
						vals.put(COLUMN_STATUS, CARD_ACTION_DELETED);
					}else {

						// No duplicate, so the row changes owner. A face image missing on disk, or
						// one that fails to rename, leaves face_image_name NULL.
						vals.put(COLUMN_USER_ID, userId);

						File f = new File(SerifulStelar.getCardPictureWithUserId(context, c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),0,guestUserId));
						if (f.exists()){
							String new_file_name = SerifulStelar.getCardPicture(context,  c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),0);
							// A path from getCardPicture that contains face_u is replaced by a
							// fresh name from generateCardPictureName under getCardPicturePath().
							// The same check recurs wherever an image is moved.
							if (new_file_name.toLowerCase().contains("face_u"))
								new_file_name = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();

							File t = new File(new_file_name);
							if (f.renameTo(t)){
								vals.put(COLUMN_FACE_IMAGE_NAME, t.getName());
							}else
								vals.putNull(COLUMN_FACE_IMAGE_NAME);
						}else
							vals.putNull(COLUMN_FACE_IMAGE_NAME);


						// Same steps for the back image (side 1).
						f = new File(SerifulStelar.getCardPictureWithUserId(context, c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),1,guestUserId));
						if (f.exists()){
							String new_file_name = SerifulStelar.getCardPicture(context, c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)),1);
							if (new_file_name.toLowerCase().contains("face_u"))
								new_file_name = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
							File t = new File(new_file_name);
							if (f.renameTo(t)){
								vals.put(COLUMN_BACK_IMAGE_NAME, t.getName());
							}else
								vals.putNull(COLUMN_BACK_IMAGE_NAME);
						}else
							vals.putNull(COLUMN_BACK_IMAGE_NAME);

					}

					// Applies either the soft delete or the owner and image-name changes to the
					// guest row, keyed by its local id.
					db.update(TABLE_NAME, vals, COLUMN_ID+"="+c.getInt(c.getColumnIndex(UserCardsTable.COLUMN_ID)), null);
				}while (c.moveToNext());
				db.setTransactionSuccessful();
			}catch (Exception e){

			}
			db.endTransaction();
		}
		if (c!=null)
			c.close();
	}


	/**
	 * Returns the local id of the first row of userId with the given c_id and barcode, or -1 if
	 * there is none. A null barcode is compared as '', and the value is escaped with
	 * sqlEscapeString. Status is not checked, so soft-deleted rows also count as matches.
	 */
	public int verifyCardExist (int userId, String barcode, int cId){
		String query = "select id from "+TABLE_NAME+" where "+UserCardsTable.COLUMN_USER_ID+" = "+userId+" AND "+UserCardsTable.COLUMN_C_ID+" = "+cId+" AND "+UserCardsTable.COLUMN_BARCODE+" = "+DatabaseUtils.sqlEscapeString(barcode == null ? "" : barcode)+" ";
		Cursor c = db.rawQuery(query, null);
		int id = -1;
		if (c!=null && c.getCount()>0){
			c.moveToFirst();
			id = c.getInt(c.getColumnIndex(COLUMN_ID));
		}
		if (c!=null)
			c.close();
		return id;
	}

	/**
	 * Copies one image side from card c1 (local id id_with_new_image, with files under guest_id's
	 * paths) to card id_to_update, which c2 describes. side 1 means back; any other value means
	 * face. Nothing happens unless c1's sended flag for that side is -1. The copy runs when c2 has
	 * no date for that side or c1's date is strictly later; both dates are parsed by
	 * Timestamp.valueOf, which reads the yyyy-MM-dd HH:mm:ss text the image-date writers store.
	 * The target then gets the moved file name (or NULL), c1's flag and c1's date.
	 */
	public void transferImageFromCardToCard(Cursor c1,Cursor c2, int id_to_update, int id_with_new_image, int guest_id,int side){
		String send = COLUMN_FACE_IMAGE_SENDED;
		String date = COLUMN_FACE_IMAGE_LAST_UPDATE;
		String file = COLUMN_FACE_IMAGE_NAME;
		if (side == 1){
			send = COLUMN_BACK_IMAGE_SENDED;
			date = COLUMN_BACK_IMAGE_LAST_UPDATE;
			file = COLUMN_BACK_IMAGE_NAME;
		}
		if (c1.getInt(c1.getColumnIndex(send)) != -1)
			return;
		if (c2.isNull(c2.getColumnIndex(date)) || Timestamp.valueOf(c1.getString(c1.getColumnIndex(date))).getTime() > Timestamp.valueOf(c2.getString(c2.getColumnIndex(date))).getTime() ){
			ContentValues vals = new ContentValues();
			File f1 = new File(SerifulStelar.getCardPictureWithUserId(context, id_with_new_image,side,guest_id));
			if (f1.exists()){
				String new_file_name = SerifulStelar.getCardPicture(context, id_to_update,side);
				if (new_file_name.toLowerCase().contains("face_u"))
					new_file_name = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();

				File t = new File(new_file_name);
				if (f1.renameTo(t)){
					vals.put(file, t.getName());
				}else
					vals.putNull(file);
			}else
				vals.putNull(file);

			vals.put(send, c1.getInt(c1.getColumnIndex(send)));
			vals.put(date, c1.getString(c1.getColumnIndex(date)));

			db.update(TABLE_NAME, vals, COLUMN_ID+"="+id_to_update, null);
		}
	}

	/**
	 * Finds cards whose name sorts strictly before currentCardName, ignoring case, nearest first.
	 * With names Alpha, beta and Gamma and current "beta", the first row is Alpha. Only status > 0
	 * rows of userId count, and barcode is not filtered here. Equal names are excluded, so two
	 * cards with the same name never lead to each other.
	 */
	public Cursor fetchPrevCard(int userId, String currentCardName){
		String query = "select server_c_id , vc_user_cards.has_barcode , vc_user_cards.name , "+
		"barcode , vc_user_cards.encoding , supplier , "+
		"vc_supplier_cards.c_id , vc_user_cards.id , "+
		"vc_user_cards.status,s_logo_url"+
		" from vc_user_cards"+
		" left join vc_supplier_cards on vc_user_cards.c_id=vc_supplier_cards.c_id"+
		" left join vc_suppliers on vc_supplier_cards.s_id = vc_suppliers.s_id";
		
		query+=" where "+UserCardsTable.TABLE_NAME+"."+UserCardsTable.COLUMN_NAME +" <"+DatabaseUtils.sqlEscapeString(currentCardName)+" COLLATE NOCASE";

    	query+=" and vc_user_cards.status >0 and user_id="+userId;
		query+=" order by ";
		query+=TABLE_NAME+"."+COLUMN_NAME;
		query+=" COLLATE NOCASE";
		query+=" DESC ";
		
		return db.rawQuery(query, null);
	}

	/**
	 * Mirror of fetchPrevCard: names strictly after currentCardName, in ascending order. With
	 * Alpha, beta and Gamma and current "beta", the first row is Gamma.
	 */
	public Cursor fetchNextCard(int userId, String currentCardName){
		String query = "select server_c_id , vc_user_cards.has_barcode , vc_user_cards.name , "+
		"barcode , vc_user_cards.encoding , supplier , "+
		"vc_supplier_cards.c_id , vc_user_cards.id , "+
		"vc_user_cards.status,s_logo_url"+
		" from vc_user_cards"+
		" left join vc_supplier_cards on vc_user_cards.c_id=vc_supplier_cards.c_id"+
		" left join vc_suppliers on vc_supplier_cards.s_id = vc_suppliers.s_id";
		
		query+=" where "+UserCardsTable.TABLE_NAME+"."+UserCardsTable.COLUMN_NAME +" >"+DatabaseUtils.sqlEscapeString(currentCardName)+" COLLATE NOCASE";

		query+=" and vc_user_cards.status >0 and user_id="+userId;
		query+=" order by ";
		query+=TABLE_NAME+"."+COLUMN_NAME;
		query+=" COLLATE NOCASE";
		query+=" ASC ";
		
		return db.rawQuery(query, null);
	}
	
	/**
	 * Overwrites the card's data fields. The where clause matches id, user_id and c_id =
	 * supplierCardId, and that same value is also written to c_id. The update therefore only hits
	 * a row whose c_id already equals supplierCardId. supplier, barcode and encoding are stored as
	 * given, without insert's "null" normalisation. Returns true when a row changed.
	 */
	public boolean update(int cardId, int serverCardId, int supplierCardId, int userId, String name, String supplier, String barcode, String encoding, int enc_local_modif, int status, String date, int has_barcode,int points, int instant, int terms_accepted){
		ContentValues args = new ContentValues();
		args.put(COLUMN_NAME, name);
		args.put(COLUMN_C_ID, supplierCardId);
		args.put(COLUMN_SERVER_C_ID, serverCardId);
		args.put(COLUMN_NAME, name);
		args.put(COLUMN_SUPPLIER, supplier);
		args.put(COLUMN_BARCODE, barcode);
		args.put(COLUMN_ENCODING, encoding);
		args.put(COLUMN_ENC_LOCAL_MODIF, enc_local_modif);
		args.put(COLUMN_STATUS, status);
		args.put(COLUMN_LAST_UPDATE, date);
		args.put(COLUMN_HAS_BARCODE, has_barcode);
		args.put(COLUMN_POINTS, points);
		args.put(COLUMN_INSTANT, instant);
		args.put(COLUMN_TERMS_ACCEPTED, terms_accepted);

		Log.d("update", args.toString());

		return db.update(TABLE_NAME, args, COLUMN_C_ID+"="+supplierCardId+" AND "+COLUMN_ID+" = "+cardId+" AND "+COLUMN_USER_ID+" = "+userId, null)>0;
	}
	/**
	 * Zeroes offer and coupon counts on every row of every user; returns false only when the table
	 * is empty.
	 */
	public boolean resetPromo(){
			ContentValues args = new ContentValues();
			args.put(COLUMN_OFFERS_NO, 0);
			args.put(COLUMN_COUPONS_NO, 0);
			return db.update(TABLE_NAME, args, null, null)>0;
	}	
		/**
		 * Sets the counts on every row with this server id, whichever user owns it.
		 */
		public boolean updatePromo( int serverCardId, int offers_no, int coupons_no){
			ContentValues args = new ContentValues();
			args.put(COLUMN_OFFERS_NO, offers_no);
			args.put(COLUMN_COUPONS_NO, coupons_no);
			return db.update(TABLE_NAME, args, COLUMN_SERVER_C_ID+" = "+serverCardId, null)>0;
	}	
	/**
	 * Changes points only; status stays as it is.
	 */
	public boolean updatePoints( int userId, int cardId, int points){
			ContentValues args = new ContentValues();
			args.put(COLUMN_POINTS, points);
			return db.update(TABLE_NAME, args, COLUMN_ID+" = "+cardId+" AND "+COLUMN_USER_ID+" = "+userId, null)>0;

	}

	/**
	 * Reads one row by local id straight from vc_user_cards, with no status or barcode filter and
	 * with every image column; importGuestCards relies on this to see guest rows. The caller must
	 * move to the first row and close the cursor.
	 */
	public Cursor fetchCard(int cardId){
		String[] fields = {COLUMN_COLOR, COLUMN_IMAGE_NOTES, COLUMN_ID, COLUMN_C_ID, COLUMN_SERVER_C_ID, COLUMN_NAME, COLUMN_SUPPLIER, COLUMN_BARCODE, COLUMN_ENCODING, COLUMN_ENC_LOCAL_MODIF, COLUMN_STATUS, COLUMN_LAST_UPDATE, COLUMN_HAS_BARCODE, COLUMN_INSTANT, COLUMN_FACE_IMAGE_LAST_UPDATE, COLUMN_FACE_IMAGE_LAST_UPDATE_MILI, COLUMN_FACE_IMAGE_SENDED, COLUMN_FACE_IMAGE_NAME, COLUMN_BACK_IMAGE_LAST_UPDATE, COLUMN_BACK_IMAGE_LAST_UPDATE_MILI, COLUMN_BACK_IMAGE_SENDED, COLUMN_BACK_IMAGE_NAME, COLUMN_TERMS_ACCEPTED, COLUMN_USER_DATA};
		String where = COLUMN_ID+"="+cardId;
		return db.query(TABLE_NAME, fields, where, null, null, null, null);
	}	

	/**
	 * Builds a Card from the joined row for a local id. Returns null when the row is missing, has
	 * status <= 0, or lacks a usable barcode (NULL, '' or 'null'). The cursor is closed before
	 * returning.
	 */
	public Card fetchCardObj(int cardId){
		String query = "select color , "+
		"server_c_id , vc_user_cards.has_barcode , vc_user_cards.name , "+
		"barcode , vc_user_cards.encoding , supplier , "+
		"vc_supplier_cards.c_id , "+
		"image_notes , "+
		"vc_user_cards.id , "+
		"vc_user_cards.status , "+
		"vc_user_cards.offers_no , "+
		"vc_user_cards.points , "+
		"vc_user_cards.instant , "+
		"vc_user_cards.back_image_name , "+
		"vc_user_cards.face_image_name , "+
		"vc_user_cards.coupons_no,"+
		"vc_user_cards.requests_permissions_newsletter,"+
		"vc_user_cards.requests_permissions_sms,"+
		"vc_user_cards.requests_permissions_mail,"+
		"vc_user_cards.requests_permissions_phone,"+
		"vc_user_cards.requests_permissions_whatsapp,"+
		"vc_user_cards.requests_permissions_socialmedia,"+
		"s_logo_url,"+
		"vc_user_cards.terms_accepted,"+
		"vc_supplier_cards.terms_acceptance_required,"+
		"vc_supplier_cards.terms_acceptance_deadline "+
		"from vc_user_cards"+
		" left join vc_supplier_cards on vc_user_cards.c_id=vc_supplier_cards.c_id"+
		" left join vc_suppliers on vc_supplier_cards.s_id = vc_suppliers.s_id"
		;
		
		query+=" where vc_user_cards.status >0 and id="+cardId;

			// Unlike fetchCards, this barcode filter always applies.
			query+=" and "+COLUMN_BARCODE+"!='null' and "+COLUMN_BARCODE+"!='' and "+COLUMN_BARCODE+" is not null ";

		query+="order by ";
		query+=TABLE_NAME+"."+COLUMN_NAME +" ";
		query+=" COLLATE NOCASE";
		query+=" ASC ";

		SQLiteDatabase db = this.db;
		Card c = null;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
            c = new Card(cursor); 
        }
        if (cursor != null)
            cursor.close();
	return c;
	}
	
	/**
	 * Returns every row with this c_id, across all users and statuses; the caller owns the cursor.
	 */
	public Cursor fetchCardBySupplierCardId(int cardId){
		String[] fields = {COLUMN_IMAGE_NOTES, COLUMN_ID, COLUMN_C_ID, COLUMN_SERVER_C_ID, COLUMN_NAME, COLUMN_SUPPLIER, COLUMN_BARCODE, COLUMN_ENCODING, COLUMN_ENC_LOCAL_MODIF, COLUMN_STATUS, COLUMN_LAST_UPDATE, COLUMN_HAS_BARCODE};
		String where = COLUMN_C_ID+"="+cardId;
		return db.query(TABLE_NAME, fields, where, null, null, null, null);
	}	

	/**
	 * True when the user held in SerifulStelar.userId has a visible card (status > 0) for this
	 * supplier card. It calls open() itself, so it works on a fresh instance.
	 */
	public boolean hasCard(int supplierCardId){
		open();
		String[] fields = {COLUMN_ID};
		String where = COLUMN_C_ID+"="+supplierCardId+" AND "+
		COLUMN_STATUS+">0 AND "+
		COLUMN_USER_ID+"="+SerifulStelar.userId;
		Cursor c = db.query(TABLE_NAME, fields, where, null, null, null, null);
		if (c!=null && c.moveToFirst()) {
				c.close();
				return true;
			}
		c.close();
		return false;
	}
	
	/**
	 * Same lookup as hasCard, with a three-way answer. It returns 2 when the first matching row
	 * has a real barcode, and 1 when that barcode is NULL, empty or 'null' in any letter case. It
	 * returns -1 when the user has no visible card for this supplier card.
	 */
	public int hasCardOrRequest(int supplierCardId){
		open();
		String[] fields = {COLUMN_ID,COLUMN_BARCODE};
		String where = COLUMN_C_ID+"="+supplierCardId+" AND "+
		COLUMN_STATUS+">0 AND "+
		COLUMN_USER_ID+"="+SerifulStelar.userId;
		Cursor c = db.query(TABLE_NAME, fields, where, null, null, null, null);
		int result;
		if (c!=null && c.moveToFirst()) {
				String code = c.getString(c.getColumnIndex(COLUMN_BARCODE));
			if (code!=null && !code.equalsIgnoreCase("null") && !code.equalsIgnoreCase( ""))
				result = 2;
			else 
				result = 1;
			}
		else
			result = -1;
		c.close();
			return result;
	}

	/**
	 * Stores a new encoding and sets enc_local_modif to 1, together with CARD_ACTION_MODIFIED and
	 * a fresh last_update, so the change is sent on the next sync.
	 */
	public boolean updateEncoding(long cardId,String newEncoding){
		ContentValues args = new ContentValues();
		args.put(COLUMN_ENCODING, newEncoding);
		args.put(COLUMN_ENC_LOCAL_MODIF, 1);
		args.put(COLUMN_STATUS, CARD_ACTION_MODIFIED);
		args.put(COLUMN_LAST_UPDATE, AppDelegate.now("yyyy-MM-dd HH:mm:ss"));
		
		String where = COLUMN_ID+"="+cardId;
		
		return db.update(TABLE_NAME, args, where, null)>0;
	}
	
	/**
	 * Increments in SQL, so no prior read is needed. A NULL views value stays NULL, because NULL+1
	 * is NULL in SQLite.
	 */
	public void incrementViews(int cardId){
		String query = "update vc_user_cards set views=views+1 where id="+cardId;
		db.execSQL(query);
	}

	/**
	 * Zeroes a user's counters; the views>0 condition limits the write to rows that were counted.
	 */
	public void resetViews(int userId){
		String query = "update vc_user_cards set views=0 where user_id="+userId+" and views>0 ";
		db.execSQL(query);
	}

	/**
	 * Collects per-card view counts for rows of userId with views > 0 into {"cards":[{id,
	 * supplier_id, supplier_card_id, views}]}, where id is the server card id. When no row
	 * qualifies, the object comes back empty, with no cards key. Exceptions are swallowed and
	 * leave whatever was built so far.
	 */
	public JSONObject fetchViewsData(int userId){
		String[] fields = {COLUMN_IMAGE_NOTES,COLUMN_SERVER_C_ID,COLUMN_SUPPLIER,COLUMN_C_ID,COLUMN_VIEWS};
		String where = COLUMN_USER_ID+"="+userId+" and "+COLUMN_VIEWS+">0 ";
		Cursor c = db.query(TABLE_NAME, fields, where, null, null, null, null);
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONObject o;
		try {
			if (c!=null && c.moveToFirst()) {

				do {
				o = new JSONObject();
				o.put("id", c.getInt(c.getColumnIndex(COLUMN_SERVER_C_ID)));
				o.put("supplier_id", c.getInt(c.getColumnIndex(COLUMN_SUPPLIER)));
				o.put("supplier_card_id", c.getInt(c.getColumnIndex(COLUMN_C_ID)));
				o.put("views", c.getInt(c.getColumnIndex(COLUMN_VIEWS)));
				arr.put(o);

				}while (c.moveToNext());
				c.close();

			obj.put("cards", arr);

			}else{
				if (c!=null){
				c.close();
				}
			}
		}catch (Exception e){

		}
	return obj;
	}

	
	/**
	 * Builds the JSON string for a sync request. Every row of the user is included, soft-deleted
	 * ones too. cards maps each local id, as a string, to the server id, mobile_status and any
	 * meaningful image_notes, and fuller objects add name, code, encoding, supplier, flags,
	 * permissions and user_data. Top-level keys then add sync timestamps, terms and privacy
	 * versions, user fields, app info, country info and, for a non-guest, the guest login token. A
	 * JSONException in the first block stops the remaining keys of that block.
	 */
	public String fetchWebServiceData(int userId){
		String[] fields = {COLUMN_IMAGE_NOTES,COLUMN_SERVER_C_ID,COLUMN_NAME,COLUMN_BARCODE,COLUMN_ENCODING,COLUMN_SUPPLIER,COLUMN_C_ID,COLUMN_ID,COLUMN_STATUS,COLUMN_HAS_BARCODE,COLUMN_INSTANT,COLUMN_TERMS_ACCEPTED,COLUMN_USER_DATA,COLUMN_PERMS_NEWS,COLUMN_PERMS_SMS,COLUMN_PERMS_MAIL,COLUMN_PERMS_PHONE,COLUMN_PERMS_WHATSAPP,COLUMN_PERMS_SOCIAL,COLUMN_MOBILE_DATE};
		String where = COLUMN_USER_ID+"="+userId;
		Cursor c = db.query(TABLE_NAME, fields, where, null, null, null, null);
		JSONObject cardsObj = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		try {

			if (c!=null && c.moveToFirst()) {

				int columnIndex;
				do {

				JSONObject obj = new JSONObject();
				obj.put("id", c.getInt(c.getColumnIndex(COLUMN_SERVER_C_ID)));

				int cStatus = c.getInt(c.getColumnIndex(COLUMN_STATUS));

				obj.put("mobile_status",cStatus);

					String notes = c.getString(c.getColumnIndex(COLUMN_IMAGE_NOTES));
					if (notes!=null && notes.length()>0 && !notes.equalsIgnoreCase("null"))
									obj.put("image_notes", notes);
				// For CARD_ACTION_DELETED and CARD_ACTION_NOTMODIFIED rows the object stops at id,
				// mobile_status and image_notes.
				if (cStatus != CARD_ACTION_DELETED && cStatus != CARD_ACTION_NOTMODIFIED){

				obj.put("name", c.getString(c.getColumnIndex(COLUMN_NAME)));
				obj.put("code", c.getString(c.getColumnIndex(COLUMN_BARCODE)));
				obj.put("encoding", ActivityChooseBarcode.local2serverBarcodeFormat(c.getString(c.getColumnIndex(COLUMN_ENCODING))));
				obj.put("supplier", c.getInt(c.getColumnIndex(COLUMN_SUPPLIER)));
				obj.put("card_id", c.getInt(c.getColumnIndex(COLUMN_C_ID)));
				columnIndex = c.getColumnIndex(COLUMN_HAS_BARCODE);
				// has_barcode is sent as a boolean: any value above 0 becomes true.
				obj.put("has_barcode",c.getInt(columnIndex)>0);
	columnIndex = c.getColumnIndex(COLUMN_INSTANT);
				obj.put("card_type", 1);
	obj.put("instant", c.getInt(columnIndex));
				obj.put("mobile_date", c.getInt(c.getColumnIndex(COLUMN_MOBILE_DATE)));

	// permission values of 2 are not sent
	int perms_news = c.getInt(c.getColumnIndex(COLUMN_PERMS_NEWS));
	int perms_sms = c.getInt(c.getColumnIndex(COLUMN_PERMS_SMS));
	int perms_mail = c.getInt(c.getColumnIndex(COLUMN_PERMS_MAIL));
	int perms_phone = c.getInt(c.getColumnIndex(COLUMN_PERMS_PHONE));
	int perms_whatsapp = c.getInt(c.getColumnIndex(COLUMN_PERMS_WHATSAPP));
	int perms_social = c.getInt(c.getColumnIndex(COLUMN_PERMS_SOCIAL));
	
	if (perms_news != 2)
	obj.put("accept_newsletter", getAcc(perms_news));
	if (perms_sms != 2)
	obj.put("accept_sms", getAcc(perms_sms));
	if (perms_mail != 2)
	obj.put("accept_mail", getAcc(perms_mail));
	if (perms_phone != 2)
	obj.put("accept_phone", getAcc(perms_phone));
	if (perms_whatsapp != 2)
	obj.put("accept_whatsapp", getAcc(perms_whatsapp));
	if (perms_social != 2)
	obj.put("accept_socialmedia", getAcc(perms_social));

		obj.put("terms_accepted", c.getInt(c.getColumnIndex(COLUMN_TERMS_ACCEPTED)));

		String userData = c.getString(c.getColumnIndex(COLUMN_USER_DATA));
	// user_data is sent as a nested JSON object. Text that does not parse is replaced by an empty
	// string, and a NULL column leaves the key out.
	if (userData != null){
		try {

				obj.put("user_data", new JSONObject(userData));

		}catch(Exception e){
				obj.put("user_data", "");
		}
	}

				}

		// Keys are local ids, so rows that share a server id, such as 0 for cards inserted without
		// one, still get separate entries.
		cardsObj.put(""+c.getInt(c.getColumnIndex(COLUMN_ID)), obj);

				}while (c.moveToNext());

			jsonObj.put("cards", cardsObj);

			}else{
				// With no rows, cards is an empty string rather than an empty object.
				jsonObj.put("cards", "");
			}

		// lastSyncTimestampGeneral defaults to 0 when it was never stored. The terms and privacy
		// versions are looked up under keys suffixed with the lower-cased SerifulStelar.lang, and
		// default to "".
		SharedPreferences prefs = ctx.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
		jsonObj.put("lastSyncTimestampGeneral", prefs.getLong("lastGeneralServerSync", 0));
String terms_date_key = "termsandconds"+SerifulStelar.lang.toLowerCase();
String privacy_version_key = "privacypolicy"+SerifulStelar.lang.toLowerCase();
	
		jsonObj.put("terms_version", prefs.getString(terms_date_key, ""));
		jsonObj.put("privacy_version", prefs.getString(privacy_version_key, ""));

		}catch (JSONException e){

		}

	// The card cursor is done; the user row supplies the next fields.
	c.close();
		UserTable ut = new UserTable(ctx);
		ut.open();
		Cursor cur = ut.fetchUser(userId);

		// When the user row exists, last_sync and both notification fields are copied as strings,
		// and app_version is this package's versionCode. A failure here is printed and does not
		// stop the form-data step.
		if (cur!=null && cur.moveToFirst()){
			try {
				jsonObj.put("lastSyncTimestamp", cur.getString(cur.getColumnIndex("last_sync")));
				jsonObj.put("notifications_viewed", cur.getString(cur.getColumnIndex("viewed_notifications")));
				jsonObj.put("notifications_received", cur.getString(cur.getColumnIndex("received_notifications")));
			// operating system id
				jsonObj.put("os", 3);
			// version code of the installed app
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				jsonObj.put("app_version", info.versionCode);


			}catch(JSONException e){
				e.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			// form_data is attached as userData only when the user row's modified value is above
			// 0; text that does not parse is printed and skipped.
			int _userModified = cur.getInt(cur.getColumnIndex("modified"));
			if (_userModified > 0){
				try {
					jsonObj.put("userData", new JSONObject(cur.getString(cur.getColumnIndex("form_data"))));
					}catch(JSONException e){
							e.printStackTrace();
						}
			}
		}
		cur.close();

		CitiesTable ct = new CitiesTable(ctx);
		ct.open();

		try {
			jsonObj.put("country_info", ct.fetchSyncInfo());
		} catch (JSONException e1) {
		}
		ct.close();

		// The guest token is added when SerifulStelar.guest is 0 or negative.
		if (!(SerifulStelar.guest>0)){

			try {
					jsonObj.put("guestAuthToken", ut.fetchAnonymousUserLoginToken());
			}catch (JSONException e) {}

		}
		ut.close();

	// isnewAppVersion both checks and records the stored value, so only the first request after
	// that value is raised gets both timestamps replaced by "10"; later calls leave them alone.
	if (isnewAppVersion()){
		try {
			jsonObj.put("lastSyncTimestamp", "10");
			jsonObj.put("lastSyncTimestampGeneral", "10");
		}catch (JSONException e){}
	}


	Log.d("debug","request sync");

	return jsonObj.toString();
	}


	/**
	 * Sets the face or back file name for a card. While isAccesible() is false it calls open() and
	 * sleeps 10 s, giving up the wait after 12 sleeps (about 120 s). It then tries the update up
	 * to 6 times, retrying only on SQLiteException and reporting each one to Crashlytics. Returns
	 * true only when a row changed.
	 */
	public boolean updateCardImageName(long cardId, boolean faceImage,String imageName){
		ContentValues vals = new ContentValues();

			if (faceImage)
				vals.put(COLUMN_FACE_IMAGE_NAME, imageName);
			else
				vals.put(COLUMN_BACK_IMAGE_NAME, imageName);

		String where = COLUMN_ID+"="+cardId;

		boolean res = false;


		// wait for the database to become accessible
		Integer counter = 0;
		while (!isAccesible()){
			open();
			if (counter >= 12)
				break;
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}
			counter++;
		}

		counter = 0;
        // A normal return from update ends the loop whether or not a row matched; only an
        // exception leads to another attempt.
        while (counter < 6){
			try {
				if (db.update(TABLE_NAME, vals, where, null)>0)
					res = true;
				break;
			} catch (SQLiteException s) {
				FirebaseCrashlytics.getInstance().recordException(s);
				counter++;
			}
		}

		return res;
	}

	/**
	 * Records the face image's change time, its send flag and its millisecond value. The time is
	 * formatted as yyyy-MM-dd HH:mm:ss, the form Timestamp.valueOf parses in the transfer methods.
	 * Uses the same wait and retry loops as updateCardImageName.
	 */
	public boolean updateFaceImageLastUpdate(long cardId, Date date,int send,long mili){

			SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ContentValues vals = new ContentValues();
		vals.put(COLUMN_FACE_IMAGE_LAST_UPDATE, dateformatter.format(date.getTime()));
		vals.put(COLUMN_FACE_IMAGE_SENDED, send);
		vals.put(COLUMN_FACE_IMAGE_LAST_UPDATE_MILI, mili);

		String where = COLUMN_ID+"="+cardId;


		boolean res = false;
		// updated means the statement ran and res means it changed a row; they differ when no row
		// has this id.
		boolean updated = false;

		Integer counter = 0;
		while (!isAccesible()){
			open();
			if (counter >= 12)
				break;
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}
			counter++;
		}

		counter = 0;
        while (counter < 6){
			try {
				if (db.update(TABLE_NAME, vals, where, null)>0)
					res = true;
				updated = true;
				break;
			} catch (SQLiteException s) {
				FirebaseCrashlytics.getInstance().recordException(s);
				counter++;
			}
		}


		// every attempt failed: hand the update over to the sync service
		if (!updated){
			try {
			// Extras carry type image_face, the card id as a long, mils and send. A failure to
			// start the service is ignored, and the method returns false.
			Intent i = new Intent(ctx, HelperSyncService.class);
			i.putExtra("type", "image_face");
			i.putExtra("id", cardId);
			i.putExtra("mils", mili);
			i.putExtra("send", send);
			ctx.startService(i);
			} catch (Exception e) {

			}
		}

	return res;
	}
	
	/**
	 * Back-image twin of updateFaceImageLastUpdate. It writes the back_* columns and, after six
	 * failed attempts, starts HelperSyncService with type image_back.
	 */
	public boolean updateBackImageLastUpdate(long cardId, Date date, int send, long mili){
			SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ContentValues vals = new ContentValues();
		vals.put(COLUMN_BACK_IMAGE_LAST_UPDATE, dateformatter.format(date.getTime()));
		vals.put(COLUMN_BACK_IMAGE_SENDED, send);
		vals.put(COLUMN_BACK_IMAGE_LAST_UPDATE_MILI, mili);

		String where = COLUMN_ID+"="+cardId;


		boolean res = false;
		boolean updated = false;

		Integer counter = 0;
		while (!isAccesible()){
			open();
			if (counter >= 12)
				break;
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}
			counter++;
		}

		counter = 0;
        while (counter < 6){
			try {
				if (db.update(TABLE_NAME, vals, where, null)>0)
					res = true;
				updated = true;
				break;
			} catch (SQLiteException s) {
				FirebaseCrashlytics.getInstance().recordException(s);
				counter++;
			}
		}

		// every attempt failed: hand the update over to the sync service
		if (!updated){
			try {
			Intent i = new Intent(ctx, HelperSyncService.class);
			i.putExtra("type", "image_back");
			i.putExtra("id", cardId);
			i.putExtra("mils", mili);
			i.putExtra("send", send);
			ctx.startService(i);
			} catch (Exception e) {

			}
		}

	return res;
	}

	/**
	 * Reads rows by server id without a status filter; a server id of 0 can match many local
	 * cards.
	 */
	public Cursor fetchCardByServerCardId(int serverCardId){
		String[] fields = {COLUMN_IMAGE_NOTES, COLUMN_ID, COLUMN_C_ID, COLUMN_SERVER_C_ID, COLUMN_NAME, COLUMN_SUPPLIER, COLUMN_BARCODE, COLUMN_ENCODING, COLUMN_ENC_LOCAL_MODIF, COLUMN_STATUS, COLUMN_LAST_UPDATE, COLUMN_HAS_BARCODE, COLUMN_INSTANT, COLUMN_FACE_IMAGE_LAST_UPDATE, COLUMN_FACE_IMAGE_LAST_UPDATE_MILI, COLUMN_FACE_IMAGE_SENDED, COLUMN_BACK_IMAGE_LAST_UPDATE, COLUMN_BACK_IMAGE_LAST_UPDATE_MILI, COLUMN_BACK_IMAGE_SENDED};
		String where = COLUMN_SERVER_C_ID+"="+serverCardId;
		return db.query(TABLE_NAME, fields, where, null, null, null, null);
	}

	/**
	 * Selects cards already known to the server (server_c_id <> 0) that have an image side flagged
	 * -1. In strict mode that side must also have a NULL last-update date; otherwise any -1 flag
	 * qualifies.
	 */
	public Cursor fetchCardsForImageUpdate(int userId, boolean strict){
		String[] fields = {COLUMN_IMAGE_NOTES, COLUMN_ID, COLUMN_C_ID, COLUMN_SERVER_C_ID, COLUMN_FACE_IMAGE_LAST_UPDATE, COLUMN_FACE_IMAGE_LAST_UPDATE_MILI, COLUMN_FACE_IMAGE_SENDED, COLUMN_BACK_IMAGE_LAST_UPDATE, COLUMN_BACK_IMAGE_LAST_UPDATE_MILI, COLUMN_BACK_IMAGE_SENDED};
		String where = " "+COLUMN_SERVER_C_ID+" <> 0 AND (("+COLUMN_FACE_IMAGE_SENDED+" = -1 AND "+COLUMN_FACE_IMAGE_LAST_UPDATE+" IS NULL ) OR ("+COLUMN_BACK_IMAGE_SENDED+" = -1 AND "+COLUMN_BACK_IMAGE_LAST_UPDATE+" IS NULL ))";

		if (!strict)
			where = " "+COLUMN_SERVER_C_ID+" <> 0 AND ("+COLUMN_FACE_IMAGE_SENDED+" = -1 OR "+COLUMN_BACK_IMAGE_SENDED+" = -1 )";


		return db.query(TABLE_NAME, fields, where, null, null, null, null);
	}

	/**
	 * Stores the raw text, which fetchWebServiceData later parses as JSON; status is not changed.
	 */
	public void setUserData(int cardId, String user_data) {
			ContentValues vals = new ContentValues();
			vals.put(COLUMN_USER_DATA, user_data);

			db.update(TABLE_NAME, vals, UserCardsTable.COLUMN_ID+"="+cardId, null);
	}

	/**
	 * Returns the user_data text of the first row with this id, or null when there is no such row
	 * or the column is NULL.
	 */
	public String getUserData(int cardId){
String[] fields = {COLUMN_USER_DATA};

		Cursor c = db.query(TABLE_NAME, fields, UserCardsTable.COLUMN_ID+"="+cardId, null, null, null, null);
                if (c.moveToNext()){

String data = c.getString(c.getColumnIndex(UserCardsTable.COLUMN_USER_DATA));
c.close();
return data;
}
c.close();
return null;
	}


	/**
	 * For a card with a face or back flag of -1, finds another row of the same user with the same
	 * c_id and barcode and hands each pending side to it. The image file is renamed to that row's
	 * picture name, and the -1 flag, date and millisecond value are copied. A side moves only when
	 * the other row has no date for it or an earlier one. Only the first other row is used, and
	 * this card's own row is not changed.
	 */
	public void transferCardImage(int cardId){
		String query = "select face_image_sended, back_image_sended, user_id, c_id, barcode, face_image_name, back_image_name, face_image_last_update, back_image_last_update, face_image_last_update_ms, back_image_last_update_ms from vc_user_cards where id = "+cardId+" ";
		Cursor c = db.rawQuery(query, null);
		if (c!=null && c.moveToFirst()){
			if ((c.getInt(c.getColumnIndex(COLUMN_FACE_IMAGE_SENDED)) == -1) || (c.getInt(c.getColumnIndex(COLUMN_BACK_IMAGE_SENDED)) == -1) ){
				// find the same card stored under another id
				query = "select id, face_image_last_update, face_image_last_update_ms, face_image_name, back_image_last_update, back_image_last_update_ms, back_image_name from vc_user_cards where user_id = "+c.getInt(c.getColumnIndex(COLUMN_USER_ID))+" AND c_id = "+c.getInt(c.getColumnIndex(COLUMN_C_ID))+" AND barcode = "+DatabaseUtils.sqlEscapeString(c.getString(c.getColumnIndex(COLUMN_BARCODE)))+" AND id != "+cardId+" ";
				Cursor c1 = db.rawQuery(query, null);
				if (c1!=null && c1.moveToFirst()){
					ContentValues vals = new ContentValues();
					if (c.getInt(c.getColumnIndex(COLUMN_FACE_IMAGE_SENDED)) == -1){
					// The face image moves to the other row when that row has no face date or its
					// date is earlier than this card's.
					if (c1.isNull(c1.getColumnIndex(COLUMN_FACE_IMAGE_LAST_UPDATE)) || Timestamp.valueOf(c1.getString(c1.getColumnIndex(COLUMN_FACE_IMAGE_LAST_UPDATE))).getTime() < Timestamp.valueOf(c.getString(c.getColumnIndex(COLUMN_FACE_IMAGE_LAST_UPDATE))).getTime() ){

						// A missing name or file sets the target name to NULL. A failed rename
						// keeps this card's file name, so the other row points at the file that
						// still exists.
						if (!c.isNull(c.getColumnIndex(COLUMN_FACE_IMAGE_NAME))){
							File f = new File(SerifulStelar.getCardPicturePath()+c.getString(c.getColumnIndex(COLUMN_FACE_IMAGE_NAME)));
							if (f.exists()){
								String new_file_name = SerifulStelar.getCardPicture(context, c1.getInt(c1.getColumnIndex(COLUMN_ID)),0);
								if (new_file_name.toLowerCase().contains("face_u"))
									new_file_name = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();

								File t = new File(new_file_name);
								if (f.renameTo(t)){
									vals.put(COLUMN_FACE_IMAGE_NAME, t.getName());
								}else
									vals.put(COLUMN_FACE_IMAGE_NAME, c.getString(c.getColumnIndex(COLUMN_FACE_IMAGE_NAME)));
							}else
								vals.putNull(COLUMN_FACE_IMAGE_NAME);
						}else
								vals.putNull(COLUMN_FACE_IMAGE_NAME);
					
						vals.put(COLUMN_FACE_IMAGE_SENDED, -1);
						vals.put(COLUMN_FACE_IMAGE_LAST_UPDATE, c.getString(c.getColumnIndex(COLUMN_FACE_IMAGE_LAST_UPDATE)));
						vals.put(COLUMN_FACE_IMAGE_LAST_UPDATE_MILI, c.getLong(c.getColumnIndex(COLUMN_FACE_IMAGE_LAST_UPDATE_MILI)));
					}
				}

				// Same rules for the back side.
				if (c.getInt(c.getColumnIndex(COLUMN_BACK_IMAGE_SENDED)) == -1){
					if (c1.isNull(c1.getColumnIndex(COLUMN_BACK_IMAGE_LAST_UPDATE)) ||  Timestamp.valueOf(c1.getString(c1.getColumnIndex(COLUMN_BACK_IMAGE_LAST_UPDATE))).getTime() < Timestamp.valueOf(c.getString(c.getColumnIndex(COLUMN_BACK_IMAGE_LAST_UPDATE))).getTime() ){

						if (!c.isNull(c.getColumnIndex(COLUMN_BACK_IMAGE_NAME))){
							File f = new File(SerifulStelar.getCardPicturePath()+c.getString(c.getColumnIndex(COLUMN_BACK_IMAGE_NAME)));
							if (f.exists()){
								String new_file_name = SerifulStelar.getCardPicture(context, c1.getInt(c1.getColumnIndex(COLUMN_ID)),1);
								if (new_file_name.toLowerCase().contains("face_u"))
									new_file_name = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();

								File t = new File(new_file_name);
								if (f.renameTo(t)){
									vals.put(COLUMN_BACK_IMAGE_NAME, t.getName());
								}else
									vals.put(COLUMN_BACK_IMAGE_NAME, c.getString(c.getColumnIndex(COLUMN_BACK_IMAGE_NAME)));
							}else
								vals.putNull(COLUMN_BACK_IMAGE_NAME);
						}else
								vals.putNull(COLUMN_BACK_IMAGE_NAME);

						vals.put(COLUMN_BACK_IMAGE_SENDED, -1);
						vals.put(COLUMN_BACK_IMAGE_LAST_UPDATE, c.getString(c.getColumnIndex(COLUMN_BACK_IMAGE_LAST_UPDATE)));
						vals.put(COLUMN_BACK_IMAGE_LAST_UPDATE_MILI, c.getLong(c.getColumnIndex(COLUMN_BACK_IMAGE_LAST_UPDATE_MILI)));
					}
				}
				// Nothing is written when neither side qualified.
				if (vals.size() > 0)
					db.update(TABLE_NAME, vals, COLUMN_ID+"="+c1.getInt(c1.getColumnIndex(COLUMN_ID)), null);
				c1.close();
				}else if (c1!=null)
					c1.close();
			}
		}
		if (c!=null)
			c.close();
	}

	/**
	 * Compares the number stored under app_v_123 with app_version, and overwrites it with
	 * app_version before answering. With nothing stored the read gives 0, so the first call
	 * returns true (160 > 0). Every later call reads 160 back and returns false until app_version
	 * is raised. commit() writes synchronously.
	 */
	public  boolean isnewAppVersion(){
		int app_v_key = 123;
		int app_version = 160;
		SharedPreferences prefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
		int prefs_app_v = prefs.getInt("app_v_"+app_v_key, 0);
		prefs.edit().putInt("app_v_"+app_v_key, app_version).commit();
		if (app_version > prefs_app_v)
			return true;
		return false;
	}


	/**
	 * Same as fetchCardObj but selects by server_c_id. When several visible rows share that server
	 * id, the one whose name sorts first, ignoring case, is used.
	 */
	public Card fetchCardObjServerId(int serverCardId){
		String query = "select "+
		"server_c_id , "+
		"vc_user_cards.has_barcode , vc_user_cards.name , "+
		"barcode , vc_user_cards.encoding , "+
		"image_notes , "+
		"supplier , "+
		"vc_supplier_cards.c_id , "+
		"vc_user_cards.id , "+
		"vc_user_cards.status , "+
		"vc_user_cards.offers_no , "+
		"vc_user_cards.points , "+
		"vc_user_cards.instant , "+
		"vc_user_cards.back_image_name , "+
		"vc_user_cards.face_image_name , "+
		"vc_user_cards.coupons_no,"+
		"vc_user_cards.requests_permissions_newsletter,"+
		"vc_user_cards.requests_permissions_sms,"+
		"vc_user_cards.requests_permissions_mail,"+
		"vc_user_cards.requests_permissions_phone,"+
		"vc_user_cards.requests_permissions_whatsapp,"+
		"vc_user_cards.requests_permissions_socialmedia,"+
		"s_logo_url,"+
		"vc_user_cards.terms_accepted,"+
		"vc_supplier_cards.terms_acceptance_required,"+
		"vc_supplier_cards.terms_acceptance_deadline "+
		"from vc_user_cards"+
		" left join vc_supplier_cards on vc_user_cards.c_id=vc_supplier_cards.c_id"+
		" left join vc_suppliers on vc_supplier_cards.s_id = vc_suppliers.s_id"
		;
		
		query+=" where vc_user_cards.status >0 and "+UserCardsTable.COLUMN_SERVER_C_ID+"="+serverCardId;

			query+=" and "+COLUMN_BARCODE+"!='null' and "+COLUMN_BARCODE+"!='' and "+COLUMN_BARCODE+" is not null ";

		query+="order by ";
		query+=TABLE_NAME+"."+COLUMN_NAME +" ";
		query+=" COLLATE NOCASE";
		query+=" ASC ";

		SQLiteDatabase db = this.db;
		Card c = null;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
            c = new Card(cursor); 
        }
        if (cursor != null)
            cursor.close();
	return c;
	}
	/**
	 * Counts every row of the user whatever its status, soft-deleted cards included; returns 0
	 * when the query yields no row.
	 */
	public  int getCardsCount(int userId){
		String query2 = "SELECT COUNT(id) as count1 from "+TABLE_NAME+" WHERE "+COLUMN_USER_ID+" = " + userId;
		Cursor c = db.rawQuery(query2, null);
		int cardsCount = 0;
		if (c != null && c.moveToFirst()){
			cardsCount = c.getInt(c.getColumnIndex("count1"));
			c.close();
		}

		return cardsCount;
	}

	/**
	 * Returns the permission value unchanged, so fetchWebServiceData sends the stored integers as
	 * they are.
	 */
	private int getAcc(int value) {
		return value;
	}
}
