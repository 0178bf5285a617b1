/*
 * Bridges JavaScript in a WebView to native screens: each @JavascriptInterface method runs when
 * page script calls it. Most methods start an activity from mContext. The two scan methods start
 * the scanner from mActivity and wait for its result. getUserId and getMyUserId store the user's
 * last-login string in UserTable.
 */
package ro.daldalio.virtualcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;

import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.TutorialVideoActivity;
import ro.daldalio.virtualcard.utils.AppDelegate;

public class JavaScriptInterface {

    private boolean syncedAtStartup=false;
    private Activity mActivity;
    private Context mContext;
    public JavaScriptInterface(Activity activity, Context context) {
        this.mActivity=activity;
        this.mContext=context;
    }

    /**
     * Context-only instances leave mActivity null, so scanBarcode and scanQRcode need the Activity
     * constructor.
     */
    public JavaScriptInterface(Context context) {
        this.mContext=context;
    }

    @JavascriptInterface
    public void scanBarcode() {
        Intent i = new Intent(mActivity, ZBarScannerActivity.class);
        i.putExtra(ZBarConstants.LANGUAGE_KEY, SerifulStelar.lang);
        // Started for result so the host activity's onActivityResult receives the scan under
        // request code 2130; scanQRcode uses the same code, so both scans arrive identically.
        mActivity.startActivityForResult(i,
                2130);
    }

    @JavascriptInterface
    public void showMap(String s) {
        Intent i = new Intent(mContext, StoreLocatorActivity.class);
        // parseInt throws NumberFormatException if the page passes a non-numeric store id.
        i.putExtra("sid", Integer.parseInt(s));
        // The map opens only when checkInternetConnection returns true; otherwise the call has no
        // visible effect.
        if(AppDelegate.checkInternetConnection(mContext)) mContext.startActivity(i);
    }

    @JavascriptInterface
    public void showTutorial() {
        Intent i = new Intent(mContext, TutorialVideoActivity.class);
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void showTerms() {
        Intent i = new Intent(mContext, ActivityTerms.class);
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void addCardInstant(int id) {
        Intent i = new Intent(mContext, ActivityRequestCard.class);
        i.putExtra("id", id);
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void getUserId(int id) {
        // Same as getMyUserId with an empty last-login string.
        getMyUserId(id, "");
    }

    @JavascriptInterface
    public void getMyUserId(int id, String last) {
        // An id of -1 records nothing.
        if(id!=-1) {
            if(last==null) last="";
            UserTable userTable=new UserTable(mContext);
            userTable.open();
            // A "none" result marks a missing row: the first call for id 5 inserts it, and later
            // calls update it.
            if(userTable.fetchUserLastLogin(id).equals("none")) {
                userTable.insert(id, last);
            } else {
                userTable.updateLastLogin(id, last);
            }
            userTable.close();
            SharedPreferences prefs = mContext.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
            boolean shouldSync = prefs.getBoolean("shouldSync", true);
            long lastSync = prefs.getLong("lastSync", 0);
        }
    }

    @JavascriptInterface
    public void scanQRcode() {
        Intent qr_code = new Intent(mActivity, ZBarScannerActivity.class);
        qr_code.putExtra(ZBarConstants.LANGUAGE_KEY, SerifulStelar.lang);
        mActivity.startActivityForResult(qr_code,
                2130);
    }

    @JavascriptInterface
    public void playYoutubeVideo(String s) {
        // The page-supplied s is appended as-is to a vnd.youtube URI, and the system picks the app
        // that handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + s));
        mContext.startActivity(intent);
    }
}
