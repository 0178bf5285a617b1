/*
 * Reads and writes the supplier card catalogue and maps rows to Card objects or raw cursors. The
 * write methods are insert and update for a core subset of columns, and insertReplace, which
 * overwrites whole rows. fetchAll joins cards to vc_suppliers and filters them by country and
 * status for listing. fetchCardObject and fetchCardObjectBySuplier open the database and copy one
 * row into a Card. The cursor-returning methods leave closing the cursor to the caller, and no
 * method in this class calls close().
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;

public class CardsTable  extends DBTemplate {


    public static final String TABLE_NAME = "vc_supplier_cards";
    public static final String COLUMN_C_ID = "c_id";
    public static final String COLUMN_C_NAME = "c_name";
    public static final String COLUMN_C_IMAGE_URL = "c_image_url";
    public static final String COLUMN_C_ENCODING = "c_encoding";
    public static final String COLUMN_C_DESCRIPTION ="c_description";
    public static final String COLUMN_S_ID = "s_id";
    public static final String COLUMN_HAS_BARCODE = "has_barcode";
    public static final String COLUMN_CAN_APPLY = "can_apply";
    public static final String COLUMN_CAN_ADD_EXISTING_CARDS = "can_add_existing_cards";
    public static final String COLUMN_FACE_ID = "face_id";
    public static final String COLUMN_LOGO_ID = "logo_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TERMS_ACCEPTANCE_REQUIRED = "terms_acceptance_required";
    public static final String COLUMN_CARD_INSTANT = "card_instant";
    public static final String COLUMN_TERMS_ACCEPTANCE_DEADLINE = "terms_acceptance_deadline";
    public static final String COLUMN_TERMS = "terms";
    public static final String COLUMN_MANUAL_INPUT_ALLOWED = "manual_input_allowed";
    public static final String COLUMN_ACCEPTED_CODE_SIZES = "accepted_code_sizes";
    public static final String COLUMN_PERMS_NEWS = "requests_permissions_newsletter";
    public static final String COLUMN_PERMS_SMS = "requests_permissions_sms";
    public static final String COLUMN_PERMS_MAIL = "requests_permissions_mail";
    public static final String COLUMN_PRIVACY = "privacy";
    public static final String COLUMN_PERMS_WHATSAPP = "requests_permissions_whatsapp";
    public static final String COLUMN_PERMS_PHONE = "requests_permissions_phone";
    public static final String COLUMN_PERMS_SOCIAL = "requests_permissions_socialmedia";
    public static final String COLUMN_TERMS_PRIVACY = "vc_terms_privacy";
    public static final String COLUMN_SEND_TO_HUAWEI_WALLET = "send_to_huawei_wallet";



    public static final Integer CARD_ACTION_DELETED = -1;
    public static final Integer CARD_ACTION_NEW = 1;
    public static final Integer CARD_ACTION_MODIFIED = 10;
    public static final Integer CARD_ACTION_NOTMODIFIED = 11;



    public CardsTable(Context context) {
        super(context);
        super.setTable(TABLE_NAME);
    }


    /**
     * Orders by s_id descending with limit 1, so it returns the largest s_id, not c_id, or 0 when
     * the table is empty.
     */
    public int getMaxId(){

        String[] columns = new String[] { "s_id" };
        Cursor cursor =db.query(TABLE_NAME, columns, null, null, null, null, COLUMN_S_ID+" DESC", "1");
        int id = 0;
        if(cursor!=null && cursor.moveToFirst()){
            id =  cursor.getInt(0);
        }
        cursor.close();
        return id;
    }


    /**
     * Writes only these nine columns, so the rest take their defaults. The result is the new row
     * id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(int s_id,int c_id, String c_name, String c_image_url, String c_encoding, int status, int has_barcode, String can_apply, int can_add_existing_cards) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_S_ID, s_id);
        values.put(COLUMN_C_ID, c_id);
        values.put(COLUMN_C_NAME, c_name);
        values.put(COLUMN_C_IMAGE_URL, c_image_url);
        values.put(COLUMN_C_ENCODING, c_encoding);
        values.put(COLUMN_STATUS, status);
        values.put(COLUMN_HAS_BARCODE, has_barcode);
        values.put(COLUMN_CAN_APPLY, can_apply);
        values.put(COLUMN_CAN_ADD_EXISTING_CARDS, can_add_existing_cards);
        return db.insert(TABLE_NAME, null, values);

    }


    public boolean update(int s_id,int c_id, String c_name, String c_image_url, String c_encoding, int status, int has_barcode, String can_apply, int can_add_existing_cards) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_C_ID, c_id);
        args.put(COLUMN_S_ID, s_id);
        args.put(COLUMN_C_NAME, c_name);
        args.put(COLUMN_C_IMAGE_URL, c_image_url);
        args.put(COLUMN_C_ENCODING, c_encoding);
        args.put(COLUMN_STATUS, status);
        args.put(COLUMN_HAS_BARCODE, has_barcode);
        args.put(COLUMN_CAN_APPLY, can_apply);
        args.put(COLUMN_CAN_ADD_EXISTING_CARDS, can_add_existing_cards);
        // Every row with this c_id gets all nine values, s_id included. The result is true when at
        // least one row changed.
        return db.update(TABLE_NAME, args, COLUMN_C_ID + "=" + c_id, null) > 0;
    }


    public void insertReplace(int s_id, int c_id, String c_name, String c_image_url, String c_encoding, String c_description,
                              int status, int has_barcode, String can_apply, int can_add_existing_cards,
                              String face_id, String logo_id, int terms_acceptance_required, int card_instant, String terms,
                              String terms_acceptance_deadline, int manual_input_allowed, String accepted_code_sizes, int perms_news,
                              int perms_sms, int perms_mail, String privacy, int perms_whatsapp, int perms_phone, int perms_social, int terms_privacy,
                              int send_to_huawei_wallet
                              ) {


        c_name.toLowerCase().contains("kaufland");

        // Values bind purely by position, so the array order must match the table's physical
        // column order. Adding a column means changing the placeholder list and this array
        // together. Values prefixed with "" are turned into text, so a null face_id,
        // accepted_code_sizes or privacy is stored as the word null.
        Cursor cursor = db.rawQuery("INSERT OR REPLACE into "+TABLE_NAME+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new String[]{"" + c_id, c_name, c_encoding, c_description, "" + s_id, "" + status, "" + has_barcode, "" + can_apply,
                                "" + can_add_existing_cards, ""+face_id, c_image_url, logo_id, ""+terms_acceptance_required, ""+card_instant, terms, terms_acceptance_deadline,
                                ""+manual_input_allowed, ""+accepted_code_sizes, ""+perms_news, ""+perms_sms, ""+perms_mail, ""+privacy,""+perms_whatsapp, ""+perms_phone, ""+perms_social, ""+terms_privacy, ""+
                                        send_to_huawei_wallet
                        });
        // moveToFirst runs the statement; rawQuery alone does not step it.
        cursor.moveToFirst();
        cursor.close();


    }


    public boolean delete(int c_id) {
        // c_id goes into the SQL text as an int. The result is true when any row was removed.
        return db.delete(TABLE_NAME, COLUMN_C_ID + "=" + c_id, null) > 0;
    }


    public Cursor fetchAll() {
        // vc_suppliers.status is selected next to the card columns. Its WHERE tests on
        // vc_suppliers columns drop any card with no matching supplier, because NULL > 0 is false.
        // The cards that remain need both supplier and card status above 0.
        // SerifulStelar.countryId is pasted into the IN list as text, so a comma-separated list of
        // ids works there. The rows are sorted by card name, ignoring case.
        String query = "select " + COLUMN_C_ID + "," + COLUMN_HAS_BARCODE + ",vc_suppliers.s_id," + COLUMN_C_NAME + "," + COLUMN_C_IMAGE_URL+ ","+ COLUMN_LOGO_ID+","
                + COLUMN_C_ENCODING +",vc_suppliers.status"
                + ",s_logo_url,"+COLUMN_CAN_APPLY+","+COLUMN_CAN_ADD_EXISTING_CARDS
                + ", category_id, "+ COLUMN_C_DESCRIPTION + ", "+ COLUMN_SEND_TO_HUAWEI_WALLET
                + " from " + TABLE_NAME
                + " left join vc_suppliers on " + TABLE_NAME+"."+ COLUMN_S_ID + "=vc_suppliers.s_id"
                + " where vc_suppliers.country_id in ("+SerifulStelar.countryId+")"
                + " AND vc_suppliers.status > 0"
                + " AND "+TABLE_NAME+"."+ COLUMN_STATUS+">0"

                + " order by " + COLUMN_C_NAME + " COLLATE NOCASE  ASC ";
        // Logs the full SQL text under the tag cards.
        Log.d("cards", query);
        // The caller owns the returned cursor and must close it.
        return  db.rawQuery(query, null);
    }


    public Cursor fetchCard(int id) {

        String[] columns = new String[] { COLUMN_C_ID,  COLUMN_S_ID, COLUMN_C_NAME, COLUMN_C_DESCRIPTION, COLUMN_C_IMAGE_URL, COLUMN_C_ENCODING, COLUMN_STATUS, COLUMN_HAS_BARCODE,
                COLUMN_CAN_APPLY,COLUMN_CAN_ADD_EXISTING_CARDS, COLUMN_FACE_ID, COLUMN_LOGO_ID, COLUMN_TERMS_ACCEPTANCE_REQUIRED, COLUMN_TERMS_ACCEPTANCE_DEADLINE, COLUMN_ACCEPTED_CODE_SIZES, COLUMN_MANUAL_INPUT_ALLOWED,COLUMN_TERMS, COLUMN_SEND_TO_HUAWEI_WALLET};
        // Returns an open cursor with at most the rows for this c_id. The projection lacks
        // card_instant, the permission columns and the privacy columns.
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_C_ID + "=" + id, null, null, null, null);

        return cursor;
    }

    public Card fetchCardObject(int id) {
        Card card = null;
        // Every column read below must be in this projection; getColumnIndex returns -1 for a
        // missing one.
        String[] columns = new String[] { COLUMN_C_ID,  COLUMN_S_ID, COLUMN_C_NAME, COLUMN_C_IMAGE_URL, COLUMN_C_ENCODING, COLUMN_STATUS, COLUMN_HAS_BARCODE,
                COLUMN_CAN_APPLY,COLUMN_CAN_ADD_EXISTING_CARDS, COLUMN_FACE_ID, COLUMN_LOGO_ID, COLUMN_C_DESCRIPTION, COLUMN_TERMS, COLUMN_CARD_INSTANT,COLUMN_TERMS_ACCEPTANCE_REQUIRED, COLUMN_TERMS_ACCEPTANCE_DEADLINE, COLUMN_ACCEPTED_CODE_SIZES, COLUMN_MANUAL_INPUT_ALLOWED,
                COLUMN_PERMS_NEWS,COLUMN_PERMS_SMS,COLUMN_PERMS_MAIL, COLUMN_PERMS_PHONE, COLUMN_PERMS_WHATSAPP, COLUMN_PERMS_SOCIAL, COLUMN_TERMS_PRIVACY, COLUMN_PRIVACY,
                COLUMN_SEND_TO_HUAWEI_WALLET};
        // Opens the database before querying, unlike fetchCard, which relies on db already being
        // open.
        open();
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_C_ID + "=" + id, null, null, null, null);
        if(cursor!=null && cursor.moveToFirst()) {
            // Only the first row is read. The first, fifth and seventh constructor arguments are
            // fixed at 0, an empty string and 0, not read from the row.
            card = new Card(0, cursor.getInt(cursor.getColumnIndex(COLUMN_C_ID)), cursor.getInt(cursor.getColumnIndex(COLUMN_S_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_C_NAME)),
                    "", cursor.getString(cursor.getColumnIndex(COLUMN_C_ENCODING)), 0, cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_BARCODE)));
            // The can_apply column is what fills the card's form data.
            card.setFormData(cursor.getString(cursor.getColumnIndex(COLUMN_CAN_APPLY)));
            card.setCanAddExistingCards(cursor.getInt(cursor.getColumnIndex(COLUMN_CAN_ADD_EXISTING_CARDS)));
            card.setFaceId(cursor.getString(cursor.getColumnIndex(COLUMN_FACE_ID)));
            card.setIconId(cursor.getString(cursor.getColumnIndex(COLUMN_LOGO_ID)));
            card.setCardDescription(cursor.getString(cursor.getColumnIndex(COLUMN_C_DESCRIPTION)));
            card.setTerms(cursor.getString(cursor.getColumnIndex(COLUMN_TERMS)));
            card.setCardInstant(cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_INSTANT)));
            card.setTermsAcceptanceRequired(cursor.getInt(cursor.getColumnIndex(COLUMN_TERMS_ACCEPTANCE_REQUIRED)));
            card.setTermsAcceptanceDeadline(cursor.getString(cursor.getColumnIndex(COLUMN_TERMS_ACCEPTANCE_DEADLINE)));
            card.setAcceptedCodeSizes(cursor.getString(cursor.getColumnIndex(COLUMN_ACCEPTED_CODE_SIZES)));
            card.setManualInputAllowed(cursor.getInt(cursor.getColumnIndex(COLUMN_MANUAL_INPUT_ALLOWED)));

            // The permission and privacy values go straight into public fields instead of through
            // setters.
            card.requests_permissions_newsletter = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_NEWS));
            card.requests_permissions_sms = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_SMS));
            card.requests_permissions_mail = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_MAIL));
            card.requests_permissions_whatsapp = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_WHATSAPP));
            card.requests_permissions_phone = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_PHONE));
            card.requests_permissions_socialmedia = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_SOCIAL));

            card.vc_terms_privacy = cursor.getInt(cursor.getColumnIndex(COLUMN_TERMS_PRIVACY));
            card.privacy = cursor.getString(cursor.getColumnIndex(COLUMN_PRIVACY));
            card.setSendToHuaweiWallet(cursor.getInt(cursor.getColumnIndex(COLUMN_SEND_TO_HUAWEI_WALLET)));

            card.toString();
        }

        cursor.close();
        // Null when no card has this c_id.
        return card;
    }


    public Cursor fetchCardBySupplierId(int supplier_id) {

        String[] columns = new String[] { COLUMN_C_ID,  COLUMN_S_ID, COLUMN_C_NAME, COLUMN_C_DESCRIPTION, COLUMN_C_IMAGE_URL, COLUMN_C_ENCODING, COLUMN_STATUS, COLUMN_HAS_BARCODE,
                COLUMN_CAN_APPLY,COLUMN_CAN_ADD_EXISTING_CARDS, COLUMN_FACE_ID, COLUMN_LOGO_ID, COLUMN_TERMS_ACCEPTANCE_REQUIRED, COLUMN_TERMS_ACCEPTANCE_DEADLINE, COLUMN_ACCEPTED_CODE_SIZES, COLUMN_MANUAL_INPUT_ALLOWED};
        // Returns an open cursor, which the caller must close, with every card of this supplier;
        // the projection matches fetchCard's except for terms and the send_to_huawei_wallet flag.
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_S_ID + "=" + supplier_id, null, null, null, null);
        return cursor;
    }

    public Card fetchCardObjectBySuplier(int supplier_id) {
        Card card = null;
        String[] columns = new String[] { COLUMN_C_ID,  COLUMN_S_ID, COLUMN_C_NAME, COLUMN_C_IMAGE_URL, COLUMN_C_ENCODING, COLUMN_STATUS, COLUMN_HAS_BARCODE,
                COLUMN_CAN_APPLY,COLUMN_CAN_ADD_EXISTING_CARDS, COLUMN_FACE_ID, COLUMN_LOGO_ID, COLUMN_C_DESCRIPTION, COLUMN_TERMS, COLUMN_CARD_INSTANT,COLUMN_TERMS_ACCEPTANCE_REQUIRED, COLUMN_TERMS_ACCEPTANCE_DEADLINE, COLUMN_ACCEPTED_CODE_SIZES, COLUMN_MANUAL_INPUT_ALLOWED,
                COLUMN_PERMS_NEWS,COLUMN_PERMS_SMS,COLUMN_PERMS_MAIL, COLUMN_PERMS_PHONE, COLUMN_PERMS_WHATSAPP, COLUMN_PERMS_SOCIAL, COLUMN_TERMS_PRIVACY, COLUMN_PRIVACY,
                COLUMN_SEND_TO_HUAWEI_WALLET};
        open();
        // A supplier can have several cards. With no ORDER BY, which of them comes first and
        // becomes the Card is not fixed.
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_S_ID + "=" + supplier_id, null, null, null, null);
        if(cursor!=null && cursor.moveToFirst()) {
            card = new Card(0, cursor.getInt(cursor.getColumnIndex(COLUMN_C_ID)), cursor.getInt(cursor.getColumnIndex(COLUMN_S_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_C_NAME)),
                    "", cursor.getString(cursor.getColumnIndex(COLUMN_C_ENCODING)), 0, cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_BARCODE)));
            card.setFormData(cursor.getString(cursor.getColumnIndex(COLUMN_CAN_APPLY)));
            card.setCanAddExistingCards(cursor.getInt(cursor.getColumnIndex(COLUMN_CAN_ADD_EXISTING_CARDS)));
            card.setFaceId(cursor.getString(cursor.getColumnIndex(COLUMN_FACE_ID)));
            card.setIconId(cursor.getString(cursor.getColumnIndex(COLUMN_LOGO_ID)));
            card.setCardDescription(cursor.getString(cursor.getColumnIndex(COLUMN_C_DESCRIPTION)));
            card.setTerms(cursor.getString(cursor.getColumnIndex(COLUMN_TERMS)));
            card.setCardInstant(cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_INSTANT)));
            card.setTermsAcceptanceRequired(cursor.getInt(cursor.getColumnIndex(COLUMN_TERMS_ACCEPTANCE_REQUIRED)));
            card.setTermsAcceptanceDeadline(cursor.getString(cursor.getColumnIndex(COLUMN_TERMS_ACCEPTANCE_DEADLINE)));
            card.setAcceptedCodeSizes(cursor.getString(cursor.getColumnIndex(COLUMN_ACCEPTED_CODE_SIZES)));
            card.setManualInputAllowed(cursor.getInt(cursor.getColumnIndex(COLUMN_MANUAL_INPUT_ALLOWED)));

            card.requests_permissions_newsletter = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_NEWS));
            card.requests_permissions_sms = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_SMS));
            card.requests_permissions_mail = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_MAIL));
            card.requests_permissions_whatsapp = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_WHATSAPP));
            card.requests_permissions_phone = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_PHONE));
            card.requests_permissions_socialmedia = cursor.getInt(cursor.getColumnIndex(COLUMN_PERMS_SOCIAL));

            card.vc_terms_privacy = cursor.getInt(cursor.getColumnIndex(COLUMN_TERMS_PRIVACY));
            card.privacy = cursor.getString(cursor.getColumnIndex(COLUMN_PRIVACY));
            card.setSendToHuaweiWallet(cursor.getInt(cursor.getColumnIndex(COLUMN_SEND_TO_HUAWEI_WALLET)));

            card.toString();
        }
        cursor.close();

        // Null when the supplier has no cards.
        return card;
    }
}
