/*
 * Models one stored card: its supplier, names, offer and coupon counts, points, terms state,
 * contact-permission flags, image names, optional form data and a background colour. It is built
 * either from plain values or from a database Cursor row whose columns are read by name. Form data
 * arrives as JSON through setFormData and is turned into FormField lists on demand. The colour is
 * created lazily: getColor picks a random one when none is set and saves it through
 * UserCardsTable, while getColorNonPersistant keeps it in memory only. Cards sort by name with a
 * locale collator.
 */
package ro.daldalio.virtualcard.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.ImageUtils;

public class Card implements Comparable<Card> {

    private String iconId;
    private String faceId;
    public int id;
    private int cardId;
    private int serverCardId;
    private int supplierId;
    private int cardCategory;
    private String cardName;
    private String supplierName;
    private String encoding;
    private String face_image_name;
    private String back_image_name;
    private int status;
    private int hasBarcode;
    private int cardInstant;
    private int offersNo;
    private int couponsNo;
    public int colorBK;
    private int points;
    public  int dark = -1;
    public Bitmap imgBMP;
    // optional
    public String cardDescription;
    public String privacy;
    public String terms;
    
    private int terms_acceptance_required;
    private int terms_accepted;
    private String terms_acceptance_deadline;
    
    /**
     * These stay -1 until set. The Cursor constructor fills the first six, but never
     * vc_terms_privacy.
     */
    public int requests_permissions_newsletter = -1;
    public int requests_permissions_sms = -1;
    public int requests_permissions_mail = -1;
    public int requests_permissions_phone = -1;
    public int requests_permissions_whatsapp = -1;
    public int requests_permissions_socialmedia = -1;
    public int vc_terms_privacy = -1;
    /**
     * Holds only the "formFields" member of the JSON given to setFormData, kept as a string.
     */
    public String formData = null;
    /**
     * Read through getInstantBarcode, which turns null into "".
     */
    private String instantBarcode = null;
    private int canAddExistingCards;
    public String image_notes;
    
    /**
     * Null means isValidCodeSize accepts any size.
     */
    private int[] acceptedCodeSizes;
    
    /**
     * Defaults to 1, so manual input counts as allowed until set otherwise.
     */
    private int manualInputAllowed = 1;
    
    private int sendToHuaweiWallet = -1;

    /**
     * colorBK starts at 0, so the first getColor call generates and saves a colour.
     */
    public Card(int id, int cardId, int supplierId, String cardName,
            String supplierName, String encoding, int status, int hasBarcode) {
        super();
        colorBK = 0;
        this.id = id;
        this.cardId = cardId;
        this.supplierId = supplierId;
        this.cardName = cardName;
        this.supplierName = supplierName;
        this.encoding = encoding;
        this.status = status;
        this.hasBarcode = hasBarcode;
    }

    /**
     * Minimal constructor; every other field keeps its default, including colorBK 0.
     */
    public Card(int id, String cardName) {
        super();
        this.id = id;
        this.cardName = cardName;
    }

