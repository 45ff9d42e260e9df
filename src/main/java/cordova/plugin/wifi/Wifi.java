/*
 * A Cordova plugin with two actions: one echoes its first argument, the other looks up the current
 * Wi-Fi network. Each execute call stores the activity and the callback context in static fields
 * that later asynchronous steps read, so only the latest call's context receives an answer. The
 * Wi-Fi lookup checks the Wi-Fi-state and fine-location permissions. When both are granted it
 * reads the network at once; otherwise it requests location and continues in
 * onRequestPermissionResult. The read step waits for a default network, matches the connected
 * BSSID against scan results to get a security string, and sends ssid and security as JSON.
 */
package cordova.plugin.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that reports the SSID and security of the current Wi-Fi network.
 */
public class Wifi extends CordovaPlugin {
    /**
     * This static field is set from the Cordova activity on every execute call and is used by each
     * permission check and service getter.
     */
    private static Activity activity;
    private int ACCESS_WIFI_STATE_CODE = 1;
    /**
     * The request code for the location prompt; onRequestPermissionResult acts only on this value.
     */
    private int LOCATION_PERMISSION_CODE = 2;
    private int count = 0;
    private String accessFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;

    private Permission permission;
    /**
     * This field is public and static so that Permission can answer through it as well. Each
     * execute call replaces it, so an answer still pending from an earlier call goes to the newer
     * context instead.
     */
    public static CallbackContext callbackIonic;


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A fresh Permission per call; it keeps no state that Wifi relies on. It is an activity, so
        // it is built on the main thread, not on the bridge thread that runs execute.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Wifi.this.permission = new Permission();
            }
        });
        this.activity = this.cordova.getActivity();
        this.callbackIonic = callbackContext;

        if (action.equals("coolMethod")) {
            // args.getString throws JSONException when index 0 is missing, and that exception
            // propagates out of execute.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);

            return true;
        } else if (action.equals("getWifiInfo")) {
            // The Wi-Fi action also needs an argument at index 0, or getString throws
            // JSONException before the lookup starts.
            String data = args.getString(0);
            this.getWifiInfo(data);
            return true;
        }

        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Null and empty strings are rejected with an error; anything else is echoed back
        // unchanged.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void getWifiInfo(String message ) {
        final WifiManager wifiManager = getWifiManager();
        ConnectivityManager connectivityManager = getConnectivityManager();
        try {

            // Both grants must be present to read immediately; if either one is missing, the code
            // requests fine location instead.
            if (activity.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    && activity.getApplicationContext().checkSelfPermission(accessFineLocation) == PackageManager.PERMISSION_GRANTED) {
                printWifiData(connectivityManager);
            } else {
                // Both branches request fine location with code 2. The answer arrives later in
                // onRequestPermissionResult, so getWifiInfo returns without sending anything
                // itself.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, accessFineLocation)) {

                    cordova.requestPermission(this, LOCATION_PERMISSION_CODE, accessFineLocation);

                } else {
                    cordova.requestPermission(this, LOCATION_PERMISSION_CODE, accessFineLocation);
                }
            }
        } catch (Exception e) {
            // Any exception thrown by the checks or the request becomes an error on the stored
            // callback context.
            e.printStackTrace();
            callbackIonic.error("checkSelfPermission error");
        }
    }



    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        System.out.println("onRequestPermission");

            // Only the first grant result is read, which matches the single permission requested
            // with this code.
            if (requestCode == LOCATION_PERMISSION_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A toast shows the user the outcome before JavaScript hears back.
                    Toast.makeText(activity.getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                    System.out.println("GRANTED -> PRINT WIFI");
                    printWifiData(getConnectivityManager());
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                    // A denial is reported as success with the string permission_denied, so
                    // JavaScript must test for it rather than rely on the error path.
                    callbackIonic.success("permission_denied");

                }
            }

    }





    private WifiManager getWifiManager() {
        return (WifiManager) activity.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) activity.getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void printWifiData(final ConnectivityManager connectivityManager) {
        final WifiManager wifiManager = getWifiManager();
        // Unregistered once it has answered, so repeated getWifiInfo calls do not pile up listeners
        // that answer again on later network changes.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                connectivityManager.unregisterNetworkCallback(this);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                List<ScanResult> scanResults = wifiManager.getScanResults();

                String encryption = "none";
                // The security string is the capabilities of the scan result whose BSSID matches
                // the connected one. "none" remains if no result matches or either BSSID is null,
                // and the last match wins.
                for (ScanResult sr : scanResults) {
                    String scanBssid = sr.BSSID;
                    String connectedBssid = wifiInfo.getBSSID();
                    if (scanBssid != null && connectedBssid != null && connectedBssid.equals(scanBssid)) {
                        encryption = sr.capabilities;
                        System.out.println(sr.SSID + " capabilities : " + sr.capabilities);
                    }
                }

                System.out.println(wifiInfo.getSSID());
                Log.d("test ===>", wifiInfo.getSSID());
                // getSSID wraps UTF-8 names in double quotes, so a network named HomeNet is sent
                // as "HomeNet" with the quotes included.
                final String ssid = wifiInfo.getSSID();
                // Only a null or empty value is treated as no Wi-Fi; any other value is sent back
                // as the ssid.
                if (ssid == null || ssid.isEmpty()) {
                    callbackIonic.error("WIFI unavailable");
                } else {
                    JSONObject jsonResult = new JSONObject();
                    try {
                        jsonResult.put("ssid", ssid);
                        jsonResult.put("security", encryption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackIonic.error("Result error");
                    }

                    callbackIonic.success(jsonResult);
                }

            }

        });
    }

}
