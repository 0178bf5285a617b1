package ro.daldalio.virtualcard.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class SyncServiceCards extends Service {
    private static String TAG = "SyncServiceCards";

    // SyncAdapterCards instance
    private static SyncAdapterCards sSyncAdapterCards = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterCardsLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * Create the sync adapter as a singleton.
         * Disallow parallel syncs
         */
        synchronized (sSyncAdapterCardsLock) {
            // One adapter is shared by all binds in the process. The lock prevents two onCreate
            // calls from creating two adapters.
            if (sSyncAdapterCards == null) {
                // The two-argument constructor does not allow parallel syncs. autoInitialize is
                // true.
                sSyncAdapterCards = new SyncAdapterCards(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having created the adapter, which the system always runs before
        // onBind.
        return sSyncAdapterCards.getSyncAdapterBinder();
    }
}