    /**
     * Columns are looked up by name. Only the color read is guarded: if it fails, colorBK stays 0
     * and getColor later generates one.
     */
    public Card(Cursor cursor) {
        super();

        try {
            colorBK = cursor.getInt(cursor.getColumnIndex("color"));
        } catch (Exception e) {
        }

        this.id = cursor
                .getInt(cursor.getColumnIndex("id"));
        this.image_notes = cursor.getString(cursor.getColumnIndex("image_notes"));
        this.cardName = cursor.getString(cursor
                .getColumnIndex("name"));
        this.setCardId(cursor.getInt(cursor
                .getColumnIndex("c_id")));
        
        // logo_id is used only when the column exists and holds non-empty text; otherwise the
        // s_logo_url value becomes the icon id. Example: a logo_id of "" falls back to s_logo_url.
        if (cursor.getColumnIndex("logo_id") >= 0 && cursor.getString(cursor
                .getColumnIndex("logo_id")) != null && !cursor.getString(cursor
                .getColumnIndex("logo_id")).isEmpty())
        	this.setIconId(cursor.getString(cursor
                    .getColumnIndex("logo_id")));
        else this.setIconId(cursor.getString(cursor
                .getColumnIndex("s_logo_url")));
        
        this.setServerCardId(cursor.getInt(cursor
                .getColumnIndex("server_c_id")));

        this.setSupplierId(cursor.getInt(cursor
                .getColumnIndex("supplier")));

        this.setOffers(cursor.getInt(cursor
                .getColumnIndex("offers_no")));
        this.setCoupons(cursor.getInt(cursor
                .getColumnIndex("coupons_no")));
        this.setPoints(cursor.getInt(cursor
                .getColumnIndex("points")));

        this.setHasBarcode(cursor.getInt(cursor
                .getColumnIndex("has_barcode")));

        this.setCardInstant(cursor.getInt(cursor
                .getColumnIndex("instant")));

        this.setCardImageName(true, cursor.getString(cursor
                .getColumnIndex("face_image_name")));

        this.setCardImageName(false, cursor.getString(cursor
                .getColumnIndex("back_image_name")));
        
        this.setTermsAcceptanceDeadline(cursor.getString(cursor
                .getColumnIndex("terms_acceptance_deadline")));
        this.setTermsAcceptanceRequired(cursor.getInt(cursor
                .getColumnIndex("terms_acceptance_required")));
        this.setTermsAccepted(cursor.getInt(cursor
                .getColumnIndex("terms_accepted")));

        this.requests_permissions_newsletter = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_newsletter"));
        this.requests_permissions_sms = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_sms"));
        this.requests_permissions_phone = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_phone"));
        this.requests_permissions_mail = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_mail"));

        this.requests_permissions_whatsapp = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_whatsapp"));
        this.requests_permissions_socialmedia = cursor.getInt(cursor
                .getColumnIndex("requests_permissions_socialmedia"));
    }

    /**
     * Builds a multi-line dump with one field per line, ending in a newline.
     */
    public String showData() {
        String str = "id=" + this.id;
        str += "\ncardId=" + this.cardId;
        str += "\nsupplierId=" + this.supplierId;
        str += "\nserverCardId=" + this.serverCardId;
        str += "\ncardName=" + this.cardName;
        str += "\nsupplierName=" + this.supplierName;
        str += "\nencoding=" + this.encoding;
        str += "\nstatus=" + this.status;
        str += "\niconId=" + this.iconId;
        str += "\nhasBarcode=" + this.hasBarcode;
        str += "\ncardInstant=" + this.cardInstant;
        str += "\n";
        return str;
    }

    @Override
    public String toString() {
        return this.cardName + " " + this.supplierName;
    }

    public String toStringFull() {
        return this.cardName + " " + this.supplierName + " " + this.cardId
                + " " + this.supplierId + " " + this.serverCardId;
    }

    public void setCardCategory(int cardCategory) {
        this.cardCategory = cardCategory;
    }

    public void setServerCardId(int sCid) {
        this.serverCardId = sCid;
    }

    public void setIconId(String icoId) {
        this.iconId = icoId;
    }

