/*
 * Application object that restores the signed-in session and app flags from the "prefsFile"
 * preferences into static fields, starts analytics and crash reporting, and runs AltBeacon
 * monitoring and ranging. onCreate reads the stored values first. Outside the sync process it then
 * records the screen size, fills the static card, supplier and category maps from the database
 * when a name is stored, and starts beacon monitoring. saveState writes the same statics back and
 * schedules the periodic banner work; onLowMemory and onTerminate call it. The beacon library
 * calls didEnterRegion, which starts ranging; ranged beacons then reach didRangeBeaconsInRegion
 * and go to VCBeaconManager. Static helpers build card image paths, show dialogs and download
 * images.
 */
package ro.daldalio.virtualcard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.huawei.wearengine.p2p.Receiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.beacons.BeaconRangingReceiver;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.DBHelper;
import ro.daldalio.virtualcard.database.SupplierCategoriesTable;
import ro.daldalio.virtualcard.database.SuppliersTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.services.LocationRequestBackground;
import ro.daldalio.virtualcard.sync.BannerWorker;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.LocaleManager;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.huawei.HuaweiWearableComm;

/**
 * Being the Application subclass and also the bootstrap, range and consumer callback, the
 * AltBeacon library calls back into the same object that owns all the static state.
 */
public class SerifulStelar extends MultiDexApplication implements BootstrapNotifier, RangeNotifier, BeaconConsumer {

    /**
     * Both trackers start null and are built on first use by their synchronized getters, so read
     * them only through those getters.
     */
    private Tracker mTracker;
    private HiAnalyticsInstance mHTracker;
    private static final String TAG = "BeaconReferenceApplication";
    /**
     * Assigned only in startBeaconMonitoringService; the region and ranging callbacks use it
     * without a null check and run only after that method has created the bootstraps.
     */
    public static BeaconManager mBeaconManager;
    private RegionBootstrap mRegionBootstrap;
    private BackgroundPowerSaver mBackgroundPowerSaver;
    /**
     * userCards is keyed by Card.getId() and supplierCards by Card.getCardId(); populateGlobalData
     * adds to userCards but builds a new supplierCards map on each call.
     */
    public static HashMap<Integer,Card> userCards = new HashMap<Integer, Card>();
    public static HashMap<Integer,Card> supplierCards = new HashMap<Integer, Card>();
    public static HashMap<Integer,Supplier> suppliers = new HashMap<Integer, Supplier>();
    public static HashMap<Integer,SupplierCategory> categories = new HashMap<Integer,SupplierCategory>();
    /**
     * onCreate treats a non-empty name as a signed-in user and only then loads the cached card
     * data.
     */
    public static String name = "";
    /**
     * Appended as a query parameter by copyImageToPhone; enqueWorkManager only schedules work when
     * it is non-empty and not the literal text "null".
     */
    public static String token = "";
    public static String vendorToken = "";
    public static int guest;
    public static int unreadNotifications;
    public static int userId;
    public static boolean myCardsSync = false;
    public static boolean supplierCardsSync = false;
    private BeaconRangingReceiver mRangingReceiver;
    public DBHelper dbHelper;
    /**
     * Both are persisted by saveState; startBeaconMonitoringService refuses to start once
     * notifyIncrementBeacon is above 3.
     */
    public static long nextNotifyTimeBeacon = 0;
    public static int notifyIncrementBeacon = 0;
    public static String lang = "";
    public static String countryId = "";
    /**
     * Each entry is a UUID string; below Android O, startBeaconMonitoringService makes one
     * monitored region per entry.
     */
    public static JSONArray monitorUUIDs;
    public static boolean inviteToRegister;
    public static JSONObject activeSections;
    public static boolean goToAddCards = false;
    public static long startTime;
    public static String beaconLogFileName;
    /**
     * Set to 1 when monitoring starts.
     */
    public static long lastBeaconFetch = 0;
    /**
     * The beacon code treats 2 as collecting and 1 as standby; the exit and ranging callbacks move
     * 2 back to 1.
     */
    public static int beaconState = 0;
    public static boolean geofencesAquired = false;
    /**
     * When true, onCreate flushes beacon statistics at start-up in the main process.
     */
    public static boolean sendBeaconData = false;
    /**
     * Gates startBeaconMonitoringService; restored from and written to preferences.
     */
    public static Boolean shouldSearchForBeacons = false;
    /**
     * isGoneInBackground marks the app as backgrounded when this count is zero or less.
     */
    public static int activeActivities = 0;
    public static boolean goneInBackground = false;
    public static boolean tutorialShown;
    public static boolean cardsTutorialShown;
    public static boolean shoppingListTutorialShown;
    public static boolean offersTutorialShown;
    public static boolean couponsTutorialShown;
    /**
     * generateViewId pre-increments this, so the first id handed out is 1.
     */
    public static int lastId;
    public static int userStatus;
    /**
     * Ends with a slash only when the external files directory was used; the internal files path
     * has none.
     */
    public static String path; //holds the path for shared media folder
    public static String cardFacesPath; //holds the path for card faces
    public static boolean hasHuaweiWearable = false;
    public static Receiver huaweiReceiver = null;
    public static Location lastLocation;
    public static boolean updateHomeCardsList = false;
    public static boolean updateMyCardsList = false;
    public static boolean updateAfterLogin = false;
    /**
     * Three states: null means no choice this session, and saveState removes the key so onCreate
     * reads null back.
     */
    public static Boolean sessionAcceptBeaconNotifications = null; //hold the session choice made by user
    /**
     * saveState calls toString on both, so both must be set before it runs.
     */
    public static JSONObject userTermsVersion;
    public static JSONObject userPrivacyVersion;

