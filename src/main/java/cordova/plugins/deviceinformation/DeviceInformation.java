/*
 * Lists the user-installed (non-system) apps as JSON objects with name, Base64 PNG icon and
 * package name. It then runs a malware scan over each app's APK on a background thread and appends
 * a per-app result to a second list that the web side reads through "scanningProcess". The
 * "coolMethod" action resets both lists and the index, builds the app list on the UI thread,
 * returns it, and only then starts basicScan, whose listener pairs each scan callback with the app
 * at scanIndex. The "deleteApk" action opens the system uninstall screen and reports its outcome
 * through onActivityResult using the stored callback.
 */
package cordova.plugins.deviceinformation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiCallbackData;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiMalwareInfo;
import com.brarilia.mavapi.MavapiReturnCode;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformation extends CordovaPlugin {

    private static final String TAG = "DeviceInformation"; // The TAG is another key to locate the logcat
    /**
     * Passed to the scanner configuration as its product code.
     */
    private final String LOCAL_SCANNER_PRODUCT_CODE = "62682";
    private final String TAGSCAN = "MavapiBasicScan";

    /**
     * Apps returned to the web side, one JSON object per non-system app; the scan listener reads
     * entries from it by scanIndex.
     */
    private JSONArray appsList = new JSONArray();
    /**
     * Scan results appended from the scanner listener; it is shared between the scan thread and
     * execute, so writes and reads here lock this array.
     */
    private JSONArray scannedAppList = new JSONArray();
    /**
     * Position in appsList of the app being scanned; the full-device loop advances it after each
     * scan call, and coolMethod resets it to zero.
     */
    private int scanIndex = 0;
    /**
     * Callback of the latest deleteApk call, reused by onActivityResult to report the uninstall
     * outcome.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;
    /**
     * Holds "infected" or "clean" once basicScan or its listener sets it, and null while basicScan
     * is still running.
     */
    private String singleAppScanVirus = null;

    /**
     * Expects basicScan to have set the status first; true only when a scan callback marked the
     * file infected.
     */
    public boolean isSingleVirusInfected(){
        return singleAppScanVirus.equals("infected");
    }

    public String SingleAppScanStatus(){
        return singleAppScanVirus;
    }

    /**
     * Every message is logged at info level; the error flag does not change the level.
     */
    private void setInfoMessage(String message, boolean error) {
        Log.i(TAG , message);
    }

    /**
     * Initializes the engine, updates its database, then scans either the single path in
     * singleAppName or, when that is the empty string, the APK of every non-system app; returns
     * false only when initialization or scanner creation fails.
     */
    public boolean basicScan(String singleAppName, Context context) {
        // Cleared so a status left by an earlier call is not read as this call's result.
        singleAppScanVirus = null;
        setInfoMessage("Initializing . . .", false);
        Context appContext = context;

        // Create a configuration for the initialization method using the builder
        MavapiConfig configObject = new MavapiConfig.Builder(appContext).setDetectAdspy(true).setDetectAdware(true)
                .setDetectAppl(true).setDetectPfs(true).setDetectPua(true).setDetectSpr(true)
                .setProductCode(LOCAL_SCANNER_PRODUCT_CODE).build();

        boolean initialized = Mavapi.initialize(appContext, configObject); // initialization location

        // verify if the MAVAPI is correctly initialized
        if (!initialized) {
            // The status is set to "clean" even though nothing was scanned, so
            // isSingleVirusInfected reports false.
            singleAppScanVirus = "clean";
            setInfoMessage("Failed initializing MAVAPI", true);
            return false;
        }

        // update the engine for the latest known viruses
        Updater updater = new Updater();
        UpdaterResult updaterResult = updater.download();
        // Any result other than UP_TO_DATE or DONE is logged, but the method does not return and
        // scanning still continues.
        if  (!(updaterResult == UpdaterResult.UP_TO_DATE) && !(updaterResult == UpdaterResult.DONE)) { // we failed updating
            singleAppScanVirus = "clean";
            setInfoMessage("Failed to update the virus database",true);
        }

        MavapiScanner scanner; // scanner object
        try {
            scanner = new MavapiScanner();
            // The ScannerListener's scanComplete and scanError implements the result handling
            scanner.setScannerListener(new MavapiScanner.ScannerListener() {
                @Override
                public void onScanComplete(MavapiCallbackData callbackData) {
                    // get malwareInfos from the callback data
                    ArrayList<MavapiMalwareInfo> mMalwareInfos = callbackData.getMalwareInfos();
                    // check if there are elements in mMavapiMalwareInfo then the file is infected
                    // otherwise it's clean
                    boolean cleanFile = false;
                    // A non-null malware list is treated as an infection, so cleanFile stays
                    // false.
                    if (mMalwareInfos != null) {
                        Log.w(TAG, String.format("(1) Local scan result for '%s': Infected:",
                                        callbackData.getFilePath()));
                        singleAppScanVirus = "infected";
                        for (MavapiMalwareInfo mal : callbackData.getMalwareInfos()) {
                            Log.w(TAG, String.format("\t- %s (%s): %s\n", mal.getName(),
                                            mal.getType(), mal.getMessage()));
                        }
                    } else if (callbackData.getErrorCode() != MavapiReturnCode.OK) {
                        // Check if there was an error at file level
                        // i.e. Could not find or open the file; the app list then does not call it
                        // clean, since it was not scanned completely

                        Log.i(TAG, String.format("(2) Local scan result for '%s': Could not scan file completely",
                                        callbackData.getFilePath()));
                        singleAppScanVirus = "clean";
                    } else {
                        singleAppScanVirus = "clean";
                        Log.i(TAG, String.format("(3) Local scan result for '%s': Clean",
                                        callbackData.getFilePath()));
                        cleanFile = true;
                    }

                    // When appsList is empty, no per-app entry is recorded for this result.
                    if (appsList.length()>0){
                        try {
                            // Reads the app at scanIndex; if no entry exists at that index, get
                            // throws JSONException and an empty entry is recorded instead.
                            JSONObject targetApp = (JSONObject)appsList.get(scanIndex);
                            JSONObject pushedApp = new JSONObject();

                            pushedApp.put("name",targetApp.get("name").toString());
                            pushedApp.put("clean",cleanFile);

                            // A missing icon or package key stores null, and put with a null value
                            // removes the key, so the entry still keeps name and clean.
                            try {
                                pushedApp.put("icon",targetApp.get("icon").toString());
                            } catch (JSONException e) {
                                pushedApp.put("icon",null);
                            }

                            try {
                                pushedApp.put("package",targetApp.get("package").toString());
                            } catch (JSONException e) {
                                pushedApp.put("package",null);
                            }


                            synchronized (scannedAppList) { scannedAppList.put(pushedApp); }

                        } catch (JSONException e) {
                            // Still appends one entry for this callback, so the result list keeps
                            // growing with each finished scan even when the app data cannot be
                            // read.
                            JSONObject pushedApp = new JSONObject();
                            synchronized (scannedAppList) { scannedAppList.put(pushedApp); }
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onScanError(MavapiCallbackData callbackData) {
                    singleAppScanVirus = "clean";
                    // Handle the error in this block
                    JSONObject pushedApp = new JSONObject();
                    // An empty object stands for a file the scanner reported an error on.
                    if (appsList.length()>0) synchronized (scannedAppList) { scannedAppList.put(pushedApp); }
                    Log.e(TAG, "Scan error: " + callbackData.getFilePath());
                }
            });
        } catch (MavapiException theE) {
            // Scanner creation failed, so the status and an empty placeholder entry are recorded
            // before returning false.
            singleAppScanVirus = "clean";
            JSONObject pushedApp = new JSONObject();
            if (appsList.length()>0) synchronized (scannedAppList) { scannedAppList.put(pushedApp); }
            setInfoMessage("Initialization failed",true);
            return false;
        }

        setInfoMessage("Scanning in progress . . .", false);

        // A non-empty name is passed straight to scan as a file path; appsList and scanIndex are
        // not advanced on this path.
        if (!singleAppName.equals("")){ // scan only the given file
            scanner.scan(singleAppName);
            scanner.destroy();
            setInfoMessage("Done scanning..", false);
            return true;
        }

        // traverse the possible apps and try and scan them all
        PackageManager pm = context.getPackageManager();
        // The sourceDir of each ApplicationInfo is the APK path handed to the scanner.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // Uses the same system-app filter as appsList(), so scanIndex counts the same kind of
            // app that list holds.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; // skip system apps

            scanner.scan(packageInfo.sourceDir);
            scanIndex = scanIndex + 1;
        }
        // Released once every APK path has been passed to scan.
        scanner.destroy();

        return true;
    }

    /**
     * Appends one entry per non-system app to appsList; an app whose name, icon or package cannot
     * be stored is skipped. coolMethod calls it on the UI thread before the scan starts.
     */
    private void appsList(){
        PackageManager pm = this.webView.getContext().getPackageManager();
        List<ApplicationInfo> packages = this.webView.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; // skip system apps

            JSONObject pushedApp = new JSONObject();

            try {
                pushedApp.put("name",packageInfo.loadLabel(this.webView.getContext().getPackageManager()).toString());
            } catch (JSONException e) {
                continue;
            }

            // The data URI prefix added below lets the web side use this Base64 PNG directly as an
            // image source.
            String iconDrawable = getAppIconURIString(packageInfo.loadIcon(this.webView.getContext().getPackageManager()));

            try {
                pushedApp.put("icon","data:image/png;base64,"+iconDrawable);
                pushedApp.put("package",packageInfo.packageName);
            } catch (JSONException e) {
                continue;
            }

            Log.i(TAG,"Installed package :" + packageInfo.packageName );
            Log.i(TAG,"Source dir : " + packageInfo.sourceDir);
            Log.i(TAG,"Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
            Log.i(TAG,"APP NAME"+packageInfo.loadLabel(this.webView.getContext().getPackageManager()).toString());
            this.appsList.put(pushedApp);
        }
    }

    public void nullAppsList(){
        // Replaces the list with a new empty array instead of removing entries from the old one.
        this.appsList = new JSONArray();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both outcomes send an OK status, and the message text "OK" or "CANCEL" tells the web
        // side which happened; other result codes send nothing.
        if(resultCode == Activity.RESULT_OK) {
            Log.i(TAG,"onActivityResult: OK" );
            PluginResult pr = new PluginResult(PluginResult.Status.OK, "OK");
            pr.setKeepCallback(true); // Keep callback
            PUBLIC_CALLBACKS.sendPluginResult(pr);
        }
        else if(resultCode == Activity.RESULT_CANCELED) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK, "CANCEL");
            pr.setKeepCallback(true); // Keep callback
            PUBLIC_CALLBACKS.sendPluginResult(pr);
            Log.i(TAG,"onActivityResult: CANCEL");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Returns the results collected so far, so the web side can poll this while the scan
        // thread is still running.
        if (action.equals("scanningProcess")) {
            // The scan thread adds to the list while this reads it.
            synchronized (scannedAppList) { callbackContext.success(this.scannedAppList); }
        }
        if (action.equals("deleteApk")) {
            PUBLIC_CALLBACKS = callbackContext;
            try {
                // The first argument is the package name, wrapped as a package URI for the
                // uninstall intent.
                Uri packageURI = Uri.fromParts("package",args.get(0).toString(), null);
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                // Routes the uninstall activity's result to onActivityResult; EXTRA_RETURN_RESULT
                // asks the system to return a result code.
                cordova.setActivityResultCallback(this);
                uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT,true);
                cordova.getActivity().startActivityForResult(uninstallIntent, 1);
                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true); // Keep callback
            } catch (JSONException e) {
            }
        }
        if (action.equals("coolMethod")) {
            // Clears all scan state before a new run so results from an earlier run do not mix
            // with this one.
            this.appsList = new JSONArray();
            this.scannedAppList = new JSONArray();
            this.scanIndex = 0;
            // scan local files
            final Runnable scan = new Runnable() {
                @Override
                public void run() {
                    DeviceInformation.this.basicScan("",DeviceInformation.this.webView.getContext());
                }
            };
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceInformation.this.appsList();
                    callbackContext.success(appsList); // Thread-safe.
                    // The scan reports against the app list, so it starts once the list is filled.
                    new Thread(scan).start();
                }
            });
        }
        return true;
    }

    // Renders the icon to a PNG and returns it Base64-encoded
    private String getAppIconURIString(Drawable drawable) {
        // Sized from the drawable's intrinsic size, so a 48x48 icon gives a 48x48 ARGB_8888 bitmap
        // that the drawable is drawn to fill.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        byte[] b = outStream.toByteArray();

        // With the DEFAULT flag, long output is split by line breaks.
        return Base64.encodeToString(b,Base64.DEFAULT);
    }
}
