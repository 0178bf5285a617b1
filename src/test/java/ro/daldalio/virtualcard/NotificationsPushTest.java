/*
 * Follows pushes from arrival to the screen they open, and also covers the push token and the
 * notification list. pushed() feeds a Firebase RemoteMessage to MyFirebaseInstanceIDService and
 * returns the first notification held by the shadowed NotificationManager. That notification's
 * content intent then launches LoginActivity, which hands on to MainActivity and the target.
 * Effects on the server are read from NotificationHandlers' per-user state, and swipe() fakes a
 * horizontal drag on a list row.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityFeedbackView;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.fragments.NotificationFragment;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.Utils;
import stubserver.NotificationHandlers;
import stubserver.Store;

public class NotificationsPushTest extends AppTestBase {

    /**
     * Static so user emails stay distinct across test instances.
     */
    private static int users;

    /** A returning user: the prefs and statics the app keeps after a login against the server. */
    private Store.User signIn() {
        Store.User u = server.store.addUser("Push User", "push" + (++users) + "@i9.test", "secret1", false, 0);
        signedInAs(u);
        return u;
    }

    private NotificationHandlers.State state(Store.User u) {
        return NotificationHandlers.state(server.store, u);
    }

    @Test
    public void pushBecomesNotificationAndTapOpensItsTarget() throws Exception {
        Store.User u = signIn();
        // A general command for notification 13, addressed to this user.
        Notification n = pushed(new JSONObject().put("type", "general").put("id", 13).put("uid", u.id).put("notifId", 13));
        assertEquals(Utils.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals("Offers near you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent carried by the notification's PendingIntent, as a tap on it would deliver it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        next(login, MainActivity.class);
        // The main screen runs the notification's command: the server hands out (and marks read) notification 13.
        waitUntil(() -> state(u).notifications.get(2).get("user_status").getAsInt() == 2, 10000);
    }

    @Test
    public void tappedFeedbackPushShowsItsReply() throws Exception {
        Store.User u = signIn();
        ActivityFeedback form = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        ((EditText) form.findViewById(R.id.email)).setText(u.email);
        ((EditText) form.findViewById(R.id.content)).setText("The card is not accepted");
        form.findViewById(R.id.sendNew).performClick();
        waitUntil(() -> u.feedback.size() == 1, 10000);
        // The staff answers, and the server pushes the feedback's id.
        u.feedback.get(0).addProperty("reply_content", "We are on it");
        // The push names the stored feedback by the id the server gave it.
        Notification n = pushed(new JSONObject().put("type", "feedback").put("id", u.feedback.get(0).get("id").getAsInt()).put("uid", u.id));
        MainActivity main = next(Robolectric.buildActivity(LoginActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get(), MainActivity.class);
        // started() gives the intent MainActivity launched, which is built here into the reply
        // screen.
        ActivityFeedbackView view = Robolectric.buildActivity(ActivityFeedbackView.class, started(main, ActivityFeedbackView.class)).setup().get();
        assertEquals("We are on it", ((TextView) view.findViewById(R.id.reply)).getText().toString());
    }

    @Test
    public void pushTokenIsRegisteredAtStartAndWhenItChanges() {
        Store.User u = signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> u.pushToken != null, 10000);
        String vendorToken = u.pushToken;
        // The registered token must end with :HCM: and the aaid kept in the hms_aaid prefs; the
        // token itself is the failure message.
        assertTrue(vendorToken, vendorToken.endsWith(":HCM:" + login.getSharedPreferences("hms_aaid", Context.MODE_PRIVATE).getString("aaid", "")));

        // A new token from Firebase must replace the one already registered.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("fcm-token-2");
        waitUntil(() -> "fcm-token-2".equals(u.pushToken), 10000);
    }

    @Test
    public void notificationListReadSwipeDeleteAndDeleteAll() {
        Store.User u = signIn();
        ActivityController<ActivityNotification> c = Robolectric.buildActivity(ActivityNotification.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityNotification.class).putExtra("fragment", "list")).setup();
        NotificationFragment f = (NotificationFragment) c.get().getSupportFragmentManager().findFragmentByTag("notificationFragment");
        // The list fills asynchronously with the three notifications in the server's state.
        waitUntil(() -> f.adapter.getCount() == 3, 10000);

        // Opening the general one marks it read on the server and shows its text.
        ListView list = f.rootView.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Opening an unread row lowers the unread count to two.
        waitUntil(() -> SerifulStelar.unreadNotifications == 2, 10000);
        assertEquals(2, state(u).notifications.get(2).get("user_status").getAsInt());
        waitUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null, 10000);
        // The general notification leads to the terms screen.
        assertEquals(ActivityTerms.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // Coming back to the list loads it again: the reply replaces the rows instead of adding to them.
        c.pause().resume();
        // Gives the reload a second and a half; a count above 3 would mean the rows were appended.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end, 3000);
        assertEquals(3, f.adapter.getCount());

        // Swiping two rows away: the first is deleted on the server when the second is swiped.
        swipe(list, 0);
        swipe(list, 1);
        waitUntil(() -> state(u).notifications.size() == 2, 10000);
        assertEquals(2, f.adapter.getCount());
        // The collapsed row's view, reused for another row, has its height back.
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(list.getChildAt(i).getLayoutParams().height != 0);

        // Delete-all must empty the list, the server's store and the unread count.
        shadowOf(c.get()).clickMenuItem(R.id.deleteList);
        waitUntil(() -> f.adapter.getCount() == 0, 10000);
        assertEquals(0, state(u).notifications.size());
        assertEquals(0, SerifulStelar.unreadNotifications);
    }

    @Test
    public void beaconOptInTapGoesThroughOpenFromPushAndOptsIn() {
        // Opt-in starts off with a counter of 2, so the reset of both can be seen.
        SerifulStelar.sessionAcceptBeaconNotifications = false;
        SerifulStelar.notifyIncrementBeacon = 2;
        Context ctx = RuntimeEnvironment.getApplication();
        // Calls the receiver directly with the opt-in process extras, as the beacon notification's
        // action would.
        new ro.daldalio.virtualcard.services.BeaconActionReceiver().onReceive(ctx, new Intent()
                .putExtra(VCBeaconManager.RECEIVE_INTENT_KEY, VCBeaconManager.RECEIVE_INTENT_PROCESS_OPT)
                .putExtra(VCBeaconManager.NOTIFICATION_OPT_KEY, VCBeaconManager.NOTIFICATION_OPT_IN));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ro.daldalio.virtualcard.activities.ActivityOpenFromPush.class.getName(), open.getComponent().getClassName());
        // ActivityOpenFromPush applies the choice and finishes at once.
        assertTrue(Robolectric.buildActivity(ro.daldalio.virtualcard.activities.ActivityOpenFromPush.class, open).setup().get().isFinishing());
        assertEquals(Boolean.TRUE, SerifulStelar.sessionAcceptBeaconNotifications);
        assertEquals(0, SerifulStelar.notifyIncrementBeacon);
    }

    /** The push of that command ("Offers near you"), as the system shows it. */
    private static Notification pushed(JSONObject payload) throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // The payload is nested as a string inside the body, after the fixed alert text.
        JSONObject body = new JSONObject().put("alert", "Offers near you").put("payload", payload.toString());
        service.onMessageReceived(new RemoteMessage.Builder("push@i9").addData("body", body.toString()).build());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first held notification, which is the one just pushed as long as each test
        // pushes once.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * Drags across the row's vertical middle from 5 px inside its left edge to 90% of the list's
     * width, by way of 40%; on a 1000 px wide list that is 5, then 400, then 900.
     */
    private static void swipe(ListView list, int row) {
        View child = list.getChildAt(row);
        int[] at = new int[2];
        child.getLocationOnScreen(at);
        float y = at[1] + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + list.getWidth() * 0.4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + list.getWidth() * 0.9f, y, 0));
        // Advances the looper by a second so the swipe's delayed work runs before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
