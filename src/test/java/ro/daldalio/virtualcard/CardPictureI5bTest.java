package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.fragments.CardPictureFragment;
import ro.daldalio.virtualcard.offline.CameraPreview;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import stubserver.Store;

/** Issue 5 job 5: the card's front picture, taken by CameraPreview and shown on the pictures tab. */
@Config(shadows = CardPictureI5bTest.JpegCamera.class)
public class CardPictureI5bTest extends AppTestBase {

    /** The device's camera: Robolectric's, but its shutter hands over the JPEG the sensor would. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    @Test
    public void frontPictureIsTakenSavedAndShownOnThePicturesTab() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityCardDetailsContainer details = open(app, syncedCard(app));
        details.findViewById(R.id.rl_3).performClick();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        front(details).getView().findViewById(R.id.photoBtn).performClick();
        Intent shot = shadowOf(details).getNextStartedActivityForResult().intent;

        // A back camera with fixed focus; the window gives the preview its surface.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera.open(0).getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        Bitmap sensor = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        JpegCamera.jpeg = bytes.toByteArray();
        ActivityController<CameraPreview> camera = Robolectric.buildActivity(CameraPreview.class, shot).setup();
        SurfaceView surface = find(camera.get().findViewById(R.id.cardContainer), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks())
            c.surfaceCreated(holder);

        camera.get().findViewById(R.id.snap).performClick();
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        File saved = new File(SerifulStelar.getCardPicture(app, shot.getIntExtra("cardId", 0), 0));
        assertTrue(saved.getPath(), saved.isFile() && saved.getParentFile().getPath().equals(new File(SerifulStelar.getCardPicturePath()).getPath()));

        shadowOf(details).receiveResult(shot, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
        View page = front(details).getView();
        assertEquals(View.GONE, page.findViewById(R.id.photoBtn).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.cardFace)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > 0);
    }

    /** A returning user whose card came with the app's own sync; its local id. */
    private static int syncedCard(Application app) {
        Store.User user = server.store.addUser("Ana Pop", "i5b-" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        signedInAs(user);
        SerifulStelar.guest = 0;
        int serverId = server.store.newCardId();
        JsonObject c = new JsonObject();
        c.addProperty("id", serverId);
        c.addProperty("card_id", 101);
        c.addProperty("name", "Card 101");
        c.addProperty("supplier", "1");
        c.addProperty("code", "5901234123457");
        c.addProperty("encoding", "128");
        c.addProperty("has_barcode", true);
        c.addProperty("points", 0);
        c.addProperty("instant", -1);
        c.addProperty("image_notes", "");
        c.addProperty("last_update_timestamp", "1700000000");
        server.store.user(user.id).cards.put(serverId, c);
        WebServiceActivity.updateUserCards(app);
        SerifulStelar.populateGlobalData(app);
        for (Card card : SerifulStelar.userCards.values())
            if (card.getServerCardId() == serverId)
                return card.getId();
        throw new AssertionError("card not synced");
    }

    private static ActivityCardDetailsContainer open(Application app, int cardId) {
        return Robolectric.buildActivity(ActivityCardDetailsContainer.class,
                new Intent(app, ActivityCardDetailsContainer.class).putExtra("card_id", cardId)).setup().get();
    }

    /** The pictures tab's front page as it is shown now. */
    private static CardPictureFragment front(ActivityCardDetailsContainer details) {
        shadowOf(Looper.getMainLooper()).idle();
        CardPictureFragment found = front(details.getSupportFragmentManager());
        assertNotNull("front page shown", found);
        return found;
    }

    private static CardPictureFragment front(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof CardPictureFragment && f.getView() != null
                    && f.getArguments().getInt(CardPictureFragment.ARG_SECTION_NUMBER) == 0)
                return (CardPictureFragment) f;
            CardPictureFragment inner = front(f.getChildFragmentManager());
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T inner = find(((ViewGroup) v).getChildAt(i), type);
                if (inner != null)
                    return inner;
            }
        return null;
    }
}
