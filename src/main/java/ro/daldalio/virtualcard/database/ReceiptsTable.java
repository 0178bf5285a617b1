/*
 * Stores receipts per loyalty card in vc_bonuri, with a sync flag and an insert time, and reads
 * them back as Receipt objects with their images attached. Each fetch method opens this table and
 * a ReceiptImagesTable, runs one query here and then one image query per receipt row, so n
 * receipts cost n+1 queries. The updated column drives syncing: fetchReceiptsUnsent selects rows
 * with updated = 1, oldest first, and the last two public methods build on it. Both tables take
 * their database from the application's shared helper, and close() leaves it open.
 */
package ro.daldalio.virtualcard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ro.daldalio.virtualcard.data.Receipt;

/**
 * Helper class for database and transfer of customer receipts data
 *
 */
public class ReceiptsTable extends DBTemplate{

	private static final String TABLE_NAME = "vc_bonuri";
	
	// columns
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LANG = "lang";
	public static final String COLUMN_DETAILS = "details";
	public static final String COLUMN_CARD_ID = "card_id"; // loyalty card id
	public static final String COLUMN_REMOTE_ID = "remote_id"; // remote id
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_UPDATED = "updated"; // 0 -> synced; 1 -> not synced
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_DELETED = "deleted"; // 0 -> not deleted
	
	public ReceiptsTable(Context context){ 
		super(context);
		super.setTable(TABLE_NAME);
	} 

	/**
	 * remote_id and updated come from the caller and deleted is left to the schema; timestamp is
	 * the current time in milliseconds, which later orders the unsent receipts.
	 */
	public long insert(String lang, String details, String data, int card_id, int remote_id, int updated){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_LANG, lang);
		initialValues.put(COLUMN_DETAILS, details);
		initialValues.put(COLUMN_DATA, data);
		initialValues.put(COLUMN_CARD_ID, card_id);
		initialValues.put(COLUMN_UPDATED, updated);
		initialValues.put(COLUMN_TIMESTAMP, System.currentTimeMillis());
		initialValues.put(COLUMN_REMOTE_ID, remote_id);
		
