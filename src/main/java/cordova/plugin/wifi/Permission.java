/*
 * An activity subclass holding location-permission and Wi-Fi lookup logic that parallels the Wifi
 * plugin. requestStoragePermission asks for fine location on the activity it is given, or sends
 * "location_false" to JavaScript when Android says a rationale should be shown. printWifiData
 * waits for a default network to become available. It then moves to this activity's UI thread,
 * matches the connected access point against the latest scan results to find its security
 * capabilities, and answers with the SSID. All answers go through the static Wifi.callbackIonic,
 * so they reach whichever Cordova call stored that context last.
 */
package cordova.plugin.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class Permission   extends AppCompatActivity {

    /**
     * This static context source is used by both service getters, so it must be non-null before
     * either getter is called.
     */
    private static Activity activity;
    private int ACCESS_WIFI_STATE_CODE = 1;
    /**
     * This request code is passed to requestPermissions; 2 is also the value Wifi checks in
     * onRequestPermissionResult.
     */
    private int LOCATION_PERMISSION_CODE = 2;
    private int count = 0;
    private String accessFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;

    public Permission() {
    }

    /**
     * The activity parameter shadows the static field, so the check and the request run against
     * the caller's activity.
     */
    public void requestStoragePermission(Activity activity) {
        System.out.println("REQUEST PERMISSION");
            // If the user has denied the request before, report it instead of asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, accessFineLocation) ) {
                // Android reports a rationale only after an earlier denial without "don't ask
                // again". This outcome is sent as success rather than error, so JavaScript has to
                // test for the string.
                Wifi.callbackIonic.success("location_false");
            } else {
                // Request the location permission.
               ActivityCompat.requestPermissions(activity, new String[]{accessFineLocation}, LOCATION_PERMISSION_CODE);

            }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void printWifiData(final ConnectivityManager connectivityManager) {
        final WifiManager wifiManager = getWifiManager();
        // The callback fires when any default network becomes available, and that network is not
        // necessarily Wi-Fi.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                    // Execution moves to this activity's UI thread before the Wi-Fi state is read
                    // and the answer is sent.
                    runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                               List<ScanResult> scanResults = wifiManager.getScanResults();

                               String encryption = "none";
                               // The security value comes from the scan result whose BSSID equals
                               // the connected one, using its capabilities, for example
                               // "[WPA2-PSK-CCMP][ESS]". A later match overwrites an earlier one,
                               // and "none" remains if nothing matches or a BSSID is null.
                               for (ScanResult sr : scanResults) {
                                   String scanBssid = sr.BSSID;
                                   String connectedBssid = wifiInfo.getBSSID();
                                   if (scanBssid != null && connectedBssid != null && connectedBssid.equals(scanBssid)) {
                                       encryption = sr.capabilities;
                                       System.out.println(sr.SSID + " capabilities : " + sr.capabilities);
                                   }
                               }


                               // getSSID wraps UTF-8 names in double quotes, so a network named
                               // HomeNet is sent as "HomeNet" with the quotes included.
                               final String ssid = wifiInfo.getSSID();
                               // Only a null or empty SSID counts as unavailable; any other string
                               // is reported.
                               if (ssid == null || ssid.isEmpty()) {
                                   Wifi.callbackIonic.error("WIFI unavailable");
                               } else {
                                   JSONObject jsonResult = new JSONObject();
                                   try {
                                       jsonResult.put("ssid", ssid);
                                       jsonResult.put("security", encryption);
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                       Wifi.callbackIonic.error("Result error");
                                   }

                                   Wifi.callbackIonic.success(jsonResult);
                               }
                           }
                       }
                    );
            }
        });
    }

    /**
     * Service handles are taken from the application context rather than from the activity itself.
     */
    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) activity.getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) activity.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

}
