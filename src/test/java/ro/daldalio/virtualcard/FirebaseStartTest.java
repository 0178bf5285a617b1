package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.virtualcard.offline.CameraPreview;

public class FirebaseStartTest extends AppTestBase {

    /** The app's start brings up Firebase from its configuration, so Crashlytics' callers work. */
    @Test
    public void appStartMakesFirebaseAndCrashlyticsUsable() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.google_app_id),
                FirebaseApp.getInstance().getOptions().getApplicationId());
        FirebaseCrashlytics.getInstance().recordException(new Exception("recorded by the test"));
        // the card pictures screen (CardPictureFragment's intent) logs to Crashlytics in its onCreate
        assertNotNull(Robolectric.buildActivity(CameraPreview.class, new Intent().putExtra("cardId", 1).putExtra("faceId", 0))
                .create().get().findViewById(R.id.snap));
    }
}
