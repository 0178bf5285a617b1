/*
 * Lets the user build a receipt for a card out of photos taken with the camera or picked from the
 * gallery, plus a text note. When the activity opens, it either loads an existing receipt by id or
 * inserts a new receipt row and goes straight to capture. Each captured bitmap is downscaled,
 * rotated if needed, saved as a PNG and recorded in the receipt-images table; `viewsInLL` mirrors
 * the on-screen cells so that one image can drop everything after it. The fields `receiptId`,
 * `order`, `withCamera2Api` and `newReceipt` are shared across the dialog, permission and
 * activity-result callbacks. Leaving a new receipt without saving discards it.
 */
package ro.daldalio.virtualcard.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import ro.daldalio.actionsheet.ActionSheet;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.activities.camera.CameraActivity;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.data.ReceiptImage;
import ro.daldalio.virtualcard.database.ReceiptImagesTable;
import ro.daldalio.virtualcard.database.ReceiptsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.ImageSaver;
import ro.daldalio.virtualcard.utils.VerifyCameraApi2;

@SuppressWarnings("ALL")
public class ActivityAddReceipt extends AppCompatActivity {

    /**
     * `imageFilePath` holds the capture target for the system camera, or the URI string returned
     * by the custom camera; `onActivityResult` decodes from it.
     */
    String imageFilePath, data;
    TextView startOver, takePhoto;
    EditText description;
    String lang;
    TextView save;
    LinearLayout parent_images;
    /**
     * Image cells in the same order as in `parent_images`; each cell's tag is its receipt-image
     * row id as a `Long`.
     */
    ArrayList<View> viewsInLL;

    /**
     * Card the receipt belongs to, read from the "cardid" extra; it is -1 when the extra is
     * absent.
     */
    int cardid;
    /**
     * Current receipt row id; -1 until `checkIfReceiptExists` loads or inserts one.
     */
    long receiptId = -1;
    /**
     * Passed to the insert of a new receipt row; it is never changed here.
     */
    int remoteid = -1;
    /**
     * Request codes that `onActivityResult` uses to tell gallery picks from camera captures.
     */
    private static final int GALLERY = 23;
    private static final int CAMERA = 21;
    //determines whether the activity was called because if new receipt or a card that is saved
    boolean saved = false;
    /**
     * Set to false by `checkIfReceiptExists` when an existing id was given; back and cancel
     * discard the receipt only while this is true and `saved` is false.
     */
    boolean newReceipt = true;
    /**
     * Records which capture path was started, so `onActivityResult` knows how to read the result;
     * it is kept in the instance state because the activity can be recreated while the camera is
     * open.
     */
    private boolean withCamera2Api = false;
    String details;
    /**
     * Sort value handed to the next saved image and then post-incremented; for example, the first
     * capture gets 1 and the next gets 2.
     */
    int order =1;

    /**
     * Removes the cell at `position` and every cell after it, both from the layout and from the
     * images table, then rebuilds the start-over handlers for what remains.
     */
    public void removeViewsFromInterface(int position) {
        if (viewsInLL == null)
            return;

        // Example: with four cells, tapping start-over on cell 1 calls this with 2, so cells 2 and
        // 3 are removed and cells 0 and 1 stay.
        for (int i = position; i < viewsInLL.size(); i++) {
            parent_images.removeView(viewsInLL.get(i));
            // The cast unboxes the `Long` tag set in `addImageInterface`, so tags must stay `Long`
            // row ids.
            deleteImageFile((long) viewsInLL.get(i).getTag());

        }
        // The copy is needed because `subList` is only a view of the old list.
        viewsInLL = new ArrayList<View>(viewsInLL.subList(0, position));
        refreshinterfaceBasedOnList(viewsInLL);
    }

