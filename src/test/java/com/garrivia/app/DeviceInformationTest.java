/*
 * Drives the DeviceInformation plugin through Launcher the way the web layer calls it. coolMethod
 * answers the installed apps, and a background scan follows; scanningProcess is polled until both
 * fake apps have results. The public helpers apk and writeKey are shared with UpdaterTest and
 * BackgroundScannerTest: they build installable packages and the key file the engine needs. The
 * update URL property that the test sets is cleared after each test.
 */
package com.garrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.MavapiScannerTest;
import com.brarilia.mavapi.UpdaterTest;
import com.brarilia.mavapi.utils.FileUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** DeviceInformation's app list and its background scan, as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    @After
    public void clearUpdateUrl() {
        // System properties are global to the JVM, so leaving this set would redirect updates in
        // later tests.
        System.clearProperty("mavapi.update.url");
    }

    /** An APK (zip) with one stored, uncompressed entry. */
    public static String apk(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("assets/data.bin");
            CRC32 crc = new CRC32();
            crc.update(content);
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws. Storing leaves the content bytes unchanged inside the file.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(content.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        return file.getPath();
    }

    /** A licence key file of the test's own in keyPath: the engine starts only with one there. */
    public static void writeKey(String keyPath) throws Exception {
        // A key folder that cannot be created fails the test here rather than later, when the
        // engine starts.
        assertTrue(FileUtils.prepareDir(keyPath));
        Files.write(new File(keyPath, "test.key").toPath(), "test licence".getBytes());
    }

    /**
     * A one-element array lets the callback hand back its result. Idling the main looper runs work
     * the plugin posted there, after which a result must exist with status OK. Status is compared
     * by ordinal because getStatus returns an int.
     */
    private static String exec(MainActivity activity, String action) throws Exception {
        PluginResult[] result = new PluginResult[1];
        Launcher.exec(activity, "DeviceInformation", action, "[]", r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK.ordinal(), result[0].getStatus());
        return result[0].getMessage();
    }

    private static Map<String, JSONObject> byPackage(String json) throws Exception {
        // An entry whose package was already seen replaces the earlier one.
        Map<String, JSONObject> apps = new HashMap<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            apps.put(array.getJSONObject(i).optString("package"), array.getJSONObject(i));
        }
        return apps;
    }

    @Test
    public void coolMethodListsAppsAndScanningProcessFlagsTheInfectedOne() throws Exception {
        // No server answers at this address, so any update the app attempts fails without reaching
        // a real server.
        System.setProperty("mavapi.update.url", "http://127.0.0.1:9/update/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        writeKey(new MavapiConfig.Builder(activity).build().getKeyPath());
        File dir = activity.getCacheDir();
        // One package holds content the engine detects and the other plain text, so the scan has
        // to tell them apart.
        Launcher.install(activity, "com.example.eicar", apk(dir, "eicar.apk", MavapiScannerTest.EICAR));
        Launcher.install(activity, "com.example.plain", apk(dir, "plain.apk", "plain".getBytes()));

        // Cordova runs execute on its bridge thread, and the app list is built on the main thread:
        // a scan begun at once would be over before the list is filled
        CountDownLatch scanEnded = new CountDownLatch(1);
        // Saved before onLog replaces the global stream, and put back once the scan's end has been
        // seen.
        PrintStream log = ShadowLog.stream;
        // Counts down when the scanner logs its destruction, which marks the end of a scan.
        UpdaterTest.onLog(scanEnded::countDown, "[scanner] destroying");
        PluginResult[] listed = new PluginResult[1];
        // exec runs on its own thread, as on the bridge. get waits only until exec returns, not
        // for the work it posts to the main thread.
        FutureTask<Void> bridge = new FutureTask<>(() -> {
            Launcher.exec(activity, "DeviceInformation", "coolMethod", "[]", r -> listed[0] = r);
            return null;
        });
        new Thread(bridge).start();
        bridge.get();
        // Waits up to three seconds and ignores the outcome, so a slow scan does not fail here;
        // the polling loop below covers it.
        scanEnded.await(3, TimeUnit.SECONDS);
        ShadowLog.stream = log;
        // Only now is the main looper idled, which runs the posted list building and sets
        // listed[0].
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK.ordinal(), listed[0].getStatus());
        Map<String, JSONObject> apps = byPackage(listed[0].getMessage());
        assertEquals("com.example.eicar", apps.get("com.example.eicar").getString("name"));
        assertTrue(apps.get("com.example.plain").getString("icon").startsWith("data:image/png;base64,"));

        // the scan runs on its own thread; it is over once both apps are in and the scanner is gone
        Map<String, JSONObject> scanned = new HashMap<>();
        // Polls every 200 ms for at most a minute. Timing out still reaches the assertions, which
        // then fail on a missing app or a live scanner.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            scanned = byPackage(exec(activity, "scanningProcess"));
            if (scanned.keySet().containsAll(apps.keySet()) && MavapiScanner.getScannerCount() == 0) {
                break;
            }
        }
        assertEquals(false, scanned.get("com.example.eicar").getBoolean("clean"));
        assertEquals(true, scanned.get("com.example.plain").getBoolean("clean"));
        assertEquals(0, MavapiScanner.getScannerCount());
    }
}
