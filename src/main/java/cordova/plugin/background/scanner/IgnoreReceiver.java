/*
 * Handles the Ignore button of the suspicious-app alert by cancelling notification id 3, the id
 * under which PackageChangeReceiver and RestarterReceiver post it, and leaves
 * BackgroundScanner.infectedApp unchanged.
 */
package cordova.plugin.background.scanner;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IgnoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Ignore notification");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(3);
    }
}
