/*
 * Launches MainActivity under Robolectric before each test and calls its Cordova plugins through
 * Launcher.exec. Every PluginResult goes into one list, and each check reads its newest entry. The
 * tests cover: which plugins get loaded, the echo action of three plugins, uninstall answering the
 * activity result, and both paths of getWifiInfo. With permissions granted it waits for a network
 * callback; without them it asks for location permission.
 */
package com.garrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Results pile up across calls. Actions that answer later, from callbacks, append when they
     * do.
     */
    private final List<PluginResult> results = new ArrayList<>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void exec(String service, String action, String args) throws Exception {
        Launcher.exec(activity, service, action, args, results::add);
    }

    private String last(PluginResult.Status status) {
        // Reads only the newest result. It fails when no result has arrived yet, since index -1
        // throws, or when the status differs. Status is compared by ordinal because getStatus
        // returns an int.
        PluginResult result = results.get(results.size() - 1);
        assertEquals(status.ordinal(), result.getStatus());
        return result.getMessage();
    }

    @Test
    public void launchLoadsThePluginsOfConfigXml() throws Exception {
        PluginManager plugins = Launcher.webView(activity).getPluginManager();
        for (String name : new String[]{"BackgroundScanner", "QonversionApi", "Wifi", "DeviceInformation", "Vpn"}) {
            assertNotNull(name, plugins.getPlugin(name));
        }
    }

    @Test
    public void coolMethodEchoesAndRefusesAnEmptyString() throws Exception {
        for (String service : new String[]{"BackgroundScanner", "Vpn", "Wifi"}) {
            exec(service, "coolMethod", "[\"hi\"]");
            // The argument comes back as a JSON string, hence the quotes.
            assertEquals("\"hi\"", last(PluginResult.Status.OK));
            exec(service, "coolMethod", "[\"\"]");
            assertEquals("\"Expected one non-empty string argument.\"", last(PluginResult.Status.ERROR));
        }
    }

    @Test
    public void deleteApkOpensTheUninstallScreenAndAnswersItsResult() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        exec("DeviceInformation", "deleteApk", "[\"com.example.victim\"]");
        // The plugin starts the uninstall screen for a result instead of answering at once.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.intent.getAction());
        assertEquals("package:com.example.victim", started.intent.getDataString());

        // Feeding the result back to the activity is what makes the plugin answer: RESULT_OK gives
        // "OK" and, below, RESULT_CANCELED gives "CANCEL", both with status OK.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("\"OK\"", last(PluginResult.Status.OK));

        exec("DeviceInformation", "deleteApk", "[\"com.example.victim\"]");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("\"CANCEL\"", last(PluginResult.Status.OK));
    }

    @Test
    public void getWifiInfoAnswersTheNetworkOnceAvailable() throws Exception {
        // Both permissions are granted up front, so the plugin waits for a network instead of
        // asking for location, which the next test covers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        // Shares the connection's BSSID. The answer's security field is expected to carry these
        // capabilities.
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:44:55";
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));

        exec("Wifi", "getWifiInfo", "[\"\"]");
        // No answer yet: the plugin waits for connectivity instead of reading the Wi-Fi state at
        // once.
        assertEquals(0, results.size());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, because an answering callback unregisters itself and would
        // otherwise change the collection during the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        JSONObject answer = new JSONObject(last(PluginResult.Status.OK));
        // The expected SSID has quotes around the name that was set.
        assertEquals("\"HomeNet\"", answer.getString("ssid"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", answer.getString("security"));
        // the callback that answered no longer listens, so calls do not pile up listeners
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void getWifiInfoWithoutLocationAsksForItAndAnswersADenial() throws Exception {
        exec("Wifi", "getWifiInfo", "[\"\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // -1 is PackageManager.PERMISSION_DENIED. The plugin reports the denial with status OK,
        // not as an error.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("\"permission_denied\"", last(PluginResult.Status.OK));
    }
}
