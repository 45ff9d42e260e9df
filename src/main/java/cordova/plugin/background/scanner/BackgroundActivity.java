/*
 * Starts and stops BackgroundService for the plugin, using the Activity that
 * BackgroundScanner.execute stores in a static field as the context for the service Intent, so
 * execute must have run before start or stop is called. Both methods first ask the ActivityManager
 * whether a running service has the same class name, so start never issues a second startService
 * and stop only calls stopService when a match is found. The plugin creates this class with new,
 * so onCreate runs only when the system launches it as an activity.
 */
package cordova.plugin.background.scanner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class  BackgroundActivity extends AppCompatActivity {
    private Intent backgroundServiceIntent;
    private BackgroundService backgroundService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start();
    }

    public void start() {
        // The instance only supplies its class for the Intent and the running check; the service
        // object that actually runs is created by the system.
        backgroundService = new BackgroundService();
        backgroundServiceIntent = new Intent(BackgroundScanner.activity, backgroundService.getClass());

        if (!isMyServiceRunning(backgroundService.getClass())) {
            BackgroundScanner.activity.startService(backgroundServiceIntent);
        }
    }

    public void stop() {
        backgroundService = new BackgroundService();
        backgroundServiceIntent = new Intent(BackgroundScanner.activity, backgroundService.getClass());
        if (isMyServiceRunning(backgroundService.getClass())) {
            BackgroundScanner.activity.stopService(backgroundServiceIntent);
        }
    }

    //Check to see if service is being run
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) BackgroundScanner.activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the manager will report, and the first
        // one whose fully qualified class name matches ends the loop with true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("Service status", "Running");
                System.out.println("Service running");
                return true;
            }
        }
        Log.i ("Service status", "Not running");
        System.out.println("Service NOT running");

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
