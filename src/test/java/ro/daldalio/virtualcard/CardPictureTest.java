/*
 * Robolectric tests of card pictures. One side's photo is taken through CameraPreview from the
 * pictures tab of the details screen, saved in the app's picture folder and shown on that tab.
 * Pictures then travel to and from the stub server with the card sync, including after a fresh
 * install and after one side is deleted. A Camera shadow registered by @Config makes takePicture
 * hand over prepared JPEG bytes. shoot must fill those bytes before each snap.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.fragments.CardPictureFragment;
import ro.daldalio.virtualcard.offline.CameraPreview;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import stubserver.CardImageHandlers;
import stubserver.Store;

/** The card's front picture, taken by CameraPreview and shown on the pictures tab, and its sync. */
@Config(shadows = CardPictureTest.JpegCamera.class)
public class CardPictureTest extends AppTestBase {

    /** The device's camera: Robolectric's, but its shutter hands over the JPEG the sensor would. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so shoot can set it before CameraPreview starts; it is handed over as is at every
         * shutter press.
         */
        static byte[] jpeg;
        /**
         * The real Camera instance, passed back to the callback as the device would.
         */
        @RealObject Camera real;

        /**
         * Only the JPEG callback is called, at once and on the calling thread; the shutter and raw
         * callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    @Test
    public void frontPictureIsTakenSavedAndShownOnThePicturesTab() {
        Application app = RuntimeEnvironment.getApplication();
        // syncedCard signs a new user in, syncs one card and returns its local id.
        ActivityCardDetailsContainer details = open(app, syncedCard(app));
        details.findViewById(R.id.rl_3).performClick();
        CameraPreview camera = shoot(details, 0);
        // After the shot the camera screen finishes with RESULT_OK.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The file path comes from the card id the camera screen was given and side 0; it must be
        // a file directly in the picture folder.
        File saved = new File(SerifulStelar.getCardPicture(app, camera.getIntent().getIntExtra("cardId", 0), 0));
        assertTrue(saved.getPath(), saved.isFile() && saved.getParentFile().getPath().equals(new File(SerifulStelar.getCardPicturePath()).getPath()));

        View page = page(details, 0).getView();
        // Once a picture exists the tab hides its photo button and shows the picture.
        assertEquals(View.GONE, page.findViewById(R.id.photoBtn).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.cardFace)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > 0);
    }

    /** The pictures travel with the card sync, and the same user's fresh install gets them back. */
    @Test
    public void picturesGoWithTheCardSyncAndComeBackOnAFreshInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store.User user = server.store.addUser("Ana Pop", "i17-" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        // The card is put on the server before sign-in, so the sign-in sync brings it.
        int serverId = serverCard(user);
        signIn(user);
        ActivityCardDetailsContainer details = open(app, localId(serverId));
        details.findViewById(R.id.rl_3).performClick();
        shoot(details, 0);
        shoot(details, 1);
        CardsTestBase.sync();
        Map<String, CardImageHandlers.Picture> held = CardImageHandlers.of(server.store, user);
        // The server keeps pictures under "serverId/front" and "serverId/back"; the front must be
        // byte-for-byte the local file.
        assertArrayEquals(Files.readAllBytes(Paths.get(SerifulStelar.getCardPicture(app, localId(serverId), 0))), held.get(serverId + "/front").bytes);
        assertNotNull(held.get(serverId + "/back").bytes);

        // A fresh install (no database, pictures or preferences), and the same user signs in.
        ((SerifulStelar) app).dbHelper.close();
        ((SerifulStelar) app).dbHelper = null;
        // Together with closing and dropping the open helper above, this removes the local
        // database; the picture files, preferences and static card map are cleared next.
        app.deleteDatabase("virtualcard.db");
        for (File f : new File(SerifulStelar.getCardPicturePath()).listFiles())
            f.delete();
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        SerifulStelar.userCards.clear();
        // Signing in again syncs the card back; a hidden photo button on both sides shows both
        // pictures returned.
        signIn(user);
        details = open(app, localId(serverId));
        details.findViewById(R.id.rl_3).performClick();
        for (int side = 0; side < 2; side++)
            assertEquals(View.GONE, page(details, side).getView().findViewById(R.id.photoBtn).getVisibility());

        // The front, deleted on this phone, is gone from the server after the next sync.
        page(details, 0).deleteImage();
        // Deleting asks for confirmation; idling lets the deletion posted by the button run before
        // the sync.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CardsTestBase.sync();
        // The map fetched before the reinstall is read again: the front is gone from the server
        // while the back remains.
        assertNull(held.get(serverId + "/front").bytes);
        assertNotNull(held.get(serverId + "/back").bytes);
    }

