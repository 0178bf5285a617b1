/*
 * Decides whether a sync should still count as running, using static fields shared by every
 * caller. flagStartSync marks a sync and notes when it started, and isSyncying reads that state. A
 * sync older than DELTA_TIME is ended inside isSyncying, which then reports true if the previous
 * expiry came less than LAST_SYNC_DELTA earlier.
 */
package ro.daldalio.virtualcard;

import android.util.Log;

public class SyncStoplight {
    private static boolean syncActive = false;
    private static long syncStartTime = 0;
    private static long lastSync = 0;

    private static final long DELTA_TIME = 1000;
    private static final long LAST_SYNC_DELTA = 3000;

    /**
     * true while a sync is active, or if the last sync was less than LAST_SYNC_DELTA ago
     */
    public static boolean isSyncying() {
        if (syncActive) {
            if (ctime() - syncStartTime > DELTA_TIME) {
                flagEndSync();
                // lastSync is set only when false is returned. Example: start at 0 and query at
                // 1500 gives false with lastSync 1500. Start again at 2000 and query at 3100: 1600
                // < 3000 gives true, and lastSync stays 1500.
                if (System.currentTimeMillis() - lastSync < LAST_SYNC_DELTA) {
                    Log.e("syncR", "1111");
                    return true;
                } else {
                    lastSync = System.currentTimeMillis();
                    Log.e("syncR", "2222");
                    return false;
                }
            }
            Log.e("syncR", "3333");
            return true;
        }
        return false;
    }

    public static void flagStartSync() {
        syncActive = true;
        syncStartTime = ctime();
        Log.e("syncR", "startSync  -----------------------------");
    }

    public static void flagEndSync() {
        syncActive = false;
        syncStartTime = 0;
        Log.e("syncR", "endSync  XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    }

    private static long ctime(){
        return System.currentTimeMillis();
    }

}
