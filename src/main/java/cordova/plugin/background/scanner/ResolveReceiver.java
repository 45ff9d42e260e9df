/*
 * Handles the Resolve button of the suspicious-app alert. It cancels notification 3, stores the
 * package id, label and icon URI from the Intent extras as a JSONObject in
 * BackgroundScanner.infectedApp, and then opens the app's launch activity so the web layer can
 * read the stored value through getInfectedApp.
 */
package cordova.plugin.background.scanner;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ResolveReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String pkgName = null;
        String applicationName = null;
        String iconURI = null;

        // Without extras all three values stay null. JSONObject.put with a null value removes the
        // key, so the stored object is then empty.
        if(extras == null) {
            applicationName = null;

        } else {
            applicationName = extras.getString("package_name");
            pkgName = extras.getString("package_id");
            iconURI = extras.getString("package_icon");
        }

        System.out.println(pkgName);
        System.out.println(applicationName);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(3);

        try {
            JSONObject json = new JSONObject();
            json.put("package_name", applicationName);
            json.put("package_id", pkgName);
            json.put("package_icon", iconURI);
            // A static field lives only in this process's memory, so the value is lost if the
            // process ends before the app reads it.
            BackgroundScanner.infectedApp = json;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String packageName = "com.garrivia.app"; // package name is the id
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(launchIntent);



    }
}
