/*
 * Before each test: points updates at an address no server answers, launches MainActivity, writes
 * the engine key and starts the background service through the plugin's initService. After each
 * test it stops the service and clears the static infected app and the property. exec and install
 * call Launcher.runServices afterwards, so services started by the call run before any assertion.
 * A clean install shows a toast naming the package. A detected one posts notification 3 with
 * Ignore and Resolve actions, and Resolve stores the app for getInfectedApp.
 */
package cordova.plugin.background.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiScannerTest;
import com.garrivia.app.DeviceInformationTest;
import com.garrivia.app.Launcher;
import com.garrivia.app.MainActivity;
import com.garrivia.app.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Background protection as Android runs it: the service started and stopped through the plugin,
 * package broadcasts, and the alert's own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScannerTest {
    private MainActivity activity;
    private NotificationManager notifications;
    private final List<PluginResult> results = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Set before the activity launches, so any update the service attempts goes nowhere.
        System.setProperty("mavapi.update.url", "http://127.0.0.1:9/update/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written before initService, since the engine starts only with a key present.
        DeviceInformationTest.writeKey(new MavapiConfig.Builder(activity).build().getKeyPath());
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test begins with the service already running.
        exec("initService", "[\"x\"]");
    }

    @After
    public void stop() throws Exception {
        exec("stopService", "[]");
        // Static state outlives a test in the same JVM, so the stored infected app is cleared
        // here.
        BackgroundScanner.infectedApp = null;
        System.clearProperty("mavapi.update.url");
    }

    private String exec(String action, String args) throws Exception {
        // Returns the newest result's message. If this call answered nothing, that message belongs
        // to an earlier call.
        Launcher.exec(activity, "BackgroundScanner", action, args, results::add);
        Launcher.runServices(activity.getApplication());
        return results.get(results.size() - 1).getMessage();
    }

    private void install(String packageName, boolean infected) throws Exception {
        // Infected packages carry MavapiScannerTest.EICAR, which the scan flags. The others carry
        // plain text.
        byte[] content = infected ? MavapiScannerTest.EICAR : "plain content".getBytes();
        Launcher.install(activity, packageName, DeviceInformationTest.apk(activity.getCacheDir(), packageName + ".apk", content));
        // Lets the work the install started run before the test checks toasts and notifications.
        Launcher.runServices(activity.getApplication());
    }

    @Test
    public void initServiceStartsTheForegroundServiceAndStopServiceStopsIt() throws Exception {
        BackgroundService service = (BackgroundService) Launcher.services.get(BackgroundService.class.getName()).get();
        // The running service must be in the foreground with the protection notification and the
        // app logo as its icon.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Garrivia Security is protecting you", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());

        assertEquals("\"Stopping service\"", exec("stopService", "[]"));
        // After stopService answers, no service is tracked any more.
        assertTrue(Launcher.services.isEmpty());
    }

    @Test
    public void anInstalledAppIsScannedAlertedOrToasted() throws Exception {
        install("com.example.plain", false);
        // The toast uses a custom view whose title names the package.
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.title);
        assertEquals("com.example.plain is safe to use.", title.getText().toString());
        // A clean app posts no alert under id 3.
        assertNull(shadowOf(notifications).getNotification(3));

        install("com.example.eicar", true);
        Notification alert = shadowOf(notifications).getNotification(3);
        assertEquals("Suspicious app installed!", shadowOf(alert).getContentTitle());
        assertEquals("Ignore", alert.actions[0].title);
        assertEquals("Resolve", alert.actions[1].title);
    }

    @Test
    public void ignoreDismissesAndResolveStoresTheAppAndOpensTheApp() throws Exception {
        install("com.example.eicar", true);
        // actions[0] is Ignore: firing it removes the alert and stores no app.
        shadowOf(notifications).getNotification(3).actions[0].actionIntent.send();
        Launcher.runServices(activity.getApplication());
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals("\"null\"", exec("getInfectedApp", "[]"));

        install("com.example.eicar", true);
        // Cleared so the next started activity read below can only come from Resolve.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        shadowOf(notifications).getNotification(3).actions[1].actionIntent.send();
        Launcher.runServices(activity.getApplication());
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Resolve stored the app with its package as both id and name, and its icon as a PNG data
        // URL.
        JSONObject app = new JSONObject(exec("getInfectedApp", "[]"));
        assertEquals("com.example.eicar", app.getString("package_id"));
        assertEquals("com.example.eicar", app.getString("package_name"));
        assertTrue(app.getString("package_icon").startsWith("data:image/png;base64,"));
        // resetInfectedApp clears it again, after which getInfectedApp answers the string null.
        exec("resetInfectedApp", "[]");
        assertEquals("\"null\"", exec("getInfectedApp", "[]"));
    }

    @Test
    public void theRestartBroadcastStartsTheServiceAgain() throws Exception {
        // Stopped first, so only the broadcast below can bring the service back.
        exec("stopService", "[]");
        // as in a new process the system made: no plugin call has set the activity yet
        BackgroundScanner.activity = null;
        // Sent only to this app's package. The service must start from this broadcast alone, with
        // no plugin call.
        activity.sendBroadcast(new Intent("com.garrivia.app.RESTART_SERVICE").setPackage(activity.getPackageName()));
        Launcher.runServices(activity.getApplication());
        Service service = Launcher.services.get(BackgroundService.class.getName()).get();
        assertEquals("Garrivia Security is protecting you", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // Scanning and the toast work after this restart just as after initService.
        install("com.example.plain", false);
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.title);
        assertEquals("com.example.plain is safe to use.", title.getText().toString());
    }
}