    /**
     * Lazily builds the analytics tracker from its XML configuration; synchronized so concurrent
     * first calls share one instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }
    /**
     * On first use turns on library logging, gets the instance for this context and enables
     * collection; later calls return the cached instance.
     */
    synchronized public HiAnalyticsInstance getDefaultHTracker() {
        if (mHTracker == null) {
            HiAnalyticsTools.enableLog();
            // Generate the Analytics Instance
            mHTracker = HiAnalytics.getInstance(this);
            mHTracker.setAnalyticsEnabled(true);
        }
        return mHTracker;
    }

    /**
     * A weak reference, so the bitmap can be collected at any time once no one else holds it.
     */
    public static WeakReference<Bitmap> backgroundAddCard = null;

    public static void setBitmapAddCard(Bitmap bmp){
        SerifulStelar.backgroundAddCard = new WeakReference<>(bmp);
    }
    /**
     * Never returns null: when nothing was stored or the bitmap was collected, it returns a new
     * 1×1 ARGB_8888 placeholder.
     */
    public static Bitmap getBitmapAddCard(){
        Bitmap b = null;
        if (SerifulStelar.backgroundAddCard !=null)
            b = SerifulStelar.backgroundAddCard.get();
        if ( b == null)
            b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return b;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the stored locale before attachment. MultiDex.install
        // runs after super because it needs the attached base context, and the locale is then
        // applied to this application's own resources.
        super.attachBaseContext(LocaleManager.setLocale(base));
        MultiDex.install(this);
        LocaleManager.setLocale(this);
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(overrideConfiguration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized explicitly before anything else in onCreate that might report
        // crashes.
        FirebaseApp.initializeApp(this);

        // Initialization only runs when no instance exists yet, so repeated process starts do not
        // initialize twice.
        if (AGConnectInstance.getInstance() == null) {
            // Explicitly initialize the Agent Performance service. To collect app performance data using the Agent Performance service, call AGConnectInstance.initialize.
            AGConnectInstance.initialize(getApplicationContext());
        }

        Utils.createNotificationChannel(this);

        // The start time in milliseconds also names the beacon log file; for example 12345 gives
        // "12345.txt".
        startTime = System.currentTimeMillis();
        beaconLogFileName = startTime + ".txt";

        // Several steps below run only when this is not the sync process, so a background sync
        // process skips UI setup, statistics flushing and beacon monitoring.
        String processName = Utils.getProcessName();
        if (processName != null) {
            Log.i("getProcessName", processName);
        } else {
            Log.i("getProcessName", "null");
        }

        //disable menu button
        if (processName != null && !processName.equalsIgnoreCase("ro.daldalio.virtualcard:sync")) {
            // Forcing the ViewConfiguration singleton's hidden permanent-menu-key flag to false
            // makes action bars show their overflow button even on devices with a hardware menu
            // key; any reflection failure is ignored and the flag stays as the platform set it.
            try {
                //noinspection JavaReflectionMemberAccess
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        // The same "prefsFile" is written by saveState and enqueWorkManager.
        SharedPreferences prefs = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        // The defaults (empty strings, zeros, false) are what a fresh install or signed-out state
        // reads back.
        token = prefs.getString("token", "");
        vendorToken = prefs.getString("vendorToken", "");
        name = prefs.getString("name", "");
        userId = prefs.getInt("userId", 0);
        guest = prefs.getInt("guest", 0);
        unreadNotifications = prefs.getInt("unreadNotifications", 0);
        notifyIncrementBeacon = prefs.getInt("notifyIncrementBeacon", 0);
        nextNotifyTimeBeacon = prefs.getLong("nextNotifyTimeBeacon", 0);
        Log.d("BeaconReferenceApplicat", "nextNotifyTimeBeacon:" + nextNotifyTimeBeacon + " notifyIncrementBeacon:" + notifyIncrementBeacon);
        tutorialShown = prefs.getBoolean("tutorialShown", false);
        cardsTutorialShown = prefs.getBoolean("cardsTutorialShown", false);
        shoppingListTutorialShown = prefs.getBoolean("shoppingListTutorialShown", false);
        offersTutorialShown = prefs.getBoolean("offersTutorialShown", false);
        couponsTutorialShown = prefs.getBoolean("couponsTutorialShown", false);
        sendBeaconData = prefs.getBoolean("sendBeaconData", false);
        // Checking for the key first keeps "never chosen" as null instead of collapsing it to
        // false.
        sessionAcceptBeaconNotifications = prefs.contains("sessionAcceptBeaconNotifications") ? prefs.getBoolean("sessionAcceptBeaconNotifications", false) : null;
        shouldSearchForBeacons = prefs.getBoolean("shouldSearchForBeacons", false);

        lang = prefs.getString("lang", "");
        countryId = prefs.getString("countryId", "");
        // Restoring this flag lets enqueWorkManager skip scheduling after a restart once it has
        // scheduled before.
        workManagerSet = prefs.getBoolean("workManagerSet", false);
        try {

            // The defaults come from string resources; a parse failure is swallowed, leaving these
            // fields without a value from this call.
            userTermsVersion = new JSONObject(prefs.getString("user_accepted_terms_version", getResources().getString(R.string.user_accepted_terms_version_json_default)));
            userPrivacyVersion = new JSONObject(prefs.getString("user_accepted_privacy_version", getResources().getString(R.string.user_accepted_privacy_version_json_default)));

        } catch (JSONException ignored) {
        }


        // Statistics are flushed only by the main process and only when sending beacon data is
        // enabled.
        if (processName != null && !processName.equalsIgnoreCase("ro.daldalio.virtualcard:sync")) {
            if (sendBeaconData)
                VCBeaconManager.flushStatistics(this);
        }


        Constants.setWSConstants();
        try {
            // The defaults turn on the cards and shopping list sections and monitor a single UUID;
            // because both parses share one try, a failure in the first skips the second.
            activeSections = new JSONObject(prefs.getString("activeSections", "{\"cards\":1,\"shopping_list\":1}"));


            monitorUUIDs = new JSONArray(prefs.getString("monitorUUIDs", "[\"20CAE8A0-A9CF-11E3-A5E2-0800200C9A65\"]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //for the path for shared folder
        if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && getExternalFilesDir(null) != null)
            path = getExternalFilesDir(null).toString() + "/";
        else
            path = getFilesDir().toString();


        // Work that needs a UI or beacon scanning runs only outside the sync process.
        if (processName != null && !processName.equalsIgnoreCase("ro.daldalio.virtualcard:sync")) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // These deprecated Display getters return the pixel size for the orientation at
            // start-up.
            SerifulStelar.screenWidth = display.getWidth();
            SerifulStelar.screenHeight = display.getHeight();

            // Loading runs before beacon monitoring starts, so the maps are filled before beacon
            // processing begins in this process.
            if (name != null && !name.equals("")) { // user logged in
                populateGlobalData(SerifulStelar.this);
            }
            if (!goneInBackground)
                startBeaconMonitoringService();
        }

        // Runs in every process, the sync process included, to find out whether a wearable is
        // available.
        HuaweiWearableComm hw = new HuaweiWearableComm(this);
        hw.queryingAvailableWearable();

    }


    /**
     * Persisted in preferences so the periodic banner work is scheduled once and not again after
     * restarts.
     */
    public static boolean workManagerSet;

    /**
     * Schedules the banner refresh at most once per install state: it does nothing when already
     * set or when no usable token is stored, so the first saveState after sign-in is what triggers
     * it.
     */
    public void enqueWorkManager() {
        /*Creating a work manager task to periodically refresh beacon banners for offline display*/
        if (!SerifulStelar.workManagerSet) {
            if (SerifulStelar.token != null && !SerifulStelar.token.isEmpty() && !SerifulStelar.token.equals("null")) {
                SerifulStelar.workManagerSet = true;
                SharedPreferences prefs = this.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                // commit writes synchronously, so the flag is on disk before the work is enqueued.
                ed.putBoolean("workManagerSet",true).commit();
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // The worker runs every 12 hours, and only while a network connection is
                // available.
                PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest.Builder(BannerWorker.class, 12, TimeUnit.HOURS).
                        setConstraints(constraints)
                        .build();
                // Unique work named "bannerRequest" with REPLACE: any existing work of that name
                // is cancelled and replaced by this request.
                WorkManager
                        .getInstance()
                        .enqueueUniquePeriodicWork("bannerRequest", ExistingPeriodicWorkPolicy.REPLACE, uploadWorkRequest);
                SerifulStelar.workManagerSet = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system configuration change can bring back the device locale, so the stored language
        // is applied again.
        setLocale();
    }

    /**
     * Applies lang to the application resources in place; an empty lang gives the root locale.
     */
    private void setLocale() {
        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = new Locale(lang);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Mirrors the reads in onCreate so the next process start restores the same session.
     * activeSections and monitorUUIDs are skipped when null, which keeps the values already
     * stored.
     */
    public void saveState() {
        SharedPreferences prefs = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("token", token);
        ed.putString("vendorToken", vendorToken);
        ed.putString("name", name);
        ed.putString("lang", lang);
        if (activeSections != null) {
            ed.putString("activeSections", activeSections.toString());
        }

        if (monitorUUIDs != null) {
            ed.putString("monitorUUIDs", monitorUUIDs.toString());
        }
        ed.putInt("userId", userId);
        ed.putInt("guest", guest);
        ed.putInt("unreadNotifications", unreadNotifications);
        ed.putInt("notifyIncrementBeacon", SerifulStelar.notifyIncrementBeacon);
        ed.putLong("nextNotifyTimeBeacon", SerifulStelar.nextNotifyTimeBeacon);
        ed.putString("countryId", countryId);

        ed.putBoolean("tutorialShown", tutorialShown);
        ed.putBoolean("cardsTutorialShown", cardsTutorialShown);
        ed.putBoolean("shoppingListTutorialShown", shoppingListTutorialShown);
        ed.putBoolean("offersTutorialShown", offersTutorialShown);
        ed.putBoolean("couponsTutorialShown", couponsTutorialShown);
        ed.putBoolean("sendBeaconData", sendBeaconData);

        if (sessionAcceptBeaconNotifications == null) { //reset to none
            ed.remove("sessionAcceptBeaconNotifications");
        } else
            ed.putBoolean("sessionAcceptBeaconNotifications", sessionAcceptBeaconNotifications);

        ed.putString("user_accepted_terms_version", userTermsVersion.toString());
        ed.putString("user_accepted_privacy_version", userPrivacyVersion.toString());

        // commit blocks until the data is written, which matters when called from onLowMemory or
        // onTerminate just before the process may be killed.
        ed.commit();

        // Runs after the save so that a token stored for the first time leads to the banner work
        // being scheduled.
        enqueWorkManager();
    }

    @Override
    public void onLowMemory() {
        // State is saved before super so the data is persisted even if the process is killed soon
        // after.
        saveState();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // The wearable receiver is unregistered only when one was stored; a fresh helper is
        // created just to do it.
        if (huaweiReceiver != null) {
            HuaweiWearableComm hw = new HuaweiWearableComm(this);
            hw.unregisterReceiver();
        }
        saveState();
        Log.d("VCBeaconManager", "terminate");
        super.onTerminate();
    }

    /**
     * With no activity counted as active, the app is marked backgrounded and the background
     * location alarm is set; the context's application must be this class because of the cast.
     */
    public void isGoneInBackground(Context context) {
        if (activeActivities <= 0) {
            Log.i("background", "in");
            goneInBackground = true;
            LocationRequestBackground.setAlarm((SerifulStelar) context.getApplicationContext());
        }
    }

    /**
     * Only clears the background flag; nothing is rescheduled here.
     */
    public void isBackToForeground(Context context) {
        if (goneInBackground) {
            Log.i("background", "out");
            goneInBackground = false;
        }
    }

    /**
     * Creates the helper on first use while holding the shared Lock string and returns the cached
     * one afterwards.
     */
    public DBHelper getDbHelper() {
        if (dbHelper == null)
            synchronized (SerifulStelar.Lock) {
                dbHelper = new DBHelper(this);
            }
        return dbHelper;
    }

    /**
     * A zero userId means none was restored, so the last authenticated user is read from UserTable
     * and cached; if that still yields 0, the next call queries again.
     */
    public int getMyUserId() {
        if (userId == 0) {
            UserTable ut = new UserTable(this);
            ut.open();
            userId = ut.fetchLastAuthenticatedUser();
            ut.close();
        }
        return userId;
    }

    @Override
    public void onBeaconServiceConnect() {
        VCBeaconManager.log(this.getBaseContext(), TAG, "onBeaconServiceConnect"); //for logging in alt beacon
        // Once the beacon service is bound, the beacon state is moved to standby.
        VCBeaconManager.setBeaconState(this, 1); // set state as standby
    }

    /**
     * Built only below Android O; on newer versions it stays null, so stopBeaconMonitoringService
     * stops no regions there.
     */
    private Region[] mAllBeaconsRegion;

    /**
     * Returns early when searching is disabled or after more than three notification increments
     * (for example, a count of 4 stops here); otherwise it binds the manager and adds the iBeacon
     * parser.
     */
    public void startBeaconMonitoringService() {
        Log.d("BeaconReferenceApplicat", "startBeaconMonitoringService");
        if (!shouldSearchForBeacons) //not allowed by configuration
            return;

        if (notifyIncrementBeacon > 3)
            return; //max retry

        // bind registers this object as the consumer, and the library later calls
        // onBeaconServiceConnect.
        mBeaconManager = BeaconManager.getInstanceForApplication(SerifulStelar.this);
        mBeaconManager.bind(SerifulStelar.this);

        // iBeacon layout
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        try {
            // Each region uses the UUID string as its unique id and null major and minor, so it
            // matches every beacon with that UUID. Each pass replaces mRegionBootstrap, so the
            // field keeps the bootstrap of the last region.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mAllBeaconsRegion = new Region[SerifulStelar.monitorUUIDs.length()];
                for (int i = 0; i < mAllBeaconsRegion.length; i++) {
                    mAllBeaconsRegion[i] = new Region(SerifulStelar.monitorUUIDs.getString(i),
                            Identifier.parse(SerifulStelar.monitorUUIDs.getString(i)),
                            null, null);
                    mRegionBootstrap = new RegionBootstrap(SerifulStelar.this, mAllBeaconsRegion[i]); //use this for non android 8 devices
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The power saver switches scanning between foreground and background modes as the app's
        // activities come and go.
        mBackgroundPowerSaver = new BackgroundPowerSaver(SerifulStelar.this);
        SerifulStelar.lastBeaconFetch = 1;
        // 1800000 ms is 30 minutes: a region is reported as exited only after no matching beacon
        // has been seen for that long.
        BeaconManager.setRegionExitPeriod(1800000L);
    }
    /**
     * Stops ranging and monitoring for every region built at start, then tells VCBeaconManager
     * that notifications stopped, even when there were no regions.
     */
    public void stopBeaconMonitoringService() {
        if (mBeaconManager != null && mAllBeaconsRegion!=null) {
            try {
                for (int i = 0; i < mAllBeaconsRegion.length; i++) {
                    mBeaconManager.stopRangingBeaconsInRegion(mAllBeaconsRegion[i]);
                    mBeaconManager.stopMonitoringBeaconsInRegion(mAllBeaconsRegion[i]);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        VCBeaconManager.notificationOptStop(this);
    }


    //for alt beacon

    @Override
    public void didEnterRegion(Region region) {
        // Entering a region starts ranging with this object as the notifier. Scans last 2.1 s,
        // with 15 s between scans in background and 5 s in foreground; updateScanPeriods applies
        // these to scans already running.
        VCBeaconManager.log(this.getBaseContext(), TAG, "entered region.  starting ranging");

        try {
            mBeaconManager.startRangingBeaconsInRegion(region);
            mBeaconManager.setRangeNotifier(SerifulStelar.this);

            mBeaconManager.setBackgroundScanPeriod(2100l);
            mBeaconManager.setBackgroundBetweenScanPeriod(15000L);
            mBeaconManager.setForegroundScanPeriod(2100l);
            mBeaconManager.setForegroundBetweenScanPeriod(5000L);
            mBeaconManager.updateScanPeriods();


        } catch (RemoteException e) {
            VCBeaconManager.log(this.getBaseContext(), TAG, "Cannot start ranging");
        }
    }

    @Override
    public void didExitRegion(Region region) {
        // Leaving a region while collecting (2) returns the state to standby (1); other states are
        // left unchanged.
        VCBeaconManager.log(this.getBaseContext(), TAG, "exited region.  now what?!");
        if (beaconState == 2)
            VCBeaconManager.setBeaconState(SerifulStelar.this, 1);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        VCBeaconManager.log(getBaseContext(), TAG, "didDetermineStateForRegion");
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Empty results are ignored. A non-empty set is passed as an array first to the optional
        // receiver, then collecting is reset to standby, and finally VCBeaconManager processes the
        // beacons.
        Log.d("BeaconReferenceApplicat", "did range beacons "+beacons.size());
        mBeaconManager.isBackgroundModeUninitialized();
        if ( beacons.size() > 0 ) {
            Beacon[] b = beacons.toArray(new Beacon[beacons.size()]);
            if (mRangingReceiver != null)
                mRangingReceiver.didRangeBeaconsInRegion(b, region);
            if (beaconState == 2) //set Collecting
                VCBeaconManager.setBeaconState(this, 1); //put back standby
            VCBeaconManager.processBeacons(this, b);
        }
    }

    /**
     * Only one receiver is kept; passing null stops forwarding ranged beacons.
     */
    public void setRangingReceiver(BeaconRangingReceiver rangingReceiver) {
        mRangingReceiver = rangingReceiver;
    }

    /**
     * Shared monitor object for getDbHelper.
     */
    public static String Lock = "dblock";



    /**
     * Returns old unchanged; target is not used.
     */
    public static String getPictureBasedOnOldUrlOrName(String old, String target){
        return old;
    }

    /**
     * The directory path is computed and created once, then cached; for example a path of
     * "/data/x/" gives "/data/x//card_faces/".
     */
    public static String getCardPicturePath() {
        if (cardFacesPath == null) {
            cardFacesPath = SerifulStelar.path + "/card_faces/";
            File directory = new File(cardFacesPath);
            if (!directory.exists())
                directory.mkdirs();
        }
        return cardFacesPath;
    }

    public static String getCardPicture(Context context, int cid, int side) {
        return getCardPictureWithUserId(context, cid, side, userId);
    }

    /**
     * The default name is built from user, card and side, e.g. uid 7, cid 12, side 0 gives
     * "face_u7_c12_f0.jpg". Side 0 asks the card for its front image name, and a stored name
     * replaces the default unless it is empty or the text "null". The database is opened on every
     * call.
     */
    public static String getCardPictureWithUserId(Context context, int cid, int side, int uid) {
        //example face_u1_c1_f0
        String fileName = "face_u" + uid + "_c" + cid + "_f" + side + ".jpg";
        //use the image name stored in the database when there is one
        UserCardsTable uct = new UserCardsTable(context);
        uct.open();
        Card c = uct.fetchCardObj(cid);
        uct.close();
        if (c != null) {
            String img = c.getCardImageName(side == 0);
            if (img != null) {
                try {
                    if (!img.isEmpty() && !img.equals("null")) {
                        fileName = img;
                    }
                } catch (NullPointerException ignored) {
                }
            }
        }
        return SerifulStelar.getCardPicturePath() + fileName;
    }

    /**
     * A random UUID with hyphens removed plus ".jpg" gives a 36-character name; the loop draws
     * again until no file with that name exists in the card faces folder.
     */
    public static String generateCardPictureName() {
        boolean cardFileAlreadyExists = true;
        String cardFileName = "";
        while (cardFileAlreadyExists) {
            cardFileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
            File check = new File(SerifulStelar.getCardPicturePath() + cardFileName);
            if (!check.exists()) {
                cardFileAlreadyExists = false;
            }
        }
        return cardFileName;
    }

    /**
     * The keyboard is hidden only when the input method is accepting text and a view has focus,
     * since the window token comes from that view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Dismisses an earlier loader stored on a GeneralActionBarActivity but does not clear that
     * field; the caller has to keep the returned dialog. Any exception, such as a window that is
     * gone, returns null, which hideLoader accepts.
     */
    public static ProgressDialog showLoader(Activity a) {
        try {
            if (a instanceof GeneralActionBarActivity && ((GeneralActionBarActivity) a).pd != null) {
                // there is a loader active and we have to stop it to make room for new
                ((GeneralActionBarActivity) a).pd.dismiss();
            }
            ProgressDialog pd = new ProgressDialog(a);
            pd.setMessage(a.getString(R.string.va_rugam_asteptati));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
            return pd;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reuses the two-button layout with the second button hidden; the dialog is shown only while
     * the activity is not finishing.
     */
    public static void showError(Activity a, String error) {
        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_2btns_simple);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView msg = (TextView) dialog.findViewById(R.id.text);
        TextView btnOk = (TextView) dialog.findViewById(R.id.bt1);
        TextView btnDismiss = (TextView) dialog.findViewById(R.id.bt2);

        title.setText(R.string.atentie);
        msg.setText(error);
        btnOk.setText(R.string.ok);

        btnDismiss.setVisibility(View.GONE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (a != null && !a.isFinishing())
            dialog.show();
    }

    /**
     * Tolerates null, hidden or already detached dialogs; dismiss failures are ignored.
     */
    public static void hideLoader(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * All non-digits are removed, then at least 10 digits starting with 0 are required: "(072)
     * 123-4567" gives "0721234567" and passes, while "+40 721 234 567" gives "40721234567" and
     * fails. A null phone throws.
     */
    public static boolean isPhoneNumber(String phone) {
        String cleanedPhone = phone.replaceAll("([^0-9]+)", "");
        if (cleanedPhone.length() < 10)
            return false;
        if (!cleanedPhone.startsWith("0"))
            return false;
        return true;
    }

    /**
     * Locks on the application context so concurrent loads do not interleave. Only user cards with
     * a status above 0 are added; supplierCards, suppliers and categories are replaced by fresh
     * maps from their tables.
     */
    public static void populateGlobalData(Context context) {
        //synchronize entry
        synchronized (context.getApplicationContext()) {
            UserCardsTable uct = new UserCardsTable(context);
            uct.open();
            Cursor c = uct.fetchCards(userId);
            if (c != null && c.moveToFirst()) {
                do {
                    //if the card requires user validation show only if accepted
                    if (c.getInt(c.getColumnIndex("status")) > 0){
                        Card d = new Card(c);
                        userCards.put(d.getId(), d); //add a new user card
                    }
                } while (c.moveToNext());
            }
            c.close();
            uct.close();

            //here we will populate the cards available by supplier
            CardsTable ct = new CardsTable(context);
            ct.open();
            Cursor cc = ct.fetchAll();
            ct.close();
            supplierCards = new HashMap<Integer, Card>();
            if (cc != null && cc.moveToFirst()) {
                do {
                    // The icon is taken from logo_id when that column exists and is non-empty, and
                    // otherwise from the supplier's logo URL.
                    Card card = new Card(0, cc.getInt(cc.getColumnIndex("c_id")), cc.getInt(cc.getColumnIndex("s_id")), cc.getString(cc.getColumnIndex("c_name")), "", cc.getString(cc.getColumnIndex("c_encoding")), 0, cc.getInt(cc.getColumnIndex("has_barcode")));
                    //put logo or logo url
                    if (cc.getColumnIndex("logo_id")>=0 && cc.getString(cc.getColumnIndex("logo_id")) != null && !cc.getString(cc.getColumnIndex("logo_id")).isEmpty())
                        card.setIconId(cc.getString(cc.getColumnIndex("logo_id")));
                    else
                        card.setIconId(cc.getString(cc.getColumnIndex("s_logo_url")));

                    card.setFormData(cc.getString(cc.getColumnIndex("can_apply")));
                    card.setCanAddExistingCards(cc.getInt(cc.getColumnIndex("can_add_existing_cards")));
                    card.setCardCategory(cc.getInt(cc.getColumnIndex("category_id")));
                    card.setCardDescription(cc.getString(cc.getColumnIndex("c_description")));
                    card.setSendToHuaweiWallet(cc.getInt(cc.getColumnIndex("send_to_huawei_wallet")));

                    // Keyed by card id, so a later row with the same c_id overwrites an earlier
                    // one.
                    supplierCards.put(card.getCardId(), card);
                } while (cc.moveToNext());
            }
            if (cc != null)
                cc.close();
            SuppliersTable st = new SuppliersTable(context);
            st.open();
            suppliers = st.fetchHashMap();
            st.close();

            SupplierCategoriesTable sct = new SupplierCategoriesTable(context);
            sct.open();
            categories = sct.fetchCategoriesHashMap();
            sct.close();
        }
    }

    /**
     * Takes the longer screen side, capped at 1000: 1080×2340 gives 1000, 480×800 gives 800. The
     * context must be an Activity because of the cast.
     */
    public static int getMaxPictureWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mw = Math.max(dm.widthPixels, dm.heightPixels);
        if (mw > 1000) { //cap the size at 1000
            mw = 1000;
        }
        return mw;
    }

    public static int screenWidth;
    public static int screenHeight;

    public static long currentUTCTime() {
        // Current time shifted by the default zone's raw and DST offsets
        int currDsTimeOffset = TimeZone.getDefault().getRawOffset()+TimeZone.getDefault().getDSTSavings();
        return System.currentTimeMillis() + currDsTimeOffset;
    }

    /**
     * Downloads the image at address with the session token, requires an attachment
     * Content-Disposition header, decodes the whole body as a bitmap and writes it to path as
     * quality-100 JPEG. Returns true after writing, and false on a missing or non-attachment
     * header, an undecodable body or an IOException.
     */
    public static boolean copyImageToPhone(String address, String path) {
        Log.i("method", "copyImageToPhone");
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayBuffer baf = null;
        try {
            URL u;
            // The token joins an existing query with "&" and otherwise starts one with "?", e.g.
            // "img?id=3" becomes "img?id=3&token=…".
            if (address.indexOf("?") >= 0)
                u = new URL(address + "&token=" + token);
            else
                u = new URL(address + "?token=" + token);
            URLConnection connection = u.openConnection();
            connection.setReadTimeout(0); //no timeout
            connection.setConnectTimeout(0);
            // Reading a header opens the connection, so a connect failure surfaces here as an
            // IOException.
            String headerVal = connection
                    .getHeaderField("Content-Disposition");
            if (headerVal == null)
                return false; // usually it means something wrong with connecting to server
            if (!headerVal.toLowerCase().contains("attachment"))
                return false; //when file downloaded is not attachment means name & token are incorrect
            is = connection.getInputStream();
            bis = new BufferedInputStream(is);
            // Starts with 5000 bytes and grows as the body is read one byte at a time.
            baf = new ByteArrayBuffer(5000);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            byte[] bt = baf.toByteArray();
            Bitmap src = BitmapFactory.decodeByteArray(bt, 0, bt.length);
            if (src == null)
                return false;
            File dest = new File(path);
            FileOutputStream fos = new FileOutputStream(dest);
            try {
                // A compression failure is only reported to Crashlytics; the stream is still
                // flushed and the method still returns true.
                src.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            fos.flush();
            fos.close();
            System.gc();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes the one it wraps; the raw stream is closed
            // directly only when the buffered one was never created.
            try {
                if (bis != null)
                    bis.close();
                else if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }


    /**
     * Not synchronized; ids grow from 1 and would wrap to negative after Integer.MAX_VALUE.
     */
    public static int generateViewId() {
        return ++lastId;
    }
}
