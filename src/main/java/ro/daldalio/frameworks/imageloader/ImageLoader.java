package ro.daldalio.frameworks.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads an image URL into a view with Picasso: into an ImageView as its image, into any other
 * view as its background.
 */
public class ImageLoader {
    private static Picasso picasso;
    // Picasso keeps targets weakly, so they are held here until their image arrives or fails.
    private static final Set<Target> pending = new HashSet<Target>();
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        synchronized (ImageLoader.class) {
            if (picasso == null) {
                picasso = new Picasso.Builder(this.context).build();
            }
        }
    }

    public void DisplayImage(String url, View view) {
        DisplayImage(url, view, false);
    }

    /**
     * An empty or null url leaves the view as it is.
     */
    public void DisplayImage(String url, final View view, boolean fullWidth) {
        if (view == null || url == null || url.isEmpty()) {
            return;
        }
        if (view instanceof ImageView) {
            picasso.load(url).into((ImageView) view);
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pending.remove(this);
                view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pending.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pending.add(target);
        picasso.load(url).into(target);
    }
}
