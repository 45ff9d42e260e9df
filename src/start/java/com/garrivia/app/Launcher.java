package com.garrivia.app;

import static org.robolectric.Shadows.shadowOf;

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
import android.net.Uri;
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
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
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
 * is printed; "install package apk" plays Android's package installer, and "tap Title" taps that
 * action of the newest notification. New notifications and toasts are printed as Android shows
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Notification> shown = new HashSet<>();
    private static int toastsShown;

    @Test
    public void run() throws Exception {
        UpdateServer updates = UpdateServer.start(new File("stubs/update-server/files"), 0);
        System.setProperty("mavapi.update.url", updates.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(); // ends JUnit's progress dot, so each result starts its own line
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length >= 2 && words[0].equals("install")) {
                install(activity, words[1], words.length > 2 ? words[2] : null);
            } else if (words.length >= 2 && words[0].equals("tap")) {
                tap(activity, line.trim().substring(4));
            } else if (words.length >= 2) {
                exec(activity, words[0], words[1], words.length > 2 ? words[2] : "[]",
                        r -> System.out.println(PluginResult.Status.values()[r.getStatus()] + " " + r.getMessage()));
            }
            runServices(activity.getApplication());
            showScreen(activity);
        }
        updates.stop();
    }

    /**
     * Prints what Android would show: each new notification and toast.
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
            TextView title = view.findViewById(R.id.title);
            TextView subtitle = view.findViewById(R.id.subtitle);
            System.out.println("TOAST " + title.getText() + " " + subtitle.getText());
        }
        toastsShown = toasts.size();
    }

    /**
     * Taps the action of that title on the newest notification that has one.
     */
    static void tap(Activity activity, String actionTitle) throws PendingIntent.CanceledException {
        List<Notification> all = notifications(activity).getAllNotifications();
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
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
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
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws ReflectiveOperationException {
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
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }
}
