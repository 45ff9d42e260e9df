package com.garrivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import stubs.update.UpdateServer;

/**
 * The start command: launches MainActivity under Robolectric as Android launches the app, with the
 * update server stand-in beside it, then plays the app's web layer. Each line of standard input,
 * "Service action [json args]", goes to the plugin as cordova.exec hands it on, and every result
 * is printed; "install package apk" plays Android's package installer, "tap Title" taps that
 * action of the newest notification, "answer OK|CANCEL" leaves the newest screen started for a
 * result, "grant" / "deny" answer the newest permission request, and "wifi ssid capabilities"
 * joins that network. New notifications, toasts, screens and permission requests are printed as
 * Android shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Keyed by class name and kept across input lines, so each service is created once and then
     * only started again.
     */
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Notifications already printed, so each is printed once.
     */
    private static final Set<Notification> shown = new HashSet<>();
    /**
     * getShownToasts keeps every toast, so only those past this count are new.
     */
    private static int toastsShown;
    /**
     * Pushed and popped at the front, so the newest screen is answered first.
     */
    private static final Deque<ShadowActivity.IntentForResult> forResult = new ArrayDeque<>();
    private static final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    /**
     * Callbacks already told of the network.
     */
    private static final Set<ConnectivityManager.NetworkCallback> heard = new HashSet<>();
    private static boolean wifiUp;

    @Test
    public void run() throws Exception {
        UpdateServer updates = UpdateServer.start(new File("stubs/update-server/files"), 0);
        // Set before the activity is built, so it is in place when the app starts.
        System.setProperty("mavapi.update.url", updates.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted after setup and before any command is read.
        grantAtInstall(activity);
        System.out.println(); // ends JUnit's progress dot, so each result starts its own line
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps JSON arguments with spaces as one word: "P act [1, 2]" gives
            // "P", "act" and "[1, 2]".
            String[] words = line.trim().split("\\s+", 3);
            if (words.length >= 2 && words[0].equals("install")) {
                install(activity, words[1], words.length > 2 ? words[2] : null);
            } else if (words.length >= 2 && words[0].equals("tap")) {
                // Drops "tap " and keeps the rest, spaces included, as the title.
                tap(activity, line.trim().substring(4));
            } else if (words.length == 2 && words[0].equals("answer") && !forResult.isEmpty()) {
                // With no screen waiting, this branch is passed over and the line is sent as a
                // plugin call.
                shadowOf(activity).receiveResult(forResult.pop().intent,
                        words[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (words.length == 1 && (words[0].equals("grant") || words[0].equals("deny")) && !requests.isEmpty()) {
                answerPermissions(activity, requests.pop(), words[0].equals("grant"));
            } else if (words.length == 3 && words[0].equals("wifi")) {
                joinWifi(activity, words[1], words[2]);
            } else if (words.length >= 2) {
                exec(activity, words[0], words[1], words.length > 2 ? words[2] : "[]",
                        r -> System.out.println(PluginResult.Status.values()[r.getStatus()] + " " + r.getMessage()));
            }
            // Services run and the looper idles first, so work they post shows in what is printed
            // next.
            runServices(activity.getApplication());
            showScreen(activity);
            hearNetwork(activity);
        }
        updates.stop();
    }

    /**
     * Prints what Android would show: each new notification, toast, screen and permission request.
     */
    static void showScreen(Activity activity) {
        for (Notification notification : notifications(activity).getAllNotifications()) {
            if (shown.add(notification)) {
                StringBuilder line = new StringBuilder("NOTIFICATION " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    line.append(" [").append(action.title).append("]");
                }
                System.out.println(line);
            }
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            View view = toast.getView();
            // Only a custom view carries the title and subtitle views.
            if (view == null) { // a plain text toast
                System.out.println("TOAST " + ReflectionHelpers.getField(shadowOf(toast), "text"));
                continue;
            }
            TextView title = view.findViewById(R.id.title);
            TextView subtitle = view.findViewById(R.id.subtitle);
            System.out.println("TOAST " + title.getText() + " " + subtitle.getText());
        }
        // The count is remembered so the next call prints only toasts shown after it.
        toastsShown = toasts.size();

        // a permission request is the system's permission screen, started for a result
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivityForResult()) != null) {
            boolean permissions = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction());
            (permissions ? requests : forResult).push(started);
        }
        Intent screen;
        while ((screen = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) {
                System.out.println("PERMISSION " + String.join(" ", screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else {
                System.out.println("SCREEN " + screen.getAction() + (screen.getData() == null ? "" : " " + screen.getDataString()));
            }
        }
    }

    /**
     * Android grants the manifest's normal permissions at install; location, the one dangerous
     * permission there, stays to be asked.
     */
    static void grantAtInstall(Activity activity) throws PackageManager.NameNotFoundException {
        // Copied into an ArrayList because the list from Arrays.asList cannot have entries
        // removed.
        List<String> normal = new ArrayList<>(Arrays.asList(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
        normal.remove(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getApplication()).grantPermissions(normal.toArray(new String[0]));
    }

    /**
     * The user's answer on the permission screen, returned as its result as Android returns it; a
     * grant is kept.
     */
    static void answerPermissions(Activity activity, ShadowActivity.IntentForResult request, boolean grant) {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            // Granted before the result is sent, so a check in the app's result handler already
            // sees the grant.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // One result per requested name, all the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // RESULT_OK with the names and results extras, the form a permission screen returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * The device joins that network: its connection info, and a scan result with the same BSSID.
     */
    static void joinWifi(Activity activity, String ssid, String capabilities) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The same BSSID goes in the connection info and the scan result, so the two can be
        // matched.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = "02:00:00:00:00:01";
        scan.capabilities = capabilities;
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        // From now on, hearNetwork tells callbacks about the network.
        wifiUp = true;
    }

    /**
     * Once a network is up, each default-network callback hears onAvailable once, as Android calls it.
     */
    static void hearNetwork(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Copied so callbacks that register or unregister during onAvailable do not disturb the
        // loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            // wifiUp is tested first, so callbacks seen before a network is up are not marked as
            // told.
            if (wifiUp && heard.add(callback)) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        }
    }

    /**
     * Taps the action of that title on the newest notification that has one.
     */
    static void tap(Activity activity, String actionTitle) throws PendingIntent.CanceledException {
        List<Notification> all = notifications(activity).getAllNotifications();
        // Walks from the end of the list. The first match wins; with no match nothing is sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            for (Notification.Action action : all.get(i).actions == null ? new Notification.Action[0] : all.get(i).actions) {
                if (action.title.toString().equals(actionTitle)) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
    }

    private static ShadowNotificationManager notifications(Activity activity) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Android's part that Robolectric leaves out: creates and starts the services the app started,
     * destroys the ones it stopped, and lists them as running, then runs the main looper so posted
     * work and broadcasts arrive.
     */
    public static void runServices(Application app) throws ReflectiveOperationException {
        // Idling first lets posted work start its services before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Created once on its first start. Every start then gets startCommand with flags 0
                // and startId 1.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Rebuilt from the services map on every call, so ActivityManager lists exactly the
        // services not yet stopped.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        // Idling again delivers work that the services just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws ReflectiveOperationException {
        // appView is not public on CordovaActivity, so it is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /**
     * As PluginManager.exec does, but results go to the given consumer instead of the web view.
     */
    public static void exec(CordovaActivity activity, String service, String action, String rawArgs, Consumer<PluginResult> results) throws ReflectiveOperationException {
        CordovaWebView webView = webView(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // The callback id is the service and action joined.
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.accept(result);
            }
        };
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            // This execute overload takes the raw JSON argument text.
            if (!plugin.execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Makes the package installed from the given APK and sends PACKAGE_ADDED.
     */
    public static void install(CordovaActivity activity, String packageName, String apkPath) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both source paths point at the APK, so it is found through either one.
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The data is a "package:" URI naming the package, as PACKAGE_ADDED carries it.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }
}
