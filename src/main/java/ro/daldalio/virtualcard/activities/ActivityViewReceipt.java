/*
 * Reads the card and receipt ids from the extras, then showReceipt loads the receipt from
 * ReceiptsTable into the date, details and a row of thumbnails. Edit starts ActivityAddReceipt
 * with request code EDIT. An OK result from it re-runs showReceipt and marks the screen as
 * changed. Back, from the button or the system, returns RESULT_OK when any edit succeeded and
 * RESULT_CANCELED otherwise. A receipt found deleted ends the screen at once with RESULT_OK.
 */
package ro.daldalio.virtualcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.adapters.ReceiptsAdapter;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.data.ReceiptImage;
import ro.daldalio.virtualcard.database.ReceiptsTable;

/**
 * Shows one receipt (extras "cardid" and "rid", the local receipt id): its date, details and
 * images. Edit opens ActivityAddReceipt on it; the result is RESULT_OK when it was edited.
 */
public class ActivityViewReceipt extends AppCompatActivity {

    /**
     * Request code for the edit screen; onActivityResult acts only on results carrying it.
     */
    private static final int EDIT = 16;

    private int cardid;
    private int receiptId;
    /**
     * Set by the first successful edit and never cleared, so one edit is enough for back to report
     * RESULT_OK.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_view_receipt);

        // Both ids default to -1 when the extra is missing.
        cardid = getIntent().getIntExtra("cardid", -1);
        receiptId = getIntent().getIntExtra("rid", -1);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the back button sets the same result as the
                // system back key.
                onBackPressed();
            }
        });
        findViewById(R.id.edit_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityViewReceipt.this, ActivityAddReceipt.class);
                intent.putExtra("cardid", cardid);
                intent.putExtra("rid", receiptId);
                startActivityForResult(intent, EDIT);
            }
        });
        showReceipt();
    }

    private void showReceipt() {
        ReceiptsTable mDb = new ReceiptsTable(this);
        // The table is opened for the single fetch and closed right after it.
        mDb.open();
        Receipt receipt = mDb.fetchReceipt(receiptId);
        mDb.close();

        // A receipt deleted from the edit screen has nothing left to show.
        if (receipt.deleted == 1) {
            // A deletion counts as a change for the caller, like an edit.
            setResult(RESULT_OK);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.time)).setText(receipt.data);
        ((TextView) findViewById(R.id.description)).setText(receipt.getDetails());

        LinearLayout imgs = (LinearLayout) findViewById(R.id.imgs);
        // Clears the old thumbnails first, so re-showing after an edit does not append a second
        // set.
        imgs.removeAllViews();
        // A receipt without images keeps the thumbnail row empty.
        if (receipt.images == null) return;
        int size = getResources().getDimensionPixelSize(R.dimen.cD_receipt_thumb);
        for (final ReceiptImage image : receipt.images) {
            ImageView iv = new ImageView(this);
            // Each thumbnail is a square of the cD_receipt_thumb dimension, centre-cropped.
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ReceiptsAdapter.showImage(this, image, iv, 400);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityViewReceipt.this, ReceiptImageViewActivity.class);
                    // Both the local name and the remote URL are passed, so the viewer can load
                    // the local file or fall back to the server copy.
                    intent.putExtra("name", image.imgName);
                    intent.putExtra("url", image.urlRemote);
                    startActivity(intent);
                }
            });
            imgs.addView(iv);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT && resultCode == RESULT_OK) {
            changed = true;
            // Re-reads the receipt from the database, so edits and deletions made there show up.
            showReceipt();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the screen with RESULT_OK after any successful edit, RESULT_CANCELED otherwise.
        setResult(changed ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
