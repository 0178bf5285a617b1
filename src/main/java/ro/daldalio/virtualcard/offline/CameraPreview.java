/*
 * Full-screen capture of one side of a card: a preview fills cardContainer and a mask with a 1.586
 * width-to-height ratio is centred over it. onCreate picks the camera id, onResume opens it and
 * hands it to Preview, and onPause detaches and releases it. A tap on snap runs takePhoto, which
 * autofocuses first or shoots at once; mPicture then crops the JPEG to the area under the mask,
 * writes it to the card's picture file, records the name and time in UserCardsTable for the side
 * given by faceId, and finishes with RESULT_OK. taking_picture and Preview.safeToTakePicture
 * together keep a second capture from starting while one is running.
 */
package ro.daldalio.virtualcard.offline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.GeneralActivity;
import ro.daldalio.virtualcard.utils.Utils;

public class CameraPreview extends GeneralActivity {
    Camera mCamera;
    private Preview mPreview;
    /**
     * Autofocus retry budget, never reset, so over this activity's life a failed focus is retried
     * at most twice (3, 2, 1, then 0 stops).
     */
    private int retry = 3;
    public Camera.Size chosenSize = null;
    int numberOfCameras;
    int cameraCurrentlyLocked;
    int defaultCameraId;
    int cardId;
    int faceId;
    int screenWidth;
    int screenHeight;
    View mask;

