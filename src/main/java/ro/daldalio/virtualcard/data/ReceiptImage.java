package ro.daldalio.virtualcard.data;

import android.graphics.Bitmap;

/**
 * An object used both to hold ( insert locally ) and exchange (via Gson) info about an receipt image
 * <p/>
 */

public class ReceiptImage
{
	public int id;
	// contains the bitmap as it is displayed on the GUI
	public Bitmap image;
	// the name of the local file on the device
	public String imgName;
	// the URL on the server
	public String urlRemote;

	// the display order of this image
	public int order;

	// the id of the receipt this image belongs to
	public int receiptId;

	/**
	 * This is an int flag, like Receipt.deleted.
	 */
	public int deleted;
}
