/*
 * Robolectric tests of a card's receipts. The @Before step clears the receipts sync singleton,
 * creates a stub-server user holding one card, writes the session to preferences and statics, and
 * inserts that card locally under a different local id. Tests seed ReceiptsTable and
 * ReceiptImagesTable rows directly and open the card's receipts tab. They step through the add,
 * view, edit and delete screens, handing each finished child's result back with returnResult. Sync
 * tests start ReceiptsSyncHelper.tryToUpload or the drawer sync, then poll the local tables and
 * the stub server's ReceiptHandlers until remote ids, updated flags and deleted marks change.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ro.daldalio.virtualcard.activities.ActivityAddReceipt;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityViewReceipt;
import ro.daldalio.virtualcard.activities.ReceiptImageViewActivity;
import ro.daldalio.virtualcard.activities.camera.CameraActivity;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.database.ReceiptImagesTable;
import ro.daldalio.virtualcard.database.ReceiptsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.fragments.CardBonuriListFragment;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsServiceChecker;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsSyncHelper;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.ImageSaver;
import stubserver.ReceiptHandlers;
import stubserver.Store;

/** A card's receipts, adding, viewing, editing, deleting and syncing them. */
public class ReceiptsTest extends AppTestBase {

    private Application app;
    private Store.User user;
    /**
     * The card's id in the stub server's store.
     */
    private int serverCardId;
    /**
     * The local UserCardsTable row id returned by insert; receipts and screens refer to this one.
     */
    private int cardId;

    /** A returning user with one synced card, as login and the cards sync leave them. */
    @Before
    public void returningUserWithCard() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The helper is a process-wide singleton; each test runs in a new application.
        Field instance = ReceiptsSyncHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        // nanoTime keeps the address unique across tests that share the store.
        user = server.store.addUser("Receipts", "receipts" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        String token = server.store.issueToken(user);
        serverCardId = server.store.newCardId();
        JsonObject card = new JsonObject();
        card.addProperty("id", serverCardId);
        card.addProperty("name", "Shop card");
        card.addProperty("code", "RC1234567");
        user.cards.put(serverCardId, card);

        // commit() writes synchronously, so the session is on disk before any activity is built.
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putString("token", token).putInt("userId", user.id)
                .putString("name", user.name).putInt("guest", 0).putString("lang", "ro").commit();
        SerifulStelar.token = token;
        SerifulStelar.userId = user.id;
        SerifulStelar.guest = 0;
        SerifulStelar.lang = "ro";
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        // Local and server card ids differ, as they do once the user has several cards.
        cardId = (int) cards.insert(0, serverCardId + 50, serverCardId, user.id, "Shop card", "Shop", "RC1234567", "CODE_128",
                0, 1, "2024-01-01 00:00:00", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, "");
        cards.close();
    }

    @Test
    public void cardReceiptsTabListsTheCardsReceipts() {
        // Only "milk" should list. "gone" is marked deleted, which relies on it taking the next
        // row id after "milk". "other card" belongs to another card id.
        long kept = addReceipt(cardId, "milk", -1, 0);
        addReceipt(cardId, "gone", -1, 0);
        setDeleted(kept + 1);
        addReceipt(cardId + 1000, "other card", -1, 0);

        ActivityCardDetailsContainer details = openReceiptsTab();
        ListView list = listFragment(details).getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("milk", ((Receipt) list.getAdapter().getItem(0)).details);

        // A null view is enough here; only the position, 0, picks the receipt.
        list.performItemClick(null, 0, 0);
        ActivityViewReceipt view = next(details, ActivityViewReceipt.class);
        assertEquals("milk", ((TextView) view.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void addReceiptWithCameraImageSavesItAndListsIt() throws Exception {
        // Camera and storage permissions are granted, and a camera "0" at the FULL hardware level
        // is registered, so the camera path can run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);

        ActivityCardDetailsContainer details = openReceiptsTab();
        listFragment(details).getView().findViewById(R.id.take_photo).performClick();
        ActivityAddReceipt add = next(details, ActivityAddReceipt.class);

        // The new receipt opens the picture chooser; item 1 is the app's camera.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        // The chooser started CameraActivity, which the test stands in for by writing a JPEG and
        // returning its path as the result's data.
        Intent cameraIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        File photo = new File(app.getExternalFilesDir("Pictures"), "shot.jpg");
        writeImage(photo, Bitmap.CompressFormat.JPEG);
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo.getAbsolutePath())));

        ((EditText) add.findViewById(R.id.description)).setText("bread");
        add.findViewById(R.id.save).performClick();
        // Saving finishes the add screen; returnResult then hands its result to the details
        // screen, which reloads the list.
        assertTrue(add.isFinishing());
        returnResult(details, add);

        ListView list = listFragment(details).getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        Receipt saved = (Receipt) list.getAdapter().getItem(0);
        assertEquals("bread", saved.details);
        assertEquals(1, saved.images.size());
        // The stored copy is a PNG in the external "images" folder, named after the image row's
        // imgName.
        assertTrue(new ImageSaver(app).setExternal(true).setDirectoryName("images")
                .setFileName(saved.images.get(0).imgName + ".png").getFile().isFile());
    }

