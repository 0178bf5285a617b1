package ro.daldalio.virtualcard.offline;

import android.content.Intent;
import android.os.Bundle;

import ro.daldalio.virtualcard.utils.GeneralActivity;

/**
 * The app's tutorial. The app ships no video, so this opens the tutorial slides (all of them) in its
 * place.
 */
public class TutorialVideoActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TutorialActivity.class));
        finish();
    }
}
