/*
 * Keeps ReceiptsSyncService alive: each handled intent checks ActivityManager's running-service
 * list and starts the sync service when it is absent. onCreate first promotes this service to the
 * foreground. From Android O it uses a dedicated channel and an ongoing notification, and on
 * earlier versions an empty Notification. scheduleInFuture is called after every check.
 */
package ro.daldalio.virtualcard.sync.receipts;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import ro.daldalio.virtualcard.R;

public class ReceiptsServiceChecker extends IntentService {


    public ReceiptsServiceChecker()
    {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("rchecker");
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later need a notification channel, so that path posts under id 2; older
        // versions use id 1 with a bare notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else
            startForeground(1, new Notification());

    }
    public void scheduleInFuture(){
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "ro.daldalio.virtualcard.Sync";
        String channelName = "Receipts sync service";
        // IMPORTANCE_NONE makes the channel's notifications not show to the user, even though the
        // notification itself asks for high priority.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ivc)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);

    }
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("rs", "checking service");
        // Runs on the IntentService worker thread; the sync service is started only when no
        // running service matches its class name.
        if(!isMyServiceRunning(ReceiptsSyncService.class)){
            startBeaconService();
            Log.d("rs", "starting service");
        }else{
            Log.d("rs", "service is running");
        }
        scheduleInFuture();

    }

    public void startBeaconService() {
        startService(new Intent(this, ReceiptsSyncService.class));
    }

    public void stopBeaconService() {
        stopService(new Intent(this, ReceiptsSyncService.class));
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The match is on the fully qualified class name, and Integer.MAX_VALUE asks for every
        // running service the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