    @Test
    public void viewEditAndDeleteReceipt() throws Exception {
        long id = addReceipt(cardId, "before", -1, 0);
        addLocalImage(id, 0);

        ActivityCardDetailsContainer details = openReceiptsTab();
        ((ListView) listFragment(details).getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        ActivityViewReceipt view = next(details, ActivityViewReceipt.class);
        // The first thumbnail in the receipt's image strip.
        ImageView thumb = (ImageView) ((android.view.ViewGroup) view.findViewById(R.id.imgs)).getChildAt(0);
        assertNotNull(thumb.getDrawable());
        thumb.performClick();
        ReceiptImageViewActivity full = next(view, ReceiptImageViewActivity.class);
        assertNotNull(((ImageView) full.findViewById(R.id.imgView)).getDrawable());

        view.findViewById(R.id.edit_img).performClick();
        ActivityAddReceipt edit = next(view, ActivityAddReceipt.class);
        assertEquals("before", ((EditText) edit.findViewById(R.id.description)).getText().toString());
        ((EditText) edit.findViewById(R.id.description)).setText("after");
        edit.findViewById(R.id.save).performClick();
        returnResult(view, edit);
        assertEquals("after", ((TextView) view.findViewById(R.id.description)).getText().toString());
        // updated = 1 marks the edited receipt as waiting for upload.
        assertEquals(1, receipt(id).updated);

        view.findViewById(R.id.edit_img).performClick();
        ActivityAddReceipt again = next(view, ActivityAddReceipt.class);
        again.findViewById(R.id.dots).performClick();
        // Idled so the action sheet opened by dots is shown before an item is picked; item 1
        // deletes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        choose((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        returnResult(view, again);
        // A delete result from the edit screen also closes the view screen, and its own result
        // then empties the list.
        assertTrue(view.isFinishing());
        assertEquals(1, receipt(id).deleted);
        returnResult(details, view);
        assertEquals(0, ((ListView) listFragment(details).getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void startOverOnAThumbnailDropsTheImagesAfterIt() throws Exception {
        long id = addReceipt(cardId, "three pages", -1, 0);
        File first = addLocalImage(id, 0);
        addLocalImage(id, 1);
        addLocalImage(id, 2);

        ActivityCardDetailsContainer details = openReceiptsTab();
        ((ListView) listFragment(details).getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        ActivityViewReceipt view = next(details, ActivityViewReceipt.class);
        view.findViewById(R.id.edit_img).performClick();
        ActivityAddReceipt edit = next(view, ActivityAddReceipt.class);
        ((android.view.ViewGroup) edit.findViewById(R.id.parent_images)).getChildAt(0).findViewById(R.id.start_over).performClick();
        assertEquals(1, receipt(id).images.size());
        assertEquals(first.getName(), receipt(id).images.get(0).imgName + ".png");
    }

    @Test
    public void receiptMenuClosesWhenTheScreenTurns() {
        long id = addReceipt(cardId, "menu", -1, 0);
        org.robolectric.android.controller.ActivityController<ActivityAddReceipt> edit = Robolectric.buildActivity(ActivityAddReceipt.class,
                new Intent(app, ActivityAddReceipt.class).putExtra("rid", (int) id)).setup();
        edit.get().findViewById(R.id.dots).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The menu is a fragment tagged "actionSheet".
        assertNotNull(edit.get().getSupportFragmentManager().findFragmentByTag("actionSheet"));
        // Recreating stands in for a rotation; the sheet must not be restored afterwards.
        edit.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, edit.get().getSupportFragmentManager().findFragmentByTag("actionSheet"));
    }

    @Test
    public void drawerSyncUploadsPendingReceiptsAndDownloadsTheUsersOthers() throws Exception {
        // remoteId -1 with updated 1 is a local receipt never uploaded.
        long id = addReceipt(cardId, "fuel", -1, 1);
        File image = addLocalImage(id, 0);
        ReceiptHandlers receipts = ReceiptHandlers.of(server);
        Map<String, String> p = new HashMap<>();
        p.put("card_id", String.valueOf(serverCardId));
        p.put("data", "2024-02-02 10:00:00");
        p.put("details", "from the tablet");
        // A second receipt exists only on the server, with a three-byte image at position 0; the
        // sync should download it.
        int otherId = ((JsonObject) receipts.setDetails(user, p::get)).getAsJsonObject("content").get("id").getAsInt();
        p.put("id", String.valueOf(otherId));
        p.put("position", "0");
        receipts.setImage(user, p::get, new byte[]{1, 2, 3});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawerSync).performClick();

        // Done once the local receipt has a server id and its first image a remote URL.
        waitUntil(() -> receipt(id).remoteid > 0 && !image(id).isEmpty(), 10000);
        ReceiptHandlers.Receipt sent = receipts.byUser.get(user.id).get(receipt(id).remoteid);
        assertEquals("fuel", sent.details);
        assertEquals(serverCardId, sent.cardId);
        // The uploaded image file matches the local file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(image.toPath()), receipts.files.get(sent.images.get(0))));
        assertEquals(0, receipt(id).updated);

        waitUntil(() -> local(otherId) != null, 10000);
        // The downloaded receipt is stored under the local card id, not the server's.
        assertEquals(cardId, local(otherId).cardid);
        assertEquals("from the tablet", local(otherId).details);
        assertTrue(local(otherId).images.get(0).urlRemote.startsWith(Constants.BASE_URL));

        boolean checker = false;
        // Drains every recorded service start and looks for the checker among them.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            checker |= s.getComponent() != null && s.getComponent().getClassName().equals(ReceiptsServiceChecker.class.getName());
        assertTrue("the drawer's sync starts the receipts service checker", checker);
    }

    @Test
    public void failedUploadStaysPendingAndTheNextPassSendsIt() throws Exception {
        long id = addReceipt(cardId, "late", -1, 1);
        String base = Constants.BASE_URL;
        // A loopback port nothing listens on: the server is unreachable for this pass.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            Constants.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            ReceiptsSyncHelper.getInstance(app).tryToUpload();
            waitUntil(() -> receipt(id).updated == 1, 15000);
        } finally {
            // Restored in finally, so the second pass and later tests reach the stub server.
            Constants.BASE_URL = base;
        }
        // The failed pass left the receipt with no server id.
        assertEquals(-1, receipt(id).remoteid);

        ReceiptsSyncHelper.getInstance(app).tryToUpload();
        waitUntil(() -> receipt(id).remoteid > 0, 10000);
        assertEquals("late", ReceiptHandlers.of(server).byUser.get(user.id).get(receipt(id).remoteid).details);
    }

    @Test
    public void onePassSendsEveryPendingReceipt() {
        long first = addReceipt(cardId, "bread", -1, 1);
        long second = addReceipt(cardId, "milk", -1, 1);
        // A single call must upload both pending receipts.
        ReceiptsSyncHelper.getInstance(app).tryToUpload();
        waitUntil(() -> receipt(first).remoteid > 0 && receipt(second).remoteid > 0, 10000);
    }

    @Test
    public void receiptOfACardWithoutServerIdStaysPending() {
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        // The card the test treats as having no server id.
        int unsynced = (int) cards.insert(0, 0, user.id, "New card", "Shop", "NC1234567", "CODE_128",
                0, 1, "2024-01-01 00:00:00", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, "");
        cards.close();
        long id = addReceipt(unsynced, "before the card sync", -1, 1);

        ReceiptsSyncHelper.getInstance(app).tryToUpload();
        // Checked straight after the call with no wait: the receipt is still marked for upload.
        assertEquals(1, receipt(id).updated);
    }

    @Test
    public void receiptTheServerRefusesStaysPending() {
        // A card the server no longer holds (deleted from another phone): it refuses the receipt.
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        // serverCardId + 1000 is a card id the stub server does not hold.
        int gone = (int) cards.insert(0, serverCardId + 60, serverCardId + 1000, user.id, "Old card", "Shop", "OC1234567", "CODE_128",
                0, 1, "2024-01-01 00:00:00", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, "");
        cards.close();
        long id = addReceipt(gone, "refused", -1, 1);

        ReceiptsSyncHelper.getInstance(app).tryToUpload();
        waitUntil(() -> receipt(id).updated == 1, 10000);
        assertEquals(-1, receipt(id).remoteid);
    }

    @Test
    public void deletedReceiptIsRemovedOnServerByItsLocalCard() {
        Map<String, String> p = new HashMap<>();
        p.put("card_id", String.valueOf(serverCardId));
        p.put("data", "2024-03-03 09:00:00");
        p.put("details", "old");
        ReceiptHandlers receipts = ReceiptHandlers.of(server);
        int remote = ((JsonObject) receipts.setDetails(user, p::get)).getAsJsonObject("content").get("id").getAsInt();
        // The local row is tied to the server receipt, then marked deleted and pending.
        long id = addReceipt(cardId, "old", remote, 1);
        setDeleted(id);

        ReceiptsSyncHelper.getInstance(app).tryToUpload();
        waitUntil(() -> receipts.byUser.get(user.id).get(remote).deleted, 10000);
        // The local row counts as removed once fetchReceipt gives back an id of 0.
        waitUntil(() -> receipt(id).id == 0, 5000);
    }

    // --- what the app writes and reads, and the host's part -------------------------------

    private long addReceipt(int card, String details, int remoteId, int updated) {
        // Each helper opens and closes its own table handle, so nothing is left open between
        // steps. The date and "ro" language are fixed. remoteId -1 means not yet on the server,
        // and updated 1 marks the row for the next sync.
        ReceiptsTable t = new ReceiptsTable(app);
        t.open();
        long id = t.insert("ro", details, "2024-01-05 12:00:00", card, remoteId, updated);
        t.close();
        return id;
    }

    private void setDeleted(long id) {
        ReceiptsTable t = new ReceiptsTable(app);
        t.open();
        // deleted and updated are set together so the sync treats the row as a deletion to send.
        t.execSQL("UPDATE vc_bonuri SET deleted = 1, updated = 1 WHERE id = " + id);
        t.close();
    }

    private File addLocalImage(long receiptId, int order) throws Exception {
        // nanoTime keeps each file name unique. The PNG is written before its row, so the row
        // never points at a file that does not exist yet; order is the image's position in the
        // receipt.
        String name = "img" + System.nanoTime();
        ImageSaver saver = new ImageSaver(app).setExternal(true).setDirectoryName("images").setFileName(name + ".png");
        writeImage(saver.getFile(), Bitmap.CompressFormat.PNG);
        ReceiptImagesTable t = new ReceiptImagesTable(app);
        t.open();
        t.insert(name, receiptId, order);
        t.close();
        return saver.getFile();
    }

    private Receipt receipt(long id) {
        ReceiptsTable t = new ReceiptsTable(app);
        t.open();
        Receipt r = t.fetchReceipt(id);
        t.close();
        return r;
    }

    private Receipt local(int remoteId) {
        ReceiptsTable t = new ReceiptsTable(app);
        t.open();
        Receipt r = t.fetchReceiptByRemoteId(remoteId);
        t.close();
        return r;
    }

    private String image(long receiptId) {
        Receipt r = receipt(receiptId);
        // Returns "" when there is no image or no remote URL, so callers can test with isEmpty.
        String url = r.images == null || r.images.isEmpty() ? null : r.images.get(0).urlRemote;
        return url == null ? "" : url;
    }

    private ActivityCardDetailsContainer openReceiptsTab() {
        // card_id carries the local row id. Clicking rl_4 switches to the receipts tab, and idling
        // lets its fragment transaction commit.
        Intent intent = new Intent(app, ActivityCardDetailsContainer.class).putExtra("card_id", cardId);
        ActivityCardDetailsContainer details = Robolectric.buildActivity(ActivityCardDetailsContainer.class, intent).setup().get();
        details.findViewById(R.id.rl_4).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return details;
    }

    private static CardBonuriListFragment listFragment(FragmentActivity activity) {
        CardBonuriListFragment f = find(activity.getSupportFragmentManager());
        assertNotNull("receipts list shown", f);
        return f;
    }

    private static CardBonuriListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // Only a fragment whose view exists counts, so the caller can read its list. The
            // search goes depth-first through child managers.
            if (f instanceof CardBonuriListFragment && f.getView() != null)
                return (CardBonuriListFragment) f;
            CardBonuriListFragment inner = find(f.getChildFragmentManager());
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static void choose(AlertDialog dialog, int item) {
        assertNotNull(dialog);
        // Clicks the list row at that position, then idles so the choice's effects run before the
        // caller continues.
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Hands the finished child's result to the activity that started it, as Android does. */
    private static void returnResult(Activity parent, Activity child) {
        // The result is read only after finish(), once the child has set its final result. Idling
        // lets the parent act on it.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        // A small solid-blue 40×60 bitmap at quality 90, so the app sees a real decodable image.
        // Parent folders are created first.
        Bitmap bm = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(format, 90, out);
        }
    }
}
