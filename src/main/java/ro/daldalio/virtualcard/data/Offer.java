/*
 * Holds one offer, filled by Gson through the @SerializedName keys or by the constructor.
 * getPhotoUrl derives the image address from imageId and photoRealWidth.
 */
package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about an offer.
 * <p/>
 */
public class Offer
{
	/**
	 * Sets only some fields; description, phone, fb_url, url, link, supplierId and supplierImageId
	 * keep their defaults of null or 0. The _can_apply_for_cards argument is stored in cardId, the
	 * field bound to that JSON key.
	 */
	public Offer( int _id, int _real_width, int _real_height, String _main_text, String _image_id, String _supplier_name, int _saved, int _cards_number, int _can_apply_for_cards ) {
		super();

		id = _id;
		photoRealWidth = _real_width;
		photoRealHeight = _real_height;
		title = _main_text;
		supplierName = _supplier_name;
		imageId = _image_id;
		saved = _saved;
		cardsNumber = _cards_number;
		cardId = _can_apply_for_cards;
	}


	public String getPhotoUrl() {
		// Built anew on each call rather than cached, with the real width as one size segment and
		// 0 in the next; for example imageId "ab" and width 640 end in /ab/640/0/1/80.
		return "http://thumbs.example/" + imageId + "/" + this.photoRealWidth + "/0/1/80";
	}


	@SerializedName( "id" )
	public int id;

	@SerializedName( "name" )
	public String title;

	@SerializedName( "description" )
	public String description;

	@SerializedName( "supplier_name" )
	public String supplierName;

	@SerializedName( "supplier_image_id" )
	public String supplierImageId;

	@SerializedName( "image_id" )
	public String imageId;

	@SerializedName( "real_height" )
	public int photoRealHeight;

	@SerializedName( "real_width" )
	public int photoRealWidth;

	@SerializedName( "tel" )
	public String phone;

	@SerializedName( "fb_url" )
	public String fb_url;

	@SerializedName( "offer_url" )
	public String url;

	@SerializedName( "link" )
	public String link;

	@SerializedName( "cards_supplier_id" )
	public int supplierId;

	@SerializedName( "saved" )
	public int saved;

	@SerializedName( "cards_number" )
	public int cardsNumber;

	@SerializedName( "can_apply_for_cards" )
	public int cardId;

	public int titleRealWidth;
	public int titleRealHeight;
}
