package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads PNG images in a folder of the app's storage; the setters chain, e.g.
 * new ImageSaver(ctx).setExternal(true).setDirectoryName("images").setFileName(n).save(bm).
 */
public class ImageSaver {

    private final Context context;
    private String directoryName = "images";
    private String fileName = "image.png";
    private boolean external;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    /**
     * External means the app's folder on external storage; internal (or no external storage)
     * means the app's private folder.
     */
    public ImageSaver setExternal(boolean external) {
        this.external = external;
        return this;
    }

    public File getFile() {
        File dir = external ? context.getExternalFilesDir(directoryName) : null;
        if (dir == null) {
            dir = context.getDir(directoryName, Context.MODE_PRIVATE);
        }
        dir.mkdirs();
        return new File(dir, fileName);
    }

    public void save(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the file sampled down by powers of two until its longer side is at most maxSize.
     * Returns null when the file is missing or unreadable.
     */
    public Bitmap load(int maxSize) {
        File file = getFile();
        if (!file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
