/*
 * Creates a sync account and schedules and requests syncs for two content authorities, the main
 * one and the cards one. CreateSyncAccount adds the account from AuthenticatorService once and
 * makes both authorities syncable, automatic and periodic, then requests a first main sync.
 * TriggerRefresh and TriggerRefreshCards request manual syncs of the main and the cards authority.
 * getLastSyncTime reads the main authority's last successful sync time through reflection.
 */
package ro.daldalio.virtualcard.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ro.daldalio.virtualcard.sync.AuthenticatorService;

public class Sync {
    public static final String AUTHORITY = "ro.daldalio.virtualcard.sync";
    public static final String AUTHORITY_CARDS = "ro.daldalio.virtualcard.sync_cards";

    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_HOURS = 12L;
    /**
     * Holds minutes per hour rather than an interval.
     */
    public static final long SYNC_INTERVAL_IN_MINUTES = 60;

    /**
     * 12 × 60 × 60 = 43,200 seconds, the unit addPeriodicSync expects.
     */
    public static final long SYNC_GLOBAL_INTERVAL =  SYNC_INTERVAL_IN_HOURS * SYNC_INTERVAL_IN_MINUTES *SECONDS_PER_MINUTE;

    private static String TAG = "Sync";

    public static void CreateSyncAccount(Context context) {
        // Create account, if it's missing. (Either first run, or user has deleted account.)
        Account account = AuthenticatorService.GetAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so the setup and
        // first sync run only when the account is newly added.
        if (accountManager.addAccountExplicitly(account, null, null)) {
             ContentResolver.setIsSyncable(account,AUTHORITY_CARDS,1);
            ContentResolver.setSyncAutomatically(account,AUTHORITY_CARDS,true);
            // A periodic sync with the same account, authority and extras is updated rather than
            // added twice.
            ContentResolver.addPeriodicSync( account,AUTHORITY_CARDS,Bundle.EMPTY,SYNC_GLOBAL_INTERVAL);


            ContentResolver.setIsSyncable(account,AUTHORITY,1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.addPeriodicSync(
                    account,
                    AUTHORITY,
                    Bundle.EMPTY,
                    SYNC_GLOBAL_INTERVAL);

            // Expedited first sync, marked with the "after_login" extra.
            TriggerRefresh(true, true);
        }
    }

    public static void TriggerRefresh(boolean expedited, boolean force) {
        Log.i(TAG,"TriggerRefresh r");
        Bundle b = new Bundle();
        // A manual request runs regardless of the automatic-sync settings and backoff.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        if(expedited)
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Here force only adds the custom "after_login" extra and sets no framework flag.
        if(force)
            b.putBoolean("after_login",true);

        ContentResolver.requestSync(
                AuthenticatorService.GetAccount(),
                AUTHORITY,
                b);
    }

    public static void TriggerRefreshCards(boolean force) {
        Log.i(TAG,"TriggerRefreshCards r");
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Unlike TriggerRefresh, force here sets the framework's expedited flag.
        if(force)
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(
                AuthenticatorService.GetAccount(),
                AUTHORITY_CARDS,
                b);
    }

    public static long getLastSyncTime(){

        long LAST_SYNC_TIME_0 = 0;

        try {
            // look up the hidden ContentResolver.getSyncStatus(Account, String) by reflection
            Method method1 = ContentResolver.class.getMethod("getSyncStatus", new Class[] { android.accounts.Account.class, String.class });

            if(AuthenticatorService.GetAccount() != null){

                // invoke the static method of ContentResolver, passing in the set
                // of parameters to the method
                Object status1 =
                        method1.invoke(
                                null,
                                new Object[] { AuthenticatorService.GetAccount(), AUTHORITY });

                // get the Class object of the SyncStatusInfo class
                Class<?> class2 = null;

                class2 = Class.forName("android.content.SyncStatusInfo");


                // check if the returned object is an instance of SyncStatusInfo

                if(class2.isInstance(status1) == false){
                } else {

                    // read its public lastSuccessTime field
                    Field field = class2.getField("lastSuccessTime");


                    // Reads the public lastSuccessTime field of the status object.
                    long status = field.getLong(status1);


                    LAST_SYNC_TIME_0 =  status;


                    Log.d("last time", "get last sync time " + LAST_SYNC_TIME_0);

                }


            }

        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            Log.d("last time", e.getMessage()+e.getCause().getMessage());
        } catch (IllegalArgumentException e) {
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (NullPointerException e) {
        }

        // 0 means no account, a status of another type, or a failed reflective step.
        return  LAST_SYNC_TIME_0;

    }
}
