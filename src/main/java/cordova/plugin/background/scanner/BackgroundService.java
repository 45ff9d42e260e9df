/*
 * Foreground service that watches package installs, removals and replacements by registering a
 * PackageChangeReceiver at runtime. onCreate promotes it to the foreground: from Android O on
 * through its own silent channel and a notification that opens the app's launch activity, below O
 * with an empty notification under id 1. onStartCommand posts the receiver registration to a
 * Handler on the main thread and returns START_STICKY, so the system recreates the service after
 * killing it. onDestroy unregisters the same receiver instance held in pcr, and LocalBinder hands
 * bound clients the running service object.
 */
package cordova.plugin.background.scanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garrivia.app.R;

public class BackgroundService extends Service {

    private final LocalBinder mBinder = new LocalBinder();
    protected Handler handler;
    /**
     * One receiver object lives as long as the service; unregisterReceiver only accepts the same
     * instance that was registered.
     */
    PackageChangeReceiver pcr = new PackageChangeReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Foreground Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("OWN FOREGROUND");
            startMyOwnForeground();
        } else {
            // Below Android O no channel exists, so a bare Notification is enough to satisfy
            // startForeground.
            startForeground(1, new Notification());
        }
    }

    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "garrivia.background.service";
        String channelName = "Permanent Protection";
        // IMPORTANCE_NONE keeps the permanent notification from showing, and the channel id must
        // match the one given to the builder below.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        // Uses the service's own context: the system recreates a sticky service in a new process,
        // before any plugin call has set BackgroundScanner.activity.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        String packageName = "com.garrivia.app";
        Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses this PendingIntent and
        // replaces its extras rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Garrivia Security is protecting you")
                .setContentText("Your device is secured.")
                .setSmallIcon(R.drawable.logo)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();

        // Id 2 differs from id 3 used for the suspicious-app alert, so cancelling that alert
        // leaves this notification in place.
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pcr);
    }

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                IntentFilter f1 = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                f1.addAction(Intent.ACTION_PACKAGE_ADDED);
                f1.addAction(Intent.ACTION_PACKAGE_REMOVED);
                f1.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // Package broadcasts carry the package name as a package: URI, so without this
                // scheme the filter would match none of them.
                f1.addDataScheme("package");
                BackgroundService.this.registerReceiver(pcr, f1);
                System.out.println("PACKAGE BROADCAST STARTED!");
            }
        });
        // START_STICKY makes the system restart the service after it is killed, and onCreate then
        // runs again without any plugin call.
        return START_STICKY;
    }
}
