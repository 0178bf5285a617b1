/*
 * Holds one coupon's data, filled either directly or by Gson, with @SerializedName mapping JSON
 * keys such as coupon_type_id onto differently named fields. The TYPE_, SHOW_TYPE_ and STATUS_
 * constants are integer codes for its type, display and status values.
 */
package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about a coupon
 * <p/>
 */

public class Coupon
{
	public static final int TYPE_DISCOUNT = 1;
	public static final int TYPE_ONE_PLUS_ONE = 2;
	public static final int TYPE_TEXT = 3;
	public static final int SHOW_TYPE_VALUE = 1;
	public static final int SHOW_TYPE_PERCENT = 2;
	public static final int SHOW_TYPE_TEXT = 3;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_INACTIVE = -1;
	public String price_initial_money_sign;

	public int id;

	public int status;

	public String title;

	public String supplier;

	@SerializedName( "icon_id" )
	public String iconId;

	@SerializedName( "user_coupon_id" )
	public int userCouponId;

	@SerializedName( "coupon_type_id" )
	public int couponType;

	public String final_price;

	private String computedLogoUrl;


	public String getIconUrl() {
		// The address is built from iconId on the first call only; later changes to iconId do not
		// alter the cached value.
		if( computedLogoUrl == null ) {
			computedLogoUrl = "http://thumbs.example/" + iconId + "/1000/1000/1/80";
		}
		return computedLogoUrl;
	}
}