		return db.insert(TABLE_NAME, null, initialValues);
	}
	// deletes a particular row
	public boolean delete(int rowID){
		// This removes the row itself, whereas the list query hides rows through the deleted
		// column.
		return db.delete(TABLE_NAME, COLUMN_ID + "=" +rowID, null) > 0;
	}

	public Cursor fetchReceipts(int loyalty_card_id){
		String[] columns = new String[] {COLUMN_ID, COLUMN_UPDATED, COLUMN_TIMESTAMP, COLUMN_LANG, 
				COLUMN_DETAILS, COLUMN_DATA, COLUMN_CARD_ID, COLUMN_REMOTE_ID, COLUMN_DELETED};
		// Only rows with deleted = 0 and this card id, e.g. card 12 gives "deleted= 0 AND card_id
		// = 12"; with no ORDER BY the row order is whatever SQLite returns.
		String selection = COLUMN_DELETED + "= 0 AND " + COLUMN_CARD_ID + " = " + loyalty_card_id;
		return db.query(TABLE_NAME, columns, selection, null, null, null, null);			
	}	
	
	
	public Cursor fetchReceiptCursor(long id){
		String[] columns = new String[] {COLUMN_ID, COLUMN_UPDATED, COLUMN_TIMESTAMP, COLUMN_LANG, 
				COLUMN_DETAILS, COLUMN_DATA, COLUMN_CARD_ID, COLUMN_REMOTE_ID, COLUMN_DELETED};
		// Unlike fetchReceipts this ignores deleted, so a receipt marked deleted is still found by
		// its id.
		String selection = COLUMN_ID + "=" + id;		
				
		return db.query(TABLE_NAME, columns, selection, null, null, null, null);			
	}	
	
	public Cursor fetchReceiptCursorByRemoteid(long id){
		String[] columns = new String[] {COLUMN_ID, COLUMN_UPDATED, COLUMN_TIMESTAMP, COLUMN_LANG, 
				COLUMN_DETAILS, COLUMN_DATA, COLUMN_CARD_ID, COLUMN_REMOTE_ID, COLUMN_DELETED};
		// Matches on the remote id; rows marked deleted are included.
		String selection = COLUMN_REMOTE_ID + "=" + id;
		
		return db.query(TABLE_NAME, columns, selection, null, null, null, null);			
	}	
	
	
	
	public ArrayList<Receipt> fetchReceiptsArray(int loyalty_card_id){
		// A separate table object handles images; fetchReceiptImagesArray calls open() on it again
		// anyway.
		ReceiptImagesTable receiptsImagesTable = new ReceiptImagesTable(context);
		receiptsImagesTable.open();
		
		ArrayList<Receipt> receiptArray = new ArrayList<Receipt>();

		open();			
		Cursor cursor=fetchReceipts(loyalty_card_id);
		
		if(cursor.moveToFirst()){
			do{
				Receipt receipt = new Receipt();
				
				// Columns are located by name, so the order of the columns array in the queries
				// does not matter.
				receipt.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				receipt.lang = cursor.getString(cursor.getColumnIndex(COLUMN_LANG));
				receipt.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
				receipt.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
				receipt.cardid = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_ID));	
				receipt.remoteid = cursor.getInt(cursor.getColumnIndex(COLUMN_REMOTE_ID));	
				receipt.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
				receipt.updated = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATED));
				receipt.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));				
				// One extra query per receipt; the int receipt.id is widened to the long the image
				// method takes.
				receipt.images = receiptsImagesTable.fetchReceiptImagesArray(receipt.id);
				
				receiptArray.add(receipt);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		receiptsImagesTable.close();
		close();

		return receiptArray;			
	}
	
	public Receipt fetchReceipt(long id){			
		ReceiptImagesTable receiptsImagesTable = new ReceiptImagesTable(context);
		receiptsImagesTable.open();
		
		// The Receipt is created before the lookup, so an unknown id returns an empty Receipt with
		// default field values rather than null, unlike fetchReceiptByRemoteId.
		Receipt receipt = new Receipt();

		open();			
		
		Cursor cursor=fetchReceiptCursor(id);		
		if(cursor.moveToFirst()){
				receipt.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				receipt.lang = cursor.getString(cursor.getColumnIndex(COLUMN_LANG));
				receipt.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
				receipt.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
				receipt.cardid = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_ID));	
				receipt.remoteid = cursor.getInt(cursor.getColumnIndex(COLUMN_REMOTE_ID));	
				receipt.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
				receipt.updated = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATED));
				receipt.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
				receipt.images = receiptsImagesTable.fetchReceiptImagesArray(receipt.id);
		}
		
		
		cursor.close();
		receiptsImagesTable.close();
		close();

		return receipt;
	}	
	
	public Receipt fetchReceiptByRemoteId(long id){			
		ReceiptImagesTable receiptsImagesTable = new ReceiptImagesTable(context);
		receiptsImagesTable.open();
		
		// Stays null when no receipt has this remote id.
		Receipt receipt = null;

		open();	
		
		Cursor cursor=fetchReceiptCursorByRemoteid(id);		
		if(cursor.moveToFirst()){
				receipt = new Receipt();
				
				receipt.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				receipt.lang = cursor.getString(cursor.getColumnIndex(COLUMN_LANG));
				receipt.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
				receipt.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
				receipt.cardid = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_ID));	
				receipt.remoteid = cursor.getInt(cursor.getColumnIndex(COLUMN_REMOTE_ID));	
				receipt.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
				receipt.updated = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATED));
				receipt.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
				receipt.images = receiptsImagesTable.fetchReceiptImagesArray(receipt.id);
		}

		cursor.close();
		receiptsImagesTable.close();
		close();

		return receipt;
	}	
	
	public Receipt getLastUnsentReceipt(){			
		ReceiptImagesTable receiptsImagesTable = new ReceiptImagesTable(context);
		receiptsImagesTable.open();
		
		Receipt receipt = null;

		open();	
		
		Cursor cursor=fetchReceiptsUnsent();		
		// The cursor is ordered by ascending timestamp, so the first row is the oldest unsent
		// receipt, e.g. with timestamps 1000 and 2000 the 1000 one is returned; null when nothing
		// is unsent.
		if(cursor.moveToFirst()){
				receipt = new Receipt();
				
				receipt.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				receipt.lang = cursor.getString(cursor.getColumnIndex(COLUMN_LANG));
				receipt.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
				receipt.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
				receipt.cardid = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_ID));	
				receipt.remoteid = cursor.getInt(cursor.getColumnIndex(COLUMN_REMOTE_ID));	
				receipt.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
				receipt.updated = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATED));
				receipt.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
				receipt.images = receiptsImagesTable.fetchReceiptImagesArray(receipt.id);
		}

		cursor.close();
		receiptsImagesTable.close();
		close();

		return receipt;
	}	
	

	public ArrayList<Receipt> getAllUnsentReceipts(){						
		ReceiptImagesTable receiptsImagesTable = new ReceiptImagesTable(context);
		receiptsImagesTable.open();
				
		ArrayList<Receipt> receiptArray = new ArrayList<Receipt>();

		open();	
		
		Cursor cursor=fetchReceiptsUnsent();		
		// A fresh cursor sits before the first row, so moveToNext visits every row including the
		// first, and the loop body never runs for an empty result.
		while (cursor.moveToNext()){					
			Receipt receipt = new Receipt();
			
			receipt.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			receipt.lang = cursor.getString(cursor.getColumnIndex(COLUMN_LANG));
			receipt.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
			receipt.data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
			receipt.cardid = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_ID));	
			receipt.remoteid = cursor.getInt(cursor.getColumnIndex(COLUMN_REMOTE_ID));	
			receipt.deleted = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED));
			receipt.updated = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATED));
			receipt.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));						
			receipt.images = receiptsImagesTable.fetchReceiptImagesArray(receipt.id);	
			receiptArray.add(receipt);
		}			
		cursor.close();
		receiptsImagesTable.close();
		close();
		return receiptArray;
	}
	
	// receipts not yet synced, oldest first
	private Cursor fetchReceiptsUnsent(){		
		// SELECT * returns every column, so getColumnIndex finds all the names the callers read;
		// deleted is not filtered here, so unsent rows marked deleted are returned too.
		String q = " SELECT * from " + TABLE_NAME + " WHERE " + COLUMN_UPDATED + " = 1 ORDER BY " + COLUMN_TIMESTAMP;
		return db.rawQuery(q, null);
	}	
	
}
