package ro.daldalio.virtualcard.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.ShoppingListItemsTable;
import ro.daldalio.virtualcard.database.ShoppingListsTable;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.JSONCommunicator;
import ro.daldalio.virtualcard.utils.WebServiceActivity;

/**
 * Define a Sync Adapter implementation
 *
 * <p>This class is instantiated in {@link SyncServiceCards}, which also binds SyncAdapter to the system.
 * SyncAdapter should only be initialized in SyncService, never anywhere else.
 *
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * SyncService.
 */
public class SyncAdapterCards extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapterCards";

    Context mContext;
    ContentResolver mContentResolver;

    public SyncAdapterCards(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    public SyncAdapterCards(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Order matters: cards are refreshed first, then their pictures, then the shopping list is
        // sent, then global data is loaded. The flags and the finished broadcast come last.
        Log.i("onPerformSync", "SyncAdapterCards");


        // getting cards for user
        Log.d("time updateUserCards st" ,":"+(System.currentTimeMillis()-SerifulStelar.startTime));
        WebServiceActivity.updateUserCards(mContext);
        Log.d("timeUpdateUserCards tri" ,":"+(System.currentTimeMillis()-SerifulStelar.startTime));
        WebServiceActivity.updateUserCardImages(mContext);

        ShoppingListsTable shoppingListTable = new ShoppingListsTable(mContext);
        // This is the current user's list id. fetchListForWs builds the items to send from it.
        String sListId = shoppingListTable.getList(SerifulStelar.userId, null, null);

        ShoppingListItemsTable shoppingListItemsTable = new ShoppingListItemsTable(mContext);
        JSONObject shoppingListJson = shoppingListItemsTable.fetchListForWs(sListId);

        // send shopping lists to ws
        try {
            // The list is sent only when "items" is a non-empty array. A non-array "items" throws
            // JSONException, which is logged, and the sync continues.
            if(shoppingListJson.has("items") && shoppingListJson.getJSONArray("items")!=null && shoppingListJson.getJSONArray("items").length()>0){
                // The session token is appended to the service URL. The list JSON is the second
                // argument.
                new JSONCommunicator(null, 8).execute(new String[]{Constants.SAVE_SHOPPING_LIST_WEBSERVICE + SerifulStelar.token, shoppingListJson.toString()});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        SerifulStelar.populateGlobalData(mContext);

        // The flags are set before the broadcast so that receivers of "cmd_sync_finished" see them
        // set.
        SerifulStelar.myCardsSync = true;
        SerifulStelar.supplierCardsSync = true;

        Intent intent = new Intent("cmd_sync_finished");
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }


}