    /**
     * Maps the mask's on-screen rectangle into picture pixels: scaleFactor converts preview pixels
     * to picture pixels and scaleFactor2 converts screen pixels to preview pixels, so their
     * product converts screen pixels to picture pixels.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory of
            // the full-size decode.
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            try {

                //load
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);

                System.gc();
                double scaleFactor = bitmap.getWidth() * 1.0 / mPreview.mPreviewSize.width;
                double scaleFactor2 = Math.max(mPreview.mPreviewSize.width * 1.0 / screenWidth, mPreview.mPreviewSize.height * 1.0 / screenHeight);
                // For a 2560x1440 picture, a 1280x720 preview and a 1920x1080 screen, scaleFactor
                // is 2.0 and scaleFactor2 0.667; a 1080x680 mask becomes about 1440x906 picture
                // pixels, so offsetLeft is (2560-1440)/2 = 560 and offsetTop (1440-906.7)/2 = 266.
                // The max with 0 keeps a mask larger than the picture from giving a negative
                // offset.
                int offsetTop = Math.max((int) ((bitmap.getHeight() - mask.getHeight() * scaleFactor * scaleFactor2) / 2.0), 0);
                int offsetLeft = Math.max((int) ((bitmap.getWidth() - mask.getWidth() * scaleFactor * scaleFactor2) / 2), 0);
                // Capped at the bitmap size so an oversize mask takes the whole picture along that
                // axis instead of running past the edge.
                int width = Math.min((int) (mask.getWidth() * scaleFactor * scaleFactor2), bitmap.getWidth());
                int height = Math.min((int) (mask.getHeight() * scaleFactor * scaleFactor2), bitmap.getHeight());
                // The same values go to Crashlytics breadcrumbs and to logcat so a bad crop can be
                // traced from a crash report.
                FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
                fbCrashlytics.log("scaleFactor " + scaleFactor);
                fbCrashlytics.log("scaleFactor2" + scaleFactor2);
                fbCrashlytics.log("offsetTop" + offsetTop);
                fbCrashlytics.log("offsetLeft" + offsetLeft);
                fbCrashlytics.log("maskHeight" + mask.getHeight());
                fbCrashlytics.log("maskWidth" + mask.getWidth());
                fbCrashlytics.log("cardContainer w:" + mPreview.getWidth() + " h:" + mPreview.getHeight());
                fbCrashlytics.log("crop offsetLeft:" + offsetLeft + " offsetTop:" + offsetTop + " w:" + (int) (mask.getWidth() * scaleFactor * scaleFactor2) + " h:" + (int) (mask.getHeight() * scaleFactor * scaleFactor2));


                Log.d("save", "scaleFactor " + scaleFactor);
                Log.d("save", "scaleFactor2" + scaleFactor2);
                Log.d("save", "offsetTop" + offsetTop);
                Log.d("save", "offsetLeft" + offsetLeft);
                Log.d("save", "maskHeight" + mask.getHeight());
                Log.d("save", "maskWidth" + mask.getWidth());
                Log.d("save", "cardContainer w:" + mPreview.getWidth() + " h:" + mPreview.getHeight());
                Log.d("save", "crop offsetLeft:" + offsetLeft + " offsetTop:" + offsetTop + " w:" + (int) (mask.getWidth() * scaleFactor * scaleFactor2) + " h:" + (int) (mask.getHeight() * scaleFactor * scaleFactor2));

                //crop
                Bitmap bt2 = Bitmap.createBitmap(bitmap, offsetLeft, offsetTop, width, height);
                // createBitmap can hand back the source itself when the crop covers all of it, so
                // the original is recycled only when a new bitmap was made.
                if (bt2 != bitmap)
                    bitmap.recycle();
                try {
                    File file;
                    String path = SerifulStelar.getCardPicture(CameraPreview.this, cardId, faceId);
                    // A stored path containing "face_u" gets a newly generated file name in the
                    // card picture directory; any other path is overwritten in place.
                    if (path.toLowerCase().contains("face_u")) {
                        path = SerifulStelar.getCardPicturePath() + SerifulStelar.generateCardPictureName();
                    }
                    file = new File(path);
                    FileOutputStream out = new FileOutputStream(file.getCanonicalPath());
                    bt2.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    bt2.recycle();

                    // An exception while writing the file skips these table updates and the finish
                    // below, leaving the activity open for another try.
                    UserCardsTable ds = new UserCardsTable(getActivity());
                    ds.open();

                    long timeMillis = SerifulStelar.currentUTCTime();

                    TimeZone tz = TimeZone.getTimeZone("GMT");
                    Log.d("save", "" + (Calendar.getInstance(tz).getTime()));

                    Calendar c = Calendar.getInstance(tz);
                    c.setTimeInMillis(timeMillis);
                    // faceId 0 updates the face-image fields and 1 the back-image fields; any
                    // other value saves the file but records nothing.
                    if (faceId == 0) {

                        ds.updateFaceImageLastUpdate(cardId, c.getTime(), -1, timeMillis);
                        ds.updateCardImageName(cardId, true, file.getName());
                    } else if (faceId == 1) {
                        ds.updateBackImageLastUpdate(cardId, c.getTime(), -1, timeMillis);
                        ds.updateCardImageName(cardId, false, file.getName());
                    }
                    ds.close();
                    Intent data2 = new Intent();
                    data2.putExtra("result", 1);
                    setResult(RESULT_OK, data2);
                    finish();
                } catch (Exception e) {
                    fbCrashlytics.log("onPictureTaken failed" + e.getMessage() );
                    fbCrashlytics.recordException(e);
                }
            } catch (Exception e) {
                FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
                fbCrashlytics.log("onPictureTaken 2 failed" + e.getMessage() );
                fbCrashlytics.recordException(e);
            }


            // Reached on every path through this callback, success or failure, so after a failed
            // save the user can tap snap again.
            mPreview.safeToTakePicture = true;
            taking_picture = false;


        }
    };

    /**
     * On a failed focus, another autoFocus is started while retry stays positive, yet this same
     * call still goes on to take the picture if safeToTakePicture allows it.
     */
    Camera.AutoFocusCallback mAutofocus = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
            fbCrashlytics.log("mAutofocus success:" + success );
            if (!success) {
                retry--;
                if (retry > 0) {

                    try {

                        mCamera.autoFocus(mAutofocus);
                    } catch (Exception e) {
                        fbCrashlytics.log("onAutoFocus autoFocus failed" + e.getMessage() );
                        fbCrashlytics.recordException(e);
                        Log.d("onAutoFocus", "autoFocus failed" + e.getMessage());

                    }
                }
            }
            try {
                if (mPreview.safeToTakePicture) {

                    camera.takePicture(null, null, mPicture);
                    // Cleared once takePicture is queued; mPicture sets it back after handling the
                    // JPEG.
                    mPreview.safeToTakePicture = false;
                }

            } catch (Exception e) {
                fbCrashlytics.log("onAutoFocus takePicture failed" + e.getMessage() );
                taking_picture = false;
                fbCrashlytics.recordException(e);

                Log.d("onAutoFocus", "takePicture failed" + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is expected to carry cardId and faceId extras; a missing key reads
        // as 0.
        Bundle bundle = getIntent().getExtras();
        Display display = getWindowManager().getDefaultDisplay();

        // Display size in pixels, copied into Preview and reused by mPicture for scaleFactor2.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        cardId = bundle.getInt("cardId");
        faceId = bundle.getInt("faceId");
        FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
        fbCrashlytics.log("Screen w:" + screenWidth + " h:" + screenHeight);
        Log.d("onCreate", "Screen w:" + screenWidth + " h:" + screenHeight);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_preview);

        mPreview = new Preview(this);
        mPreview.screenWidth = screenWidth;
        mPreview.screenHeight = screenHeight;
        mPreview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.cardContainer)).addView(mPreview);


        mask = findViewById(R.id.mask);
        // The mask takes the screen height as its width and that divided by 1.586 as its height: a
        // 1920x1080 screen gives 1080x680.
        int maskWidth = screenHeight, maskHeight = (int) (maskWidth / 1.586);

        if (maskHeight > maskWidth) {
            maskHeight = screenWidth - (screenWidth / 5);
            maskWidth = (int) (maskHeight * 1.586);
        }

        findViewById(R.id.snap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(v);
            }
        });

        fbCrashlytics.log("mask_values maskWidth:" + maskWidth + " maskHeight:" + maskHeight);
        Log.d("mask_values", "mask_values maskWidth:" + maskWidth + " maskHeight:" + maskHeight );
        // Center the mask with the computed size
        RelativeLayout.LayoutParams parms = (new RelativeLayout.LayoutParams(maskWidth, maskHeight));
        parms.addRule(RelativeLayout.CENTER_IN_PARENT);
        mask.setLayoutParams(parms);

        // Each back camera in turn becomes the default and is opened briefly to read its focus
        // mode, then released so onResume can open it again; preferredId keeps the last back
        // camera whose mode is auto, macro or continuous-picture. That camera wins, else the last
        // back camera; with no back camera the last front one is used, and with no cameras
        // defaultCameraId stays 0.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean backCameraFound = false;
        numberOfCameras = Camera.getNumberOfCameras();
        int preferredId = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;

                // open the camera temporarily to read its focus mode
                mCamera = Camera.open(defaultCameraId);
                Camera.Parameters parameters = mCamera.getParameters();
                String focusMode = parameters.getFocusMode();
                if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_MACRO) || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    preferredId = i;
                }
                mCamera.release();
                backCameraFound = true;
            }
        }
        if (preferredId != -1 && preferredId != defaultCameraId) {
            defaultCameraId = preferredId;
        }
        if (!backCameraFound) {
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                    defaultCameraId = i;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure to open or set up the camera is reported to Crashlytics and the activity
            // stays open without a working preview.
            mCamera = Camera.open(defaultCameraId);
            Utils.setCameraDisplayOrientation(this, defaultCameraId, mCamera);
            cameraCurrentlyLocked = defaultCameraId;

            mPreview.setCamera(mCamera, defaultCameraId);


        } catch (Exception e) {

            FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
            fbCrashlytics.log("CameraPreview " + e.getMessage());
            fbCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview lets go of the camera before it is released, and mCamera is cleared so
        // takePhoto finds no camera while paused.
        mPreview.setCamera(null, defaultCameraId);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

    }

    /**
     * Set when a capture starts; cleared by mPicture or when a capture cannot start.
     */
    boolean taking_picture = false;

    public void takePhoto(View view) {
        // Ignores repeated taps. The flag is cleared when a capture completes or cannot start.
        if (taking_picture) return;

        try {
            taking_picture = true;
            if (mCamera != null) {


                Camera.Parameters parameters = mCamera.getParameters();
                String focusMode = parameters.getFocusMode();
                // Focus-capable modes go through autoFocus, whose callback takes the picture;
                // other modes shoot at once if the preview allows it.
                if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_MACRO) || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {


                    mCamera.autoFocus(mAutofocus);
                    FirebaseCrashlytics.getInstance().log("focus auto try");


                } else {
                    try {
                        if (mPreview.safeToTakePicture) {

                            mCamera.takePicture(null, null, mPicture);
                            mPreview.safeToTakePicture = false;
                        }

                    } catch (Exception e) {

                        FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
                        fbCrashlytics.log("takePhoto " + e.getMessage());
                        taking_picture = false;
                        fbCrashlytics.recordException(e);
                    }

                }
            } else {
                FirebaseCrashlytics.getInstance().log("CameraPreview +No camera");
                taking_picture = false;
            }
        } catch (Exception e) {

            FirebaseCrashlytics fbCrashlytics = FirebaseCrashlytics.getInstance();
            fbCrashlytics.log("takePhoto some other error" + e.getMessage());
            taking_picture = false;
            fbCrashlytics.recordException(e);
        }
    }
}
