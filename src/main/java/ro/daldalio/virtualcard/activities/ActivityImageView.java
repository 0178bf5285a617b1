package ro.daldalio.virtualcard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

/**
 * Shows the image at the "url" extra over the whole screen; a tap on it closes the screen.
 */
public class ActivityImageView extends GeneralActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        ImageView image = (ImageView) findViewById(R.id.image);
        new ImageLoader(this).DisplayImage(getIntent().getStringExtra("url"), image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