    /**
     * Null and empty both come back as "", so callers never receive null.
     */
    public String getIconId() {
        return (this.iconId == null || this.iconId.compareTo("") == 0) ? ""
                : this.iconId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public String getFaceId() {
        return this.faceId;
    }

    public int getServerCardId() {
        return this.serverCardId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(int supplierId) {
        this.supplierId = supplierId;
    }

    public String getCardName() {
        return cardName;
    }

    /**
     * Reads image_notes rather than cardDescription. Null and the literal text "null" (any case)
     * are turned into "" and stored back.
     */
    public String getCardDescription() {
        if (null == image_notes) {
            image_notes = "";
        }
        if (image_notes.equalsIgnoreCase("null")) {
            image_notes = "";
        }
        return image_notes;
    }

    public void setCardDescription(String description) {
        this.cardDescription = description;
    }

    public String getTerms() {
        return this.terms;
    }

    public void setTerms(String t) {
        this.terms = t;
    }

    /**
     * Checks cardDescription, which only setCardDescription sets, not the image_notes returned by
     * getCardDescription.
     */
    public boolean hasDescription() {
        return (this.cardDescription != null && !this.cardDescription.equalsIgnoreCase(""));
    }

    public String getSupplierName() {
        return cardName;
    }

    public String getEncoding() {
        return encoding;
    }

    public int hasBarcode() {
        return hasBarcode;
    }

    public void setHasBarcode(int bc) {
        this.hasBarcode = bc;
    }

    /**
     * Null or empty input leaves formData and instantBarcode untouched. "formFields" is read
     * first, so JSON lacking "barcode" still sets formData before the exception is logged.
     */
    public void setFormData(String formData) {
        if (formData == null) {
            return;
        }
        if (formData.equals("")) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(formData);

            this.formData = obj.getString("formFields");
            this.instantBarcode = obj.getString("barcode");

        } catch (JSONException e) {
            Log.w("setFormData", "null");
        }
    }

    /**
     * True only when formData holds non-empty text.
     */
    public boolean canApply() {
        if ((formData != null) && (!formData.equals(""))) {
            return true;
        }

        return false;
    }

    /**
     * formData is first parsed as a JSON array of field objects. If it is not an array, it is
     * split on commas instead. Example: "first_name,email" gives a text field first_name labelled
     * "first name" and a text field email, each with "1" as the last argument. Returns null when
     * canApply is false.
     */
    public ArrayList<FormField> getFormFields() {
        if (this.canApply()) {
            ArrayList<FormField> fields = new ArrayList<>();
            try {
                JSONArray arr = new JSONArray(formData);
                for (int idx = 0; idx < arr.length(); idx++) {
                    fields.add(FormField.createFromJson(arr.getJSONObject(idx)));
                }
            } catch (JSONException e) {

                // Fallback: comma-separated list of plain text field names
                String[] fieldsStr = this.formData.split(",");
                for (int idx2 = 0; idx2 < fieldsStr.length; idx2++) {
                    fields.add(new FormField(fieldsStr[idx2], "text",
                            fieldsStr[idx2].replace("_", " "), "1"));
                }
            }
            return fields;
        } else {
            return null;
        }
    }

    public void setCanAddExistingCards(int canAddExistingCards) {
        this.canAddExistingCards = canAddExistingCards;
    }

    public boolean canAddExistingCards() {
        return this.canAddExistingCards > 0;
    }

    /**
     * Null and the literal text "null" (any case) both come back as "".
     */
    public String getInstantBarcode() {
        return (this.instantBarcode == null || this.instantBarcode
                .equalsIgnoreCase("null")) ? "" : this.instantBarcode;

    }

    public int getCardCategory() {
        return cardCategory;
    }

    public void setCardInstant(int instant) {
        this.cardInstant = instant;
    }

    public int getCardInstant() {
        return this.cardInstant;
    }

    public boolean isCardInstant() {
        return (this.cardInstant > 0);
    }

    public void setOffers(int offers) {
        this.offersNo = offers;
    }

    public int getOffersNo() {
        return this.offersNo;
    }

    public void setCoupons(int coupons) {
        this.couponsNo = coupons;
    }

    public int getCouponsNo() {
        return this.couponsNo;
    }

    public int getOffersAggregate() {
        return couponsNo + offersNo;
    }

    public void setPoints(int pts) {
        this.points = pts;
    }

    public int getPoints() {
        return this.points;
    }

    public int getStatus() {
        return status;

    }

    /**
     * Example: with 2 offers and 3 coupons this gives "5 oferte"; with 0 offers and 3 coupons it
     * gives "3 cupoane". With neither it returns null, not "0".
     */
    public String getOffersAggregateDisplay() {
        String sum = "" + this.getOffersAggregate();
        if (this.offersNo > 0) {
            return sum + " oferte";
        }
        if (this.couponsNo > 0) {
            return sum + " cupoane";
        }
        return null;
    }

    /**
     * Gets a collator for the default locale on every comparison; decomposition 0 is
     * Collator.NO_DECOMPOSITION.
     */
    public int compareTo(Card o) {
        Collator localeCollator = Collator.getInstance();
        localeCollator.setDecomposition(0);
        return localeCollator.compare(this.getCardName(), o.getCardName());
    }

    public void setCardImageName(boolean isFace, String imgName) {
        if (isFace) {
            this.face_image_name = imgName;
        } else {
            this.back_image_name = imgName;
        }
    }

    public String getCardImageName(boolean isFace) {
        if (isFace) {
            return face_image_name;
        } else {
            return back_image_name;
        }
    }
    
    public int getTermsAcceptanceRequired() {
    	return this.terms_acceptance_required;
    }
    
    public int getTermsAccepted() {
    	return this.terms_accepted;
    }
    
    public String getTermsAcceptanceDeadline() {
    	return this.terms_acceptance_deadline;
    }
    
    public void setTermsAcceptanceRequired(int acceptance_required) {
    	this.terms_acceptance_required = acceptance_required;
    }
    
    public void setTermsAccepted(int terms_accepted) {
    	this.terms_accepted = terms_accepted;
    }
    
    public void setTermsAcceptanceDeadline(String acceptance_required_deadline) {
    	this.terms_acceptance_deadline = acceptance_required_deadline;
    }
    
    /**
     * Example: "8,13" gives {8, 13}. Null or "" keeps any earlier array. A part that is not a
     * plain integer, such as " 13" with a space, makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void setAcceptedCodeSizes(String sizes) {
    	if(sizes != null && !sizes.equalsIgnoreCase("")) {
    		String[] s = sizes.split(",");
    		this.acceptedCodeSizes = new int[s.length];
    		for(int i = 0; i < s.length; i++)
    			this.acceptedCodeSizes[i] = Integer.parseInt(s[i]);
    	}
    }
    
    public void setManualInputAllowed(int manual_input_allowed) {
    	this.manualInputAllowed = manual_input_allowed;
    }
    
    /**
     * With no list, every size passes, even 0 or a negative one. With a list, the size must be
     * positive and present in it. Example: with {8, 13}, 13 is valid and 12 is not.
     */
    public boolean isValidCodeSize(int size) {
    	if(this.acceptedCodeSizes != null) {
    		for(int i = 0; i < this.acceptedCodeSizes.length; i++) {
	    		if(size > 0 && this.acceptedCodeSizes[i] == size) {
	    			return true;
	    		}
	    	}
	    	return false;
    	}
    	return true;
    }
    
    public boolean getManualInputAllowed() {
    	return this.manualInputAllowed > 0;
    }

    /**
     * colorBK 0 means unset. The first call picks a random colour and writes it to the row whose
     * id is this card's id.
     */
    public int getColor(Context e) {

        if (colorBK == 0) {
            colorBK = ImageUtils.getRandColor();
            saveColor(e);
        }

        return colorBK;
    }

    /**
     * A null context skips the database write, so the colour then lives only in memory.
     */
    public void saveColor(Context e) {
        if (null == e) {
            return;
        }

        // The table is opened, updated and closed within this call, so no connection is held
        // afterwards.
        UserCardsTable tableCards = new UserCardsTable(e);
        tableCards.open();
        tableCards.setColor(colorBK, this.id);
        tableCards.close();

    }

    /**
     * Like getColor, but without the database write, so a generated colour is lost unless
     * saveColor is called later.
     */
    public int getColorNonPersistant(Context e) {
        if (colorBK == 0) {
            colorBK = ImageUtils.getRandColor();
        }
        return colorBK;
    }
    
    public void setSendToHuaweiWallet(int send_to_huawei_wallet) {
    	this.sendToHuaweiWallet = send_to_huawei_wallet;
    }
    
    public int getSendToHuaweiWallet() {
    	return this.sendToHuaweiWallet;
    }
}
