/*
 * Owns one SurfaceView and waits for two independent events, a camera being set and the surface
 * being created, then starts the preview once both are present. safeToTakePicture is public state
 * that callers check before capturing: it becomes true only after a successful startPreview and is
 * reset whenever the camera changes or the surface goes. screenWidth and screenHeight have to be
 * set by the caller before setCamera, because the size choice reads them.
 */
package ro.daldalio.virtualcard.offline;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview for CameraPreview: a SurfaceView centred in this group and scaled to fill it at
 * the preview's aspect ratio. setCamera picks the preview size nearest the screen's shape, shows
 * the preview and allows a picture; setCamera(null, id) stops it.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

    public int screenWidth;
    public int screenHeight;
    public Camera.Size mPreviewSize;
    public boolean safeToTakePicture = false;

    private final SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    /**
     * Tracks the surface lifecycle, so setCamera knows whether it can start at once or must wait
     * for surfaceCreated.
     */
    private boolean mHasSurface = false;
    private Camera mCamera;

    public Preview(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
    }

    public void setCamera(Camera camera, int cameraId) {
        // Only a different old camera is stopped; setting the same camera again leaves it running
        // until startPreview restarts it below.
        if (mCamera != null && mCamera != camera) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        // Cleared before any setup so that no capture runs while parameters change; with a null
        // camera it stays false.
        safeToTakePicture = false;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        mPreviewSize = nearestSize(parameters.getSupportedPreviewSizes());
        if (mPreviewSize != null) {
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(parameters);
        }
        requestLayout();
        if (mHasSurface) {
            startPreview();
        }
    }

    /** Preview size (landscape, as the camera reports it) closest in shape, then in area, to the screen. */
    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Example: a 1080x1920 screen gives long side 1920, short side 1080 and a target of about
        // 1.778.
        int longSide = Math.max(screenWidth, screenHeight);
        int shortSide = Math.min(screenWidth, screenHeight);
        // While the screen size is still 0, a 4:3 shape is the target.
        double target = shortSide > 0 ? (double) longSide / shortSide : 4.0 / 3.0;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestAreaDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - target);
            int areaDiff = Math.abs(size.width * size.height - longSide * shortSide);
            // A size replaces the best only if its ratio is closer by more than 0.01, or about as
            // close with a smaller area gap. For a 1080x1920 screen, 1280x720 and 1920x1080 tie on
            // ratio and 1920x1080 wins with an area gap of 0; on a full tie the size listed first
            // stays.
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            safeToTakePicture = true;
        } catch (IOException | RuntimeException e) {
            safeToTakePicture = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the parent's constraints; the preview shape affects only the
        // child in onLayout.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int childWidth = width;
        int childHeight = height;
        if (mPreviewSize != null && width > 0 && height > 0) {
            // The camera reports landscape sizes; in a portrait view the preview stands upright.
            int previewW = height > width ? mPreviewSize.height : mPreviewSize.width;
            int previewH = height > width ? mPreviewSize.width : mPreviewSize.height;
            // Fill the whole view, cropping the overflow on one axis.
            if (width * previewH > height * previewW) {
                childHeight = width * previewH / previewW;
            } else {
                childWidth = height * previewW / previewH;
            }
        }
        // When the child is larger the offset goes negative (here (1080-1316)/2 = -118), which
        // centres it so that equal parts fall outside each edge.
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        mSurfaceView.layout(left, top, left + childWidth, top + childHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change restarts the preview on the same holder, and startPreview sets
        // safeToTakePicture again.
        if (mCamera != null && holder.getSurface() != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that a later setCamera waits for the next surfaceCreated instead of
        // binding to a surface that is gone.
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        safeToTakePicture = false;
    }
}
