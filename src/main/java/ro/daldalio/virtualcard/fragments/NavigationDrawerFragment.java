/*
 * Drives the app's side drawer: it inflates the drawer menu, shows entries that depend on whether
 * a user is signed in, and turns each entry click into an action through selectItem. selectItem
 * receives the clicked view's id, not a list index. The host activity must implement
 * NavigationDrawerCallbacks, which onAttach checks. The host must also call setUp, because setUp
 * creates the toolbar toggle that onConfigurationChanged and onOptionsItemSelected use. Session
 * data lives in static SerifulStelar fields such as guest, token, userCards and
 * unreadNotifications; the drawer reads them for display and clears them on logout or login.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityAccountSettings;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityLocalisation;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.offline.gdpr.ActivityPP;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsServiceChecker;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsSyncHelper;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import ro.daldalio.virtualcard.utils.huawei.HuaweiWearable;
import ro.daldalio.virtualcard.utils.huawei.HuaweiWearableComm;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Tracks whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both stay null until setUp runs; isDrawerOpen and selectItem check the layout for null, so
     * they can be called before then.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Holds the last view id passed to selectItem, starting at 0, and is written to the saved
     * state bundle.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set only when onCreate receives a saved bundle, so a recreated fragment does not run
     * selectItem again.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set to true the first time the user opens the
     * drawer; nothing sets it back to false.
     */
    private boolean mUserLearnedDrawer;
    private View mDrawerView;
    TextView txtUser;
    TextView titleAcc;
    TextView titleNotif;
    TextView titleCards;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the key has never been written, as on a first launch.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select the default item (0) only on a fresh start; a restored item is not selected again.
        if (!mFromSavedInstanceState) {
            // At this point mDrawerLayout is still null, so nothing is closed, but mCallbacks was
            // already set in onAttach, so the host is notified with 0.
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerView = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container,
                false);

        TextView t1 = mDrawerView.findViewById(R.id.t1);
        TextView t2 = mDrawerView.findViewById(R.id.t2);
        TextView t3 = mDrawerView.findViewById(R.id.t3);
        // The texts of t1 to t3 are upper-cased at runtime with the default locale.
        t1.setText(t1.getText().toString().toUpperCase());
        t2.setText(t2.getText().toString().toUpperCase());
        t3.setText(t3.getText().toString().toUpperCase());

        // Every entry routes to onClick, which forwards the view id to selectItem, so the ids
        // registered here must match the branches there.
        mDrawerView.findViewById(R.id.drawerFeedback).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerLogout).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerLogin).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerRegister).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerSettings).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerNotifications).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerNotificationsSettings).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerTutorial).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerShareApp).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerLocalisation).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerSync).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerSyncWearable).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerTC).setOnClickListener(this);
        mDrawerView.findViewById(R.id.drawerPP).setOnClickListener(this);
        // A guest value of 0 is handled as a signed-in user: their name and unread count are shown
        // and login/register are hidden; any other value hides logout and settings instead.
        if(SerifulStelar.guest == 0){
            TextView user = mDrawerView.findViewById(R.id.username);
            user.setText(SerifulStelar.name);
            mDrawerView.findViewById(R.id.drawerLogin).setVisibility(View.GONE);
            mDrawerView.findViewById(R.id.drawerRegister).setVisibility(View.GONE);
            TextView notif = mDrawerView.findViewById(R.id.drawerNotifications);
            // Example: with unreadNotifications at 3, the label reads the notification_list string
            // followed by " (3)".
            notif.setText(getResources().getString(R.string.notification_list) +" ("+SerifulStelar.unreadNotifications+")");
        }
        else {
            mDrawerView.findViewById(R.id.drawerLogout).setVisibility(View.GONE);
            mDrawerView.findViewById(R.id.drawerSettings).setVisibility(View.GONE);
        }
        return mDrawerView;
    }


    @Override
    public void onResume() {
        // Rewritten on every resume so the label follows the current
        // SerifulStelar.unreadNotifications value rather than the one read in onCreateView.
        TextView notif = mDrawerView.findViewById(R.id.drawerNotifications);
        notif.setText(getResources().getString(R.string.notification_list) +" ("+SerifulStelar.unreadNotifications+")");
        Activity activity = getActivity();
        if(activity != null){
            // Starts a wearable query using the application context, which is only done while an
            // activity is attached.
            HuaweiWearableComm huaweiWearableComm = new HuaweiWearableComm(activity.getApplicationContext());
            huaweiWearableComm.queryingAvailableWearable();
        }
        // Visibility follows hasHuaweiWearable as it stands right now; whether the query above has
        // already updated it depends on HuaweiWearableComm.
        if(!SerifulStelar.hasHuaweiWearable) {
            mDrawerView.findViewById(R.id.drawerSyncWearable).setVisibility(View.GONE);
        }else {
            mDrawerView.findViewById(R.id.drawerSyncWearable).setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container is the drawer child that isDrawerOpen and closeDrawer look up, so
        // fragmentId must be this fragment's id in the activity layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The activity layout must contain a Toolbar with id toolbar; it becomes the support
        // action bar that getActionBar returns later.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,             /* toolbar hosting the drawer icon */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // return null, so the method returns early.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first manual open writes the preference; later opens skip the write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Registering the toggle as the listener lets drawer slide and open/close events update
        // its icon.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Aligns the toggle icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Posting runs syncState again later on the UI thread, after work already queued on the
        // drawer layout, so the icon matches the state the drawer ends up in.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The position is a view id from onClick, or 0 from onCreate, and is compared with R.id
     * values; an id that matches no branch only closes the drawer and notifies the callbacks.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        if(position == R.id.drawerSettings){
            Intent i = new Intent(getActivity(), ActivityAccountSettings.class);
            startActivity(i);
        }
        else if(position == R.id.drawerRegister){
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("registerFromMenu", true);
            startActivity(intent);
        }
        else if(position == R.id.drawerLogout){
            // Removing all cookies and then syncing pushes the removal to storage, so web content
            // no longer carries the old session.
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
            // The static session is cleared before the login screen starts, so the login screen
            // does not see the old user id, token or cards.
            SerifulStelar.userId = 0;
            SerifulStelar.token = null;
            SerifulStelar.userCards.clear();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // The logout extra is set to 1 here; FLAG_ACTIVITY_CLEAR_TOP drops the activities
            // above an existing LoginActivity in the task.
            intent.putExtra("logout", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if(position == R.id.drawerLogin){
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
            SerifulStelar.userId = 0;
            SerifulStelar.token = null;
            SerifulStelar.userCards.clear();
            // Unlike logout, login also stops beacon monitoring, saves app state and finishes the
            // host activity.
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.stopBeaconMonitoringService();
            app.saveState();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
        else if(position == R.id.drawerTutorial){
            int[] slides;
            // The slide array is built in two passes, first counting and then filling in the same
            // order; the base count of 5 covers slides 0, 1, 6, 8 and 9, which are always shown.
            int count = 5;
            if(SerifulStelar.activeSections.has("cards")){
                count +=2;
            }
            if(SerifulStelar.activeSections.has("offers")){
                count +=1;
            }
            if(SerifulStelar.activeSections.has("coupons")){
                count +=1;
            }
            if(SerifulStelar.activeSections.has("shopping_list")){
                count +=1;
            }
            // Example: with only cards and offers active, count is 5+2+1 = 8 and slides become
            // [0,1,2,3,4,6,8,9]; index ends equal to count only while both passes test the same
            // sections.
            slides = new int[count];
            int index = 0;
            slides[index++] = 0;
            slides[index++] = 1;
            if(SerifulStelar.activeSections.has("cards")){
                slides[index++] = 2;
                slides[index++] = 3;
            }
            if(SerifulStelar.activeSections.has("offers")){
                slides[index++] = 4;
            }
            if(SerifulStelar.activeSections.has("coupons")){
                slides[index++] = 5;
            }
            slides[index++] = 6;
            if(SerifulStelar.activeSections.has("shopping_list")){
                slides[index++] = 7;
            }
            slides[index++] = 8;
            slides[index++] = 9;
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("slides", slides);
            startActivity(intent);
        }
        else if(position == R.id.drawerNotificationsSettings){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityNotification.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The two notification entries differ only in this fragment extra: "settings" here,
            // "list" below.
            i.putExtra("fragment","settings");
            startActivity(i);
        }
        else if(position == R.id.drawerNotifications){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityNotification.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("fragment","list");
            startActivity(i);
        }
        else if(position == R.id.drawerFeedback){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityFeedback.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("fragment","1");
            startActivity(i);
        }
        else if(position == R.id.drawerShareApp){
            // Builds a plain-text send intent with share_app_text and wraps it in a chooser titled
            // with the distribuie string.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.share_app_text));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.distribuie)));
        }
        else if(position == R.id.drawerLocalisation){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityLocalisation.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else if(position == R.id.drawerSync){
            // Sets updateAfterLogin, forces a card refresh, tries a receipt download and upload,
            // then starts ReceiptsServiceChecker.
            SerifulStelar.updateAfterLogin = true;
            Sync.TriggerRefreshCards(true);
            ReceiptsSyncHelper receiptsSyncHelper = ReceiptsSyncHelper.getInstance(getActivity());
            receiptsSyncHelper.tryToDownload();
            receiptsSyncHelper.tryToUpload();
            getActivity().startService(new Intent(getActivity(), ReceiptsServiceChecker.class));
        }
        else if(position == R.id.drawerSyncWearable){
            // Logs only when debug is on and debug_level is at least 90.
            if (Constants.debug && Constants.debug_level >= 90) {
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " drawerSyncWearable click");
            }
            // Check the READ_EXTERNAL_STORAGE permission
            FragmentActivity activity = getActivity();
            if(activity != null){
                String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // Without READ_EXTERNAL_STORAGE the click only requests it, with request code 1,
                // and does not sync; syncWearable runs on a click made once the permission is
                // granted.
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permission, 1);
                }else{
                    HuaweiWearable huaweiWearable = new HuaweiWearable(activity);
                    huaweiWearable.syncWearable();
                }
            }
        }
        else if(position == R.id.drawerTC){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityPPandTC.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else if(position == R.id.drawerPP){
            SerifulStelar app = (SerifulStelar)getActivity().getApplication();
            app.saveState();
            Intent i = new Intent(getActivity(), ActivityPP.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws when the host does not implement the interface, and the exception is
            // rethrown with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops calling into an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last selected view id, which onCreate restores without selecting it again.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mDrawerToggle is created in setUp, so this relies on setUp having run.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            try {
                showGlobalContextActionBar();
            } catch (Exception e) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("NavigationDrawer onCreateOptionsMenu failed" + e.getMessage());
                crashlytics.recordException(e);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the drawer icon press; every other item goes to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        // Relies on the support action bar that setUp installs from the toolbar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // The cast requires the host to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is passed as the position.
        selectItem(v.getId());
    }

    /**
     * Anonymous login: create a random username&password and send a register request to the backend
     */
    public void anonLogin(){
        // Clears web cookies, then reads any stored anonymous login token from the user table,
        // closing the table before continuing.
        CookieSyncManager.createInstance(NavigationDrawerFragment.this.getActivity());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        UserTable userTable = new UserTable(this.getActivity());
        userTable.open();
        String anonymousUserLoginToken = userTable.fetchAnonymousUserLoginToken();
        userTable.close();
        // Registration runs only when no token is stored; a non-empty token means the method does
        // nothing more.
        if(anonymousUserLoginToken == null || anonymousUserLoginToken.isEmpty()){ //aici inseamna ca e prima logare anonima
            Random r = new SecureRandom();
            String name = " ";
            // Each nextInt(10000000) returns 0 to 9999999, and the part after the underscore is
            // the sum of two draws (0 to 19999998); for example, draws 42, 5 and 7 give "42_12".
            String pass = r.nextInt(10000000) + "_" + (r.nextInt(10000000) + r.nextInt(10000000));
            String email = "guest_" + r.nextInt(10000000) + "."
                    + (r.nextInt(10000000) + r.nextInt(10000000)) + "@appmail.example";
            JSONObject params = new JSONObject();
            try {
                params.put("name", name);
                params.put("email", email);
                params.put("cfm_password", pass);
                params.put("password", pass);
                params.put("tos", true);
                params.put("add_subscription", false);
                params.put("guest", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The host activity must be a WebServiceActivity, because its ResponseHandler receives
            // the register reply.
            WebServiceActivity.ResponseHandler handler = new WebServiceActivity.ResponseHandler((WebServiceActivity)NavigationDrawerFragment.this.getActivity());
            JSONCommunicator requestRegisterNewUserAfterLogin = new JSONCommunicator(handler, 2);
            // Sends the parameters as one JSON string to REGISTER_WEBSERVICE.
            requestRegisterNewUserAfterLogin.execute(Constants.REGISTER_WEBSERVICE, params.toString());
        }
    }
}
