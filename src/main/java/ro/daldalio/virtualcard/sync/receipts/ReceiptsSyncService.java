/*
 * Foreground service that polls for receipt sync work on a background thread, sleeping five
 * seconds between passes. Each pass refreshes the connectivity flag. When a network is present, it
 * then pushes one pending receipt and may start a throttled download. The requests themselves go
 * through the ReceiptsSyncHelper singleton. The download throttle is stored under the same
 * default-preferences key the helper uses, so a download started by either one resets the
 * 180-second wait for both.
 */
package ro.daldalio.virtualcard.sync.receipts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import org.altbeacon.beacon.BeaconConsumer;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.database.ReceiptsTable;

public class ReceiptsSyncService extends Service implements BeaconConsumer {

    /**
     * Written by checkInternet and read by the two checks that follow it on the same thread.
     */
    private boolean hasInternet;
    private static String TAG = "RSyncService";
    /**
     * Both sync checks run only while this is false; checkInternet resets it when the network is
     * lost.
     */
    private boolean uploading = false;
    /**
     * Kept so handleStart can avoid starting a second loop and onDestroy can interrupt the running
     * one.
     */
    private Thread syncThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 a foreground notification needs a channel, which startMyOwnForeground
        // creates; older versions start with a bare notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "ro.daldalio.virtualcard";
        String channelName = "Receipts sync service";
        // With IMPORTANCE_NONE the system does not show this channel's notifications.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ivc)
                .setContentTitle("App is running in background")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        handleStart(intent, startId);
        Log.d("samservice", "onstart");

        // START_NOT_STICKY asks the system not to recreate the service after killing it, unless a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Starts the loop thread unless it is already running. onDestroy interrupts it, which ends
     * the loop.
     */
    private void handleStart(final Intent intent, final int startId) {
        if (syncThread != null && syncThread.isAlive()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Looper.prepare();
                while (true) {
                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        // The steps run in this order so both sync checks see the connectivity
                        // state read in the same pass.
                        checkInternet();
                        checkUploadQueue();
                        checkUpdatesFromRemote();


                        // An interrupt is logged and ends the loop.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

            }
        });

        syncThread = thread;
        thread.start();
    }

    private void checkInternet() {
        if (isConnected(this)) {
            hasInternet = true;
        } else {
            uploading = false;
            hasInternet = false;
        }
    }

    private void checkUploadQueue() {
        if (hasInternet && uploading == false) {
            tryToUpload();
        }
    }

    private void checkUpdatesFromRemote() {
        if (hasInternet && uploading == false) {
            tryToDownload();
        }
    }

    /**
     * Returns true whenever an active network entry exists, without checking whether it is
     * connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Unlike the helper's tryToUpload, one pass handles only the receipt returned by
     * getLastUnsentReceipt, so a backlog drains at most one receipt per loop pass.
     */
    private void tryToUpload() {

        ReceiptsTable receiptsTable = new ReceiptsTable(this);
        receiptsTable.open();
        Receipt unsentReceipt = receiptsTable.getLastUnsentReceipt();
        if (unsentReceipt != null) {
            if (SerifulStelar.guest > 0) {
                return;
            }
            // The flag is cleared before the request is queued; the helper sets it back to 1 if
            // the request fails, so the receipt becomes pending again.
            receiptsTable.execSQL("UPDATE " + receiptsTable.table + " SET updated = 0 WHERE id = " + unsentReceipt.id);
            receiptsTable.close();
            if (unsentReceipt.deleted == 1) {
                // -1 means the receipt never got a server id, so it is only removed locally.
                if (unsentReceipt.remoteid != -1) {
                    ReceiptsSyncHelper.getInstance(this).deleteReceipt(unsentReceipt, new ReceiptsSyncHelper.ReceiptDeleteListener() {
                        @Override
                        public void onReceiptDeleted(int remoteId) {
                            ReceiptsSyncHelper.getInstance(ReceiptsSyncService.this).deleteReceiptLocal(unsentReceipt.id);
                        }
                    });
                } else {
                    ReceiptsSyncHelper.getInstance(this).deleteReceiptLocal(unsentReceipt.id);
                }


            } else {
                ReceiptsSyncHelper.getInstance(this).uploadReceipt(unsentReceipt, new ReceiptsSyncHelper.ReceiptUploadListener() {
                    @Override
                    public void onReceiptUploaded(int remoteId) {
                        if (remoteId != -1) {
                            ReceiptsSyncHelper.getInstance(ReceiptsSyncService.this).updateReceiptRemoteid(unsentReceipt.id, remoteId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same throttle as the helper's tryToDownload: a download starts when no time is stored
     * (default 10) or more than 180 seconds have passed.
     */
    private void tryToDownload() {
        if (SerifulStelar.token == null || SerifulStelar.token.equals("")) {
            return;
        }
        long unix = System.currentTimeMillis() / 1000L;
        long last_update = getLastUpdateTime();

        if (last_update == 10 || unix - last_update > 180) {
            setLastUpdateTime(System.currentTimeMillis() / 1000L);
            ReceiptsSyncHelper.getInstance(this).downloadReceipts(10);
            setLastUpdateTime(unix);
        }
    }

    private void setLastUpdateTime(long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("ExactTime213", time);
        editor.commit();
    }

    private long getLastUpdateTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong("ExactTime213", 10);
    }

    @Override
    public void onDestroy() {
        if (syncThread != null) {
            // The interrupt makes the current or next Thread.sleep throw InterruptedException, and
            // the loop returns on that exception.
            syncThread.interrupt();
            syncThread = null;
        }
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onBeaconServiceConnect() {
    }

}
