/*
 * Holds barcode content and its format together with the bitmap that AppDelegate.encodeAsBitmap
 * renders from them. The bitmap is rendered once, in the constructor, and is null whenever
 * encoding throws WriterException.
 */
package ro.daldalio.virtualcard.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.WriterException;

import ro.daldalio.virtualcard.utils.AppDelegate;

public class Barcode {

    private String barcodeData;
    private String formatString;
    private Bitmap barcodeImage;
    private Context context;

    public Barcode(Context context, String barcodeData, String formatString) {
        this.context = context;
        this.barcodeData = barcodeData;
        this.formatString = formatString;
        try {
			barcodeImage = AppDelegate.encodeAsBitmap(context, barcodeData, formatString);
		} catch (WriterException e) {
			barcodeImage = null;
		}
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    /**
     * Changing the data or the format does not redraw the image; setBarcodeImage(String, String)
     * is needed for that.
     */
    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    public Bitmap getbarcodeImage() 
    {
        return barcodeImage;
    }

    public void setBarcodeImage(Bitmap barcodeImage) {
        this.barcodeImage = barcodeImage;
    }
    
    /**
     * Renders from the arguments, not the stored fields, and leaves barcodeData and formatString
     * unchanged. The context stored at construction is reused, and a WriterException leaves the
     * image null.
     */
    public void setBarcodeImage(String barcodeData, String formatString) {
    	try {
			barcodeImage = AppDelegate.encodeAsBitmap(context, barcodeData, formatString);
		} catch (WriterException e) {
			barcodeImage = null;
		}
    }
}
