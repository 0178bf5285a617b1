/*
 * Takes one picture with the camera and returns it as a file. onResume opens the camera, onPause
 * releases it, and the surface callbacks start the preview whenever a camera is open. The shutter
 * button disables itself and takes a JPEG. savePicture writes it under a random name in the app's
 * external pictures folder, then returns its path. A failed open or a failed write ends the
 * activity with RESULT_CANCELED.
 */
package ro.daldalio.virtualcard.activities.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * Takes one receipt picture with the back camera. The result's data is the absolute path of the
 * JPEG file as a Uri; the gallery button returns instead an intent with the "gallery" extra.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Null while paused or after a failed open; the shutter handler and startPreview both check
     * for this.
     */
    private Camera camera;
    /**
     * The same id is used to open the camera and to set its display orientation.
     */
    private int cameraId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);

        findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap with no open camera is ignored.
                if (camera == null) return;
                // Disabled so a second tap cannot start another capture while the first runs;
                // savePicture finishes the activity either way.
                view.setEnabled(false);
                // The shutter and raw callbacks are null, so only the JPEG bytes arrive, in
                // onPictureTaken.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera cam) {
                        savePicture(data);
                    }
                });
            }
        });
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No file is returned here; the caller sees the "gallery" extra instead of data.
                setResult(RESULT_OK, new Intent().putExtra("gallery", "gallery"));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or missing, which ends
            // the screen below.
            camera = Camera.open(cameraId);
            // Turns the preview to match the current display rotation.
            Utils.setCameraDisplayOrientation(this, cameraId, camera);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.cD_camera_unavailable, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            // Releasing on pause frees the camera for other apps; setting the field to null marks
            // it gone for the handlers.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Both surface callbacks restart the preview; while the camera is null the call does
        // nothing.
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            // Stopping first lets the preview be restarted on the same surface when surfaceChanged
            // follows surfaceCreated.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void savePicture(byte[] data) {
        // A random UUID in the name means a new picture never overwrites an earlier one.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Uri.parse of a plain path yields a Uri without a scheme whose path is the file's
        // absolute path.
        setResult(RESULT_OK, new Intent().setData(Uri.parse(file.getAbsolutePath())));
        finish();
    }
}