    /**
     * Gives every cell except the last a visible start-over button that removes all cells after
     * it; the last cell's button is hidden.
     */
    private void refreshinterfaceBasedOnList(ArrayList<View> list) {
        for (int i = 0; i < list.size(); i++) {
            View currentImage = list.get(i);
            final View startover = currentImage.findViewById(R.id.start_over);
            if (i < list.size() - 1) {
                // The index is captured as `i + 1` so that the tapped cell itself survives.
                final int finalI = i + 1;
                startover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeViewsFromInterface(finalI);
                    }
                });
                startover.setVisibility(View.VISIBLE);
            } else {
                startover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes only the one database row with this id; the cell is removed from the layout by the
     * caller.
     */
    private void deleteImageFile(long id) {
        ReceiptImagesTable rit = new ReceiptImagesTable(this);
        rit.open();
        rit.execSQL("DELETE FROM " + rit.table + " WHERE id = " + id);
        rit.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        cardid = i.getIntExtra("cardid", -1);
        // An existing receipt arrives as an int "rid" extra; after recreation the long saved in
        // the bundle takes precedence, so a receipt inserted earlier is reused instead of inserted
        // again.
        receiptId = i.getIntExtra("rid", -1);
        if (savedInstanceState != null) {
            receiptId = savedInstanceState.getLong("rid", receiptId);
            withCamera2Api = savedInstanceState.getBoolean("camera2", withCamera2Api);
        }
        setContentView(R.layout.act_new_receipt);

        // The toolbar back button follows the same discard rule as `onBackPressed`, but it sets no
        // result.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!saved && newReceipt) {
                    deleteImageFiles(receiptId);
                    deleteReceipt(receiptId);
                }
                finish();
            }
        });

        takePhoto = (TextView) findViewById(R.id.take);
        startOver = (TextView) findViewById(R.id.start);
        description = (EditText) findViewById(R.id.description);
        save = (TextView) findViewById(R.id.save);
        parent_images = (LinearLayout) findViewById(R.id.parent_images);
        // This must run after `description` is found, because it fills in the note of an existing
        // receipt.
        checkIfReceiptExists();
        // This is restored after `checkIfReceiptExists`: a recreated new receipt has a real id,
        // which would otherwise mark it as not new, and then back would no longer discard it.
        if (savedInstanceState != null)
            newReceipt = savedInstanceState.getBoolean("newReceipt", newReceipt);
        initInterface();
    }

    /**
     * Rebuilds the image cells from the database and wires the start-over, take, save and menu
     * buttons.
     */
    private void initInterface() {

        ReceiptsTable mDb = new ReceiptsTable(this);
        mDb.open();
        Receipt receipt = mDb.fetchReceipt(receiptId);
        mDb.close();

        if (receipt.images.size() > 0) {
            // Clears any views already in the container before re-adding one cell per stored
            // image.
            parent_images.removeAllViews();
            for (ReceiptImage rc : receipt.images) {
                addImageInterface(rc.id, rc.imgName, rc.urlRemote);
            }
        }

        // Start over deletes every image row of the receipt and clears the layout, then reopens
        // the source picker; `order` restarts at 0.
        startOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //delete all images of this receipt
                deleteImageFiles(receiptId);
                resetOrder();
                parent_images.removeAllViews();
                showPictureDialog();
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeNewPhoto();
            }
        });

        // Save stores the note and flags the row as updated, then returns `RESULT_OK`; setting
        // `saved` keeps later exits from discarding the receipt.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saved = true;
                String coments = description.getText().toString();
                // escape quotes so the text cannot break out of the SQL literal
                coments = coments.replace("'", "''");
                ReceiptsTable mDb = new ReceiptsTable(ActivityAddReceipt.this);
                mDb.open();
                mDb.execSQL("UPDATE " + mDb.table + " SET " + "details" + " = '" + coments + "' , updated = 1 WHERE id =" + receiptId);
                mDb.close();

                Intent ii = new Intent();
                setResult(RESULT_OK, ii);
                finish();
            }
        });

        final Context context = this;
        // Overflow menu with a note entry and a delete entry; only index 1, delete, is handled,
        // and it removes the images and marks the receipt deleted before finishing with
        // `RESULT_OK`.
        findViewById(R.id.dots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionSheet.createBuilder(context, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(getString(R.string.receipts_note),
                                getString(R.string.sterge))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (index == 1) {
                                    deleteImageFiles(receiptId);
                                    deleteReceipt(receiptId);
                                    Intent i = new Intent();
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Makes the next saved image start at order 0.
     */
    private void resetOrder() {
        order = 0;
    }

    /**
     * Inflates one thumbnail cell for an image row, opens the full image viewer when it is tapped,
     * and appends the cell to both the layout and `viewsInLL`.
     */
    private void addImageInterface(long id, final String imgName, final String urlRemote) {
        View iv = View.inflate(this, R.layout.cell_image, null);

        ImageView p = (ImageView) iv.findViewById(R.id.img);
        // Image names are stored without an extension; ".png" is appended here and in
        // `saveBitmapToCurrentReceipt`, so the two must match.
        if (imgName != null)
            p.setImageBitmap(new ImageSaver(ActivityAddReceipt.this)
                    .setExternal(true).setFileName(imgName + ".png")
                    .setDirectoryName("images").load(1000));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intentReceiptImage = new Intent(ActivityAddReceipt.this, ReceiptImageViewActivity.class);
                intentReceiptImage.putExtra("name", imgName);
                intentReceiptImage.putExtra("url", urlRemote);
                startActivity(intentReceiptImage);

            }
        });
        iv.setTag(id);
        parent_images.addView(iv);
        if (viewsInLL == null) {
            viewsInLL = new ArrayList<>();
        }
        viewsInLL.add(iv);
        refreshinterfaceBasedOnList(viewsInLL);
    }

    /**
     * Discards a new, unsaved receipt and returns `RESULT_CANCELED`; any other case returns
     * `RESULT_OK`.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        if (!saved && newReceipt) {
            deleteImageFiles(receiptId);
            deleteReceipt(receiptId);
            setResult(RESULT_CANCELED, i);
        } else {
            setResult(RESULT_OK, i);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("rid", receiptId);
        outState.putBoolean("camera2", withCamera2Api);
        outState.putBoolean("newReceipt", newReceipt);
    }

    /**
     * A soft delete: the row stays, marked deleted and updated, rather than being removed.
     */
    private void deleteReceipt(long id) {
        ReceiptsTable mDb = new ReceiptsTable(this);
        mDb.open();
        mDb.execSQL("UPDATE " + mDb.table + " SET " + "deleted" + " = 1, updated = 1 WHERE id = " + id);
        mDb.close();

    }

    /**
     * Removes every image row whose `bon_id` is this receipt.
     */
    private void deleteImageFiles(long id) {
        ReceiptImagesTable rit = new ReceiptImagesTable(this);
        rit.open();
        rit.execSQL("DELETE FROM " + rit.table + " WHERE bon_id = " + id);
        rit.close();
    }

    /**
     * For a given id, this loads the note and marks the receipt as existing; otherwise it inserts
     * a new receipt row stamped with the current local time and starts capture at once.
     */
    private void checkIfReceiptExists() {

        if (receiptId != -1) {
            ReceiptsTable mDb = new ReceiptsTable(ActivityAddReceipt.this);
            mDb.open();
            Receipt r = mDb.fetchReceipt(receiptId);
            description.setText(r.details);
            mDb.close();

            newReceipt = false;

        } else {

            ReceiptsTable mDb = new ReceiptsTable(this);
            mDb.open();
            Calendar c = Calendar.getInstance();
            String dateadded = "";

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateadded = df.format(c.getTime());

            UserCardsTable mDb2 = new UserCardsTable(this);
            mDb2.open();
            mDb2.fetchCardObj(cardid);
            mDb2.close();

            // The returned row id becomes `receiptId`, so every later image insert and delete
            // targets this row.
            receiptId = mDb.insert("ro", "", dateadded, cardid,
                    remoteid, 0);
            mDb.close();
            takeNewPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 22 || grantResults.length == 0)
            return;
        // only retry when every permission was granted, otherwise the request would loop
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        }
        takeNewPhoto();
    }

    private void takeNewPhoto() {
        // Camera and both storage permissions are needed; if any one is missing, all three are
        // requested together.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast toast = Toast.makeText(this, "Requesting required permissions to save data", Toast.LENGTH_LONG);
                toast.show();
            }
            // The answer arrives in `onRequestPermissionsResult`, which calls this method again
            // once everything is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
        } else {
            showPictureDialog();
        }
    }

    /**
     * Item 0 opens the gallery picker and item 1 opens the camera.
     */
    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(getString(R.string.sel_action));
        String[] pictureDialogItems = {getString(R.string.receipts_gallery),
                getString(R.string.receipts_camera)};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    public void choosePhotoFromGallary() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, GALLERY);

    }

    /**
     * Uses the custom `CameraActivity` on Android N and later when `VerifyCameraApi2` approves;
     * otherwise the system capture intent writes into a new temp file shared through the
     * FileProvider.
     */
    private void takePhotoFromCamera() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                VerifyCameraApi2.verifyCameraApi2(ActivityAddReceipt.this)) {
            withCamera2Api = true;
            Intent startCustomCameraIntent = new Intent(ActivityAddReceipt.this, CameraActivity.class);
            startActivityForResult(startCustomCameraIntent, CAMERA);
        } else {
            withCamera2Api = false;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app can handle the intent, or the temp file cannot be created, nothing
            // is launched and no feedback is shown.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                }
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "ro.daldalio.virtualcard.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, CAMERA);
                }
            }
        }
    }

    /**
     * Creates a uniquely named JPEG in the app's external pictures directory and remembers its
     * path.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "IMG_" + UUID.randomUUID().toString();
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        imageFilePath = image.getAbsolutePath();
        // The path is also written to preferences, so that it survives if the process is killed
        // while the camera app is in front; `commit` writes it before the camera starts.
        SharedPreferences pref = getSharedPreferences("prefsFile", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("img_file", imageFilePath);
        edit.commit();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        String imagePath = null;
        Bitmap selectedImage = null;

        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    selectedImage = ActivityAddReceipt.getBitmapResized(getContentResolver(), contentURI);
                    // A null bitmap from a failed decode is skipped inside
                    // `saveBitmapToCurrentReceipt`, but `order` still advances.
                    saveBitmapToCurrentReceipt(selectedImage, receiptId, order++);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == CAMERA) {

            // This is the system camera path: the photo was written to the file from
            // `createImageFile`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || withCamera2Api == false) {
                // A null field means the activity was recreated, so the path is read back from
                // preferences.
                if (imageFilePath == null) {
                    SharedPreferences pref = getSharedPreferences("prefsFile", MODE_PRIVATE);
                    imagePath = pref.getString("img_file", null);
                    imageFilePath = imagePath;
                }

                try {
                    selectedImage = ActivityAddReceipt.getBitmapResizedCamera(imageFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (selectedImage == null) {
                    Toast.makeText(ActivityAddReceipt.this, "File not found", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    ExifInterface exif;
                    exif = new ExifInterface(imageFilePath.toString());
                    String exifOrientation = exif
                            .getAttribute(ExifInterface.TAG_ORIENTATION);
                    Log.d("EXIF value", String.valueOf(exifOrientation));

                    // Rotates by the angle the EXIF orientation asks for.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int angle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        angle = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        angle = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                        angle = 270;
                    // Example: `ORIENTATION_ROTATE_90` yields 90 and one rotation; a missing tag
                    // defaults to normal, which gives angle 0 and no rotation.
                    if (angle != 0)
                        selectedImage = rotate(selectedImage, angle);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                saveBitmapToCurrentReceipt(selectedImage, receiptId, order++);
            } else { //android N
                // the custom camera may ask to switch to the gallery instead
                if (data.getData() == null && data.getStringExtra("gallery") != null) {
                    choosePhotoFromGallary();
                    return;
                }
                // The returned URI's string is then opened as a plain file path by
                // `getBitmapResizedCamera` and `ExifInterface`.
                imageFilePath = data.getData().toString();

                try {
                    selectedImage = ActivityAddReceipt.getBitmapResizedCamera(imageFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (selectedImage == null) {
                    Toast.makeText(ActivityAddReceipt.this, "File not found", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    ExifInterface exif;
                    exif = new ExifInterface(imageFilePath.toString());
                    String exifOrientation = exif
                            .getAttribute(ExifInterface.TAG_ORIENTATION);
                    Log.d("EXIF value", String.valueOf(exifOrientation));

                    // On this path the EXIF tag is only logged, and every image is turned 90
                    // degrees.
                    selectedImage = rotate(selectedImage, 90);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                saveBitmapToCurrentReceipt(selectedImage, receiptId, order++);
            }
        }
    }


    /**
     * Decodes a gallery image with a power-of-two sample size, so its longer side ends near 900
     * px; any failure returns null, or a partly built result.
     */
    public static final Bitmap getBitmapResized(ContentResolver cr, Uri url) throws FileNotFoundException, IOException {
        int targetW = 900;
        int targetH = 900;

        BitmapFactory.Options bmOptions;
        Bitmap bitmap = null;

        try {
            bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            InputStream input = cr.openInputStream(url);
            BitmapFactory.decodeStream(input, null, bmOptions);
            input.close();

            // Example: a 3000x4000 image gives 900/4000 = 0.225, log base 0.5 of that is about
            // 2.15, the ceiling is 3, so the scale is 8 and the decode is about 375x500.
            int scale = 1;
            if (bmOptions.outHeight > targetH || bmOptions.outWidth > targetW) {
                scale = (int) Math.pow(2, (int) Math.ceil(Math.log(targetW
                        / (double) Math.max(bmOptions.outHeight, bmOptions.outWidth))
                        / Math.log(0.5)));
            }
            // Fresh options are needed because `inJustDecodeBounds` must be off for the real
            // decode.
            bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = scale;

            input = cr.openInputStream(url);
            bitmap = BitmapFactory.decodeStream(input, null, bmOptions);
            input.close();

            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Same two-pass scaled decode as `getBitmapResized`, but read from a file path with a 1200 px
     * target; any exception yields null.
     */
    public static final Bitmap getBitmapResizedCamera(String imagefile) throws FileNotFoundException, IOException {
        File f = new File(imagefile);
        int targetW = 1200;
        int targetH = 1200;

        BitmapFactory.Options bmOptions;
        Bitmap bitmap = null;

        try {
            bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, bmOptions);
            fis.close();

            int scale = 1;
            // Example: a 4000x3000 photo gives 1200/4000 = 0.3, log base 0.5 of that is about
            // 1.74, the ceiling is 2, so the scale is 4 and the decode is 1000x750.
            if (bmOptions.outHeight > targetH || bmOptions.outWidth > targetW) {
                scale = (int) Math.pow(2, (int) Math.ceil(Math.log(targetW
                        / (double) Math.max(bmOptions.outHeight, bmOptions.outWidth))
                        / Math.log(0.5)));
            }
            bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = scale;

            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, bmOptions);
            fis.close();

            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Returns a new bitmap turned about its origin by `angle` degrees with filtering; for 90 or
     * 270 the width and height swap.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.setRotate(angle);
        Bitmap bm = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
        return bm;
    }

    /**
     * Writes the bitmap as a PNG under a random name, inserts the image row with the receipt id
     * and order, and adds its cell using the new row id.
     */
    private void saveBitmapToCurrentReceipt(Bitmap bm, long bon_id, int order) {
        if (bm == null)
            return;
        // Random UUID names keep files from different captures from overwriting each other.
        String imgName = UUID.randomUUID().toString();

        new ImageSaver(ActivityAddReceipt.this)
                .setExternal(true)
                .setFileName(imgName + ".png")
                .setDirectoryName("images")
                .save(bm);

        ReceiptImagesTable rit = new ReceiptImagesTable(this);
        rit.open();
        long id = rit.insert(imgName, bon_id,order);
        rit.fetchReceiptImagesArray(bon_id);
        rit.close();
        addImageInterface(id, imgName, null);
    }

}