    /** The user takes one side's picture on the pictures tab: its button, the camera screen's shutter, the result back on the tab. */
    private static CameraPreview shoot(ActivityCardDetailsContainer details, int side) {
        // The permission is granted first, as the tab's photo button needs it to start the camera
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        page(details, side).getView().findViewById(R.id.photoBtn).performClick();
        Intent shot = shadowOf(details).getNextStartedActivityForResult().intent;

        // A back camera with fixed focus; the window gives the preview its surface.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registers one back-facing camera at index 0 with fixed focus for CameraPreview to open.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera.open(0).getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        // A plain 640x480 red frame, compressed at quality 90, gives real JPEG bytes for the
        // shadow to hand over.
        Bitmap sensor = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        JpegCamera.jpeg = bytes.toByteArray();
        // The camera screen is built from the intent the tab started, so it gets the same card id
        // and side.
        ActivityController<CameraPreview> camera = Robolectric.buildActivity(CameraPreview.class, shot).setup();
        SurfaceView surface = find(camera.get().findViewById(R.id.cardContainer), SurfaceView.class);
        // The fake holder only records callbacks, so each is told here that the surface exists, as
        // the window would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks())
            c.surfaceCreated(holder);

        // The shutter goes through the shadow's takePicture, so the callback gets the red JPEG.
        camera.get().findViewById(R.id.snap).performClick();
        // The camera screen's result is passed back to the details screen, as the framework does
        // when it finishes.
        shadowOf(details).receiveResult(shot, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
        return camera.get();
    }

    /** A returning user whose card came with the app's own sync; its local id. */
    private static int syncedCard(Application app) {
        // The e-mail is made unique with nanoTime, like the other test users.
        Store.User user = server.store.addUser("Ana Pop", "i5b-" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        signedInAs(user);
        SerifulStelar.guest = 0;
        int serverId = serverCard(user);
        WebServiceActivity.updateUserCards(app);
        SerifulStelar.populateGlobalData(app);
        return localId(serverId);
    }

    /** The user's session as the app's login keeps it (with its vc_user row), then the card sync. */
    private static void signIn(Store.User user) {
        signedInAs(user);
        SerifulStelar.guest = 0;
        // Adds the vc_user row with the session token before the sync, as the app's login would
        // leave it.
        userRow(user, SerifulStelar.token);
        CardsTestBase.sync();
    }

    /** One catalogue card of the user's, as the server keeps it; its server id. */
    private static int serverCard(Store.User user) {
        // Same card JSON as the server keeps it, always catalogue card 101 of supplier 1, under a
        // fresh server id.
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
        return serverId;
    }

    private static int localId(int serverId) {
        // Looks in the static card map filled by the last sync; fails the test if the card is not
        // there.
        for (Card card : SerifulStelar.userCards.values())
            if (card.getServerCardId() == serverId)
                return card.getId();
        throw new AssertionError("card not synced");
    }

    private static ActivityCardDetailsContainer open(Application app, int cardId) {
        return Robolectric.buildActivity(ActivityCardDetailsContainer.class,
                new Intent(app, ActivityCardDetailsContainer.class).putExtra("card_id", cardId)).setup().get();
    }

    /** The pictures tab's page of one side (0 front, 1 back) as it is shown now. */
    private static CardPictureFragment page(ActivityCardDetailsContainer details, int side) {
        shadowOf(Looper.getMainLooper()).idle();
        CardPictureFragment found = page(details.getSupportFragmentManager(), side);
        assertNotNull("page shown", found);
        return found;
    }

    /**
     * Depth-first like the fragment search above, but also matches the side through the fragment's
     * ARG_SECTION_NUMBER argument, which a shown CardPictureFragment must carry.
     */
    private static CardPictureFragment page(FragmentManager fm, int side) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof CardPictureFragment && f.getView() != null
                    && f.getArguments().getInt(CardPictureFragment.ARG_SECTION_NUMBER) == side)
                return (CardPictureFragment) f;
            CardPictureFragment inner = page(f.getChildFragmentManager(), side);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /**
     * Depth-first over the view tree, the root included; returns the first view of the type, or
     * null.
     */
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
