/*
 * Builds the notification screen picked by the "fragment" extra, with the notification list as the
 * default. A local broadcast receiver listens for "cmd_feedback" and "cmd_notif_cards" only
 * between onResume and onPause. When a supplier settings list closes, onCloseFragment turns its
 * type and ids into a settings request URL and hands it to GetDataService.
 */
package ro.daldalio.virtualcard.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.fragments.NotificationCardsListFragment;
import ro.daldalio.virtualcard.fragments.NotificationFragment;
import ro.daldalio.virtualcard.fragments.NotificationSettingsFragment;
import ro.daldalio.virtualcard.fragments.NotificationSettingsListFragment;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.NotificationDataReceiver;

/**
 * Notification screens, picked by the "fragment" extra: "list" (the notification list),
 * "settings" (notification settings) or "cards_list" (the cards of one notification, which gets
 * the intent extras as its arguments).
 */
public class ActivityNotification extends GeneralActionBarActivity implements NotificationSettingsListFragment.OnCloseFragment {

    /**
     * Created in onCreate before the restore check, so it also exists when the activity is
     * recreated and onResume registers it.
     */
    BroadcastReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Replies to list taps that NotificationFragment does not listen for.
        mMessageReceiver = new NotificationDataReceiver(this);

        // On recreation the fragment managers restore whatever screen was shown, so none is added
        // again.
        if (savedInstanceState != null) {
            return;
        }
        String fragment = getIntent().getStringExtra("fragment");
        if ("settings".equals(fragment)) {
            // The settings screen goes through the platform fragment manager, while the other two
            // branches use the support manager.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new NotificationSettingsFragment()).commit();
        } else if ("cards_list".equals(fragment)) {
            NotificationCardsListFragment cards = new NotificationCardsListFragment();
            cards.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, cards).commit();
        } else {
            // A missing or unknown extra lands here; the tag lets this fragment be found by tag
            // later.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new NotificationFragment(), "notificationFragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd_feedback");
        filter.addAction("cmd_notif_cards");
        // Registered on every resume and removed on every pause, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sends the suppliers the user unchecked in a supplier list ("offer" or "zone").
     */
    @Override
    public void onCloseFragment(String type, String data) {
        // The URL is the get-settings endpoint renamed to set, followed directly by the token,
        // then type and ids. For example, type "offer" and data "3,7" end it with
        // "&type=offer&ids=3,7".
        String url = Constants.WS_NOTIF_SETTING_GET.replace("getNotificationSettings", "setNotificationSettings")
                + SerifulStelar.token + "&type=" + type + "&ids=" + data;
        GetDataService.getUrlContents("cmd_notif_settings_set", url, null, this);
    }
}
