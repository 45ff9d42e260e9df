/*
 * Restarts BackgroundService whenever it receives a broadcast. It uses startForegroundService from
 * Android O on, where a background app may not call startService, and startService on older
 * versions. The service's onCreate then calls startForeground, which startForegroundService
 * requires within a short time. notify builds the same suspicious-app alert as
 * PackageChangeReceiver, but with fixed package extras and no icon, on the shared channel and
 * under id 3; onReceive does not call it.
 */
package cordova.plugin.background.scanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garrivia.app.R;

import org.json.JSONObject;

public class RestarterReceiver extends BroadcastReceiver {

    /**
     * These match the channel id and name in PackageChangeReceiver; whichever class creates the
     * channel first sets its settings, because recreating an existing channel does not change its
     * importance.
     */
    String NOTIFICATION_CHANNEL_ID = "garrivia.package.service";
    String channelName = "Realtime Protection";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Broadcast Listened", "Service tried to stop");
        System.out.println("Service tried to stop");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service must reach startForeground soon after this call; BackgroundService does
            // so in onCreate.
            context.startForegroundService(new Intent(context, BackgroundService.class));
        } else {
            context.startService(new Intent(context, BackgroundService.class));
        }
    }

    private void notify(Context context, JSONObject infectedApp) {

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        //For Notifications
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        Intent ignoreIntent = new Intent(context, IgnoreReceiver.class);
        ignoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(context, 1, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action ignoreAction = new NotificationCompat.Action.Builder(android.R.drawable.presence_offline,
                "Ignore", ignorePendingIntent).build();

        Intent resolveIntent = new Intent(context, ResolveReceiver.class);
        resolveIntent.putExtra("package_id", "com.testapp.virus");
        resolveIntent.putExtra("package_name", "Test Virus");
        // No package_icon extra is put, so ResolveReceiver reads null for it. The request codes 1
        // and 2 are the same as in PackageChangeReceiver, so with FLAG_UPDATE_CURRENT both classes
        // share each PendingIntent, and whichever builds last sets the Resolve extras.
        PendingIntent resolvePendingIntent = PendingIntent.getBroadcast(context, 2, resolveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_info_details);
            Notification notification = notificationBuilder.setOngoing(false)
                    .setContentTitle("Suspicious app installed!")
                    .setContentText("App has been marked as a suspicious app.")
                    .setSmallIcon(R.drawable.logo)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setLargeIcon(icon)
                    .addAction(ignoreAction)
                    .addAction(android.R.drawable.presence_online, "Resolve", resolvePendingIntent)
                    .setAutoCancel(true)
                    .build();

            // Id 3 replaces any alert PackageChangeReceiver has posted, and it is the id that both
            // action receivers cancel.
            manager.notify(3, notification);
        }
    }
}
