/*
 * Stores receipt image entries in vc_bonuri_imagini. Each entry is linked to a receipt by bon_id
 * and carries a local image name, an order number and optionally a remote url. The Cursor methods
 * need open() first. The Array and ByUrl variants call open() themselves and map rows into
 * ReceiptImage objects, which ReceiptsTable uses to attach images to each receipt.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ro.daldalio.virtualcard.data.ReceiptImage;

/**
 * Helper class for database and transfer of customer receipts images
 *
 */
public class ReceiptImagesTable extends DBTemplate {
	
	private static final String TABLE_NAME = "vc_bonuri_imagini";
	
	// columns
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_IMG = "img_name";
	public static final String COLUMN_RECEIPT_ID = "bon_id";
	public static final String COLUMN_REMOTE_URL = "url";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_ORDER = "order_i";
	
	public ReceiptImagesTable(Context context){ 
		super(context);
		super.setTable(TABLE_NAME);
	} 

	/**
	 * Same as the four-argument version but without a url; neither insert sets deleted, so url
	 * here and deleted in both cases take whatever value the schema gives them.
	 */
	public long insert(String txt, long card_id, int order_i){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_IMG, txt);
		initialValues.put(COLUMN_RECEIPT_ID, card_id);
		initialValues.put(COLUMN_ORDER, order_i);
		
		return db.insert(TABLE_NAME, null, initialValues);
	}
	
	public long insert(String txt, long card_id, int order_i, String url){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_IMG, txt);
		initialValues.put(COLUMN_RECEIPT_ID, card_id);
		initialValues.put(COLUMN_REMOTE_URL, url);
		initialValues.put(COLUMN_ORDER, order_i);
		
		return db.insert(TABLE_NAME, null, initialValues);
	}
	
	// deletes a particular row
	public boolean delete(int rowID){
		// Rows are matched on the image's own id column, not on bon_id.
		return db.delete(TABLE_NAME, COLUMN_ID + "=" +rowID, null) > 0;
	}

	public Cursor fetchReceiptImages(long id){
		String[] columns = new String[] {COLUMN_ID, COLUMN_ORDER, COLUMN_IMG, COLUMN_DELETED, COLUMN_REMOTE_URL};
		// Rows are returned whatever their deleted value; callers read deleted from each
		// ReceiptImage.
		String selection = COLUMN_RECEIPT_ID + "=" + id;
		return db.query(TABLE_NAME, columns, selection, 
				null, null, null, null);			
	}	
	
	public Cursor fetchReceiptImageByUrlCursor(String url){
		String[] columns = new String[] {COLUMN_ID, COLUMN_ORDER, COLUMN_IMG, COLUMN_DELETED, COLUMN_REMOTE_URL};
		String selection = COLUMN_REMOTE_URL + "=?";
		// The url is bound as an argument rather than written into the SQL; a null url becomes the
		// text "null" through String.valueOf, so it does not match rows whose url column is NULL.
		return db.query(TABLE_NAME, columns, selection, 
				new String[]{String.valueOf(url)}, null, null, null);			
	}	
	
	public ArrayList<ReceiptImage> fetchReceiptImagesArray(long receipt_id){		
		ArrayList<ReceiptImage> entryArray = new ArrayList<ReceiptImage>();

		open();			
		Cursor cursor=fetchReceiptImages(receipt_id);
		
		// A receipt id with no images yields an empty list, not null.
		if(cursor.moveToFirst()){
			do{
				ReceiptImage receiptImage = new ReceiptImage();
				
				receiptImage.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				receiptImage.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
				receiptImage.order = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER));
				receiptImage.imgName = cursor.getString(cursor.getColumnIndex(COLUMN_IMG));
				receiptImage.urlRemote = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_URL));
				
				entryArray.add(receiptImage);
			}while(cursor.moveToNext());
		}
		cursor.close();
		close();

		return entryArray;			
	}
	
	public ReceiptImage fetchReceiptImageByUrl(String url){		
		open();			
		Cursor cursor=fetchReceiptImageByUrlCursor(url);
		
		ReceiptImage ri = null;
		// Only the first matching row is used; with no match the method returns null.
		if(cursor.moveToFirst()){	
			ri = new ReceiptImage();
			
			ri.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			ri.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
			ri.order = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER));
			ri.imgName = cursor.getString(cursor.getColumnIndex(COLUMN_IMG));
			ri.urlRemote = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_URL));			
		}
		
		cursor.close();		
		close();
		
		return ri;
	}
}
