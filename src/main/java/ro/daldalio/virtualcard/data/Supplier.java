/*
 * Holds one supplier's data and orders suppliers by name, ignoring case, through compareTo. The
 * short constructor sets identity, logo, status and category fields; the long one calls it first
 * and then adds loyalty and display settings. getIconId and getLogoUrl both derive from logoUrl,
 * the first falling back to a fixed default id, the second building and caching a thumbnail
 * address.
 */
package ro.daldalio.virtualcard.data;

/**
 * An object used both to hold info about a supplier
 * <p/>
 */
public class Supplier implements Comparable<Supplier>
{
	public static final int LOYALTY_TYPE_POINTS = 1;
	public static final int LOYALTY_TYPE_STAMPS = 2;
	public static final int LOYALTY_INPUT_TYPE_SCAN = 1;


	public Supplier( int id, String name, String logoUrl, int status, int categoryId, int usesQRPoints, int loyaltyInputType, String frameBackground, String loyaltyImage, String loyaltyImageDefault,
					 int locationsNumber, int transformCardLimit, int loyalty_limit ) {
		this( id, name, logoUrl, status, categoryId, usesQRPoints );
		this.loyaltyInputType = loyaltyInputType;
		// Every "#" is removed, so "#FF8800" is stored as "FF8800"; a null value stays null.
		if( frameBackground != null ) {
			this.frameBackground = frameBackground.replace( "#", "" );
		}
		else {
			this.frameBackground = frameBackground;
		}
		this.loyaltyImage = loyaltyImage;
		this.loyaltyImageDefault = loyaltyImageDefault;
		this.locationsNumber = locationsNumber;
		this.transformCardLimit = transformCardLimit;
		this.loyalty_limit = loyalty_limit;
	}

	// return a default icon id if the icon id is null or empty
	public String getIconId() {
		// Both a null and an empty logoUrl select the fixed default id.
		if( this.logoUrl == null || this.logoUrl.compareTo( "" ) == 0 ) {
			return "31b2f3288e78794d9";
		}
		return this.logoUrl;
	}

	public Supplier( int id, String name, String logoUrl, int status, int categoryId, int usesQRPoints ) {
		super();

		this.id = id;
		this.name = name;
		this.logoUrl = logoUrl;
		this.status = status;
		this.categoryId = categoryId;
		this.usesQRPoints = usesQRPoints;
	}

	public int id;

	public int categoryId;

	public String name;

	public String logoUrl;

	public String frameBackground;

	public String loyaltyImage;
	public String loyaltyImageDefault;

	public int loyalty_limit;

	public int transformCardLimit;

	public int loyaltyInputType;

	public int status;

	public int usesQRPoints;

	public int locationsNumber;


	public String toString() {
		return this.name;
	}

	private String computedLogoUrl;


	public String getLogoUrl() {
		// Cached after the first call, so later changes to logoUrl are not seen here.
		if( computedLogoUrl == null ) {
			computedLogoUrl = "http://thumbs.example/" + logoUrl + "/100/100/1/80";
		}
		return computedLogoUrl;
	}


	@Override
	public int compareTo( Supplier another ) {
		// Both names must be non-null; "apple" sorts before "Banana" because case is ignored.
		return this.name.compareToIgnoreCase( another.name );
	}
}
