/*
 * Reacts to the package broadcasts that BackgroundService registers for. For a fresh install it
 * looks up the app's label, icon and APK path, scans that path with DeviceInformation, and reports
 * the verdict. A suspicious result raises a high-importance notification whose Ignore button goes
 * to IgnoreReceiver and whose Resolve button carries the package id, label and icon to
 * ResolveReceiver; any other result shows a custom toast. The icon travels as a PNG data URI built
 * by getAppIconURIString.
 */
package cordova.plugin.background.scanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.garrivia.app.R;

import cordova.plugins.deviceinformation.DeviceInformation;

import java.io.ByteArrayOutputStream;

/**
 * Fields persist between broadcasts; a package that can no longer be looked up is not scanned, so
 * the name, icon and path of a previous install are never reported for it.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * RestarterReceiver uses the same channel id and name, so alerts from both classes land in one
     * channel.
     */
    String NOTIFICATION_CHANNEL_ID = "garrivia.package.service";
    String channelName = "Realtime Protection";
    String applicationName = "";
    String pkgName = "";
    String iconString = "";
    String sourceDir = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println("Action: " + action);
        // ADDED or REMOVED with EXTRA_REPLACING true, the two halves of an app update, only
        // records and logs the name. REPLACED fails the first test and also the second, so it is
        // ignored, as is a REMOVED without the extra.
        if (!action.equals(Intent.ACTION_PACKAGE_REPLACED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
            // getEncodedSchemeSpecificPart drops the scheme, so package:com.example.app yields
            // com.example.app.
            pkgName = intent.getData().getEncodedSchemeSpecificPart();
            System.out.println("PACKAGE UPDATED: " + pkgName);
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            pkgName = intent.getData().getEncodedSchemeSpecificPart();
            try {
                ApplicationInfo info;
                PackageManager pm = context.getPackageManager();
                // flags 0 fetches only basic ApplicationInfo; NameNotFoundException (the package is
                // already gone) is caught below and ends the broadcast without a scan.
                info = context.getPackageManager().getApplicationInfo(pkgName, 0);
                applicationName = (String) (info != null ? pm.getApplicationLabel(info) : "(unknown)");
                iconString = getAppIconURIString(info.loadIcon(context.getPackageManager()));
                // The prefix turns the Base64 PNG into a data URI that can be used directly as an
                // image source.
                iconString = "data:image/png;base64," + iconString;
                // sourceDir is the path of the installed APK file, and that path is what basicScan
                // receives.
                sourceDir = info.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            System.out.println("PACKAGE ADDED: " + pkgName);
            System.out.println("PACKAGE NAME: " + applicationName);
            System.out.println("PACKAGE SOURCE: " + sourceDir);
            // The fields set above must be filled before the scan, because notifyuser and
            // notifyToast read pkgName, applicationName and iconString from them rather than from
            // arguments.
            this.scan(sourceDir, context);
        }
    }

    private void scan(String sourceDir, Context context ) {
        DeviceInformation di = new DeviceInformation();
        di.nullAppsList();
        di.basicScan(sourceDir, context);
        // The body runs once before the status is tested. An infected verdict notifies only on
        // Android O and later, because notifyuser builds a NotificationChannel; any other verdict
        // shows the toast.
        do {
            if (di.isSingleVirusInfected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.notifyuser(context);
                }
            } else {
                this.notifyToast(context);
            }
        } while (di.SingleAppScanStatus().equals(null));
    }

    private void notifyToast(Context context) {
        // The container view is looked up in BackgroundScanner.activity, which is unset when the
        // system recreated the service in a new process; the layout then inflates on its own.
        CardView toastcontainer = BackgroundScanner.activity == null ? null : (CardView) BackgroundScanner.activity.findViewById(R.id.custom_toast_container);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the layout is attached to that container and the container is
        // returned; with null the inflated layout is returned on its own. The findViewById calls
        // below work either way.
        View layout = inflater.inflate(R.layout.custom_toast, toastcontainer);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(this.applicationName + " is safe to use.");

        TextView subtitle = (TextView) layout.findViewById(R.id.subtitle);
        subtitle.setText("Garrivia Security detected no threats.");

        // makeText only creates the toast; setView replaces its empty text with the inflated
        // layout, and setDuration overrides LENGTH_SHORT with LENGTH_LONG.
        final Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        // Centered horizontally, 50 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public void notifyuser(Context context ) {
        // IMPORTANCE_HIGH lets the alert appear as a heads-up notification, unlike the silent
        // channel of the service.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        //For Notifications
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        Intent ignoreIntent = new Intent(context, IgnoreReceiver.class);
        ignoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request codes 1 and 2 keep Ignore and Resolve as separate PendingIntents.
        // FLAG_UPDATE_CURRENT makes Resolve carry the newest package's extras even when an older
        // alert's intent still exists.
        PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(context, 1, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action ignoreAction = new NotificationCompat.Action.Builder(android.R.drawable.presence_offline,
                "Ignore", ignorePendingIntent).build();

        Intent resolveIntent = new Intent(context, ResolveReceiver.class);
        // These keys match the JSON keys that ResolveReceiver writes into
        // BackgroundScanner.infectedApp.
        resolveIntent.putExtra("package_id", pkgName);
        resolveIntent.putExtra("package_name", applicationName);
        resolveIntent.putExtra("package_icon", iconString);

        PendingIntent resolvePendingIntent = PendingIntent.getBroadcast(context, 2, resolveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alert is built and posted only on Android N and later; the channel above is created
        // in either case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_info_details);
            Notification notification = notificationBuilder.setOngoing(false)
                    .setContentTitle("Suspicious app installed!")
                    .setContentText(applicationName + " has been marked as a suspicious app.")
                    .setSmallIcon(R.drawable.logo)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setLargeIcon(icon)
                    .addAction(ignoreAction)
                    .addAction(android.R.drawable.presence_online, "Resolve", resolvePendingIntent)
                    .setAutoCancel(true)
                    .build();

            // Id 3 is the id that IgnoreReceiver and ResolveReceiver cancel, and a later alert
            // with the same id replaces this one.
            manager.notify(3, notification);
        }
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size and returns the PNG bytes as Base64.
     * A 48x48 icon, for example, becomes a 48x48 ARGB_8888 bitmap, 4 bytes per pixel before
     * compression. createBitmap needs both sizes to be positive.
     */
    private String getAppIconURIString(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The quality value 100 has no effect for PNG, which is lossless; Base64.DEFAULT inserts
        // line breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }
}
