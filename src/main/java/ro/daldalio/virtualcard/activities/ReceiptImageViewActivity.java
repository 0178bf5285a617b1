package ro.daldalio.virtualcard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.adapters.ReceiptsAdapter;
import ro.daldalio.virtualcard.data.ReceiptImage;

/**
 * Shows one receipt image full screen: the local file named by the "name" extra (without .png),
 * else the server copy at the "url" extra.
 */
public class ReceiptImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_img);

        ReceiptImage image = new ReceiptImage();
        image.imgName = getIntent().getStringExtra("name");
        image.urlRemote = getIntent().getStringExtra("url");
        ReceiptsAdapter.showImage(this, image, (ImageView) findViewById(R.id.imgView), 2048);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
