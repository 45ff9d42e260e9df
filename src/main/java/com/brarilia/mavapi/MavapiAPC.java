package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.brarilia.mavapi.apc.db.APCDatabase;
import com.brarilia.mavapi.apc.db.AntivirusPackageInfo;
import com.brarilia.mavapi.apc.db.AntivirusPackageInfoDao;
import com.brarilia.mavapi.apc.filter.ApkTools;
import com.brarilia.mavapi.apc.filter.TrustedCertStore;
import com.brarilia.mavapi.batch.ListPartition;
import com.brarilia.mavapi.apc.api.ApcClient;
import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * <h1>MavapiAPC</h1>
 * <p>
 * Class is used to interact with the Protection Cloud (APC) service. To start using it, be sure
 * to first call the  {@link #initialize(Context, String, InitializationCallback)} method. To check if initialization has been done correctly,
 * the {@link #isInitialized()} method will return true only if everything worked as expected.
 * <p>
 * Please check {@link #queryStoredAPKs(List)} and {@link #queryInstalledAPKsSync(List)} docs for more usage details.
 *
 * @see Mavapi
 * @see #initialize(Context, String, InitializationCallback)
 * @see #queryInstalledAPKsSync(List)
 * @see #queryStoredAPKs(List)
 * @see #isInitialized()
 */

public final class MavapiAPC {
    /**
     * Built by initialize; the observer and query methods use it without a null check.
     */
    static APCDatabase apcDb;
    static final String APC_DB_NAME = "mavapi_apc";
    static final String APC_PREF_NAME = "mavapi_apc_prefs";

    private static String apiKey = "YOUR-API-KEY-HERE";
    private static Context appContext;
    private static String randomId;
    private static final TrustedCertStore certUpdater = new TrustedCertStore();

    private final static String logTag = "MavapiAPC";

    private MavapiAPC() {
    }

    /**
     * When true, the query methods skip the once-a-day certificate update.
     */
    static boolean disableAutoUpdateVKCcert = false;

    /**
     * Returns true only when every stored certificate hash is on the trusted list, the sorted list
     * equals the hashes read from the file, and the zipalign check passes. Any exception counts as
     * untrusted.
     */
    private static boolean checkApkBySignatures(AntivirusPackageInfo apk, boolean isInstalled) {
        try {

            if (!certUpdater.hasTrustedCerts()) {
                return false;
            }

            if (apk.certificateHash == null || apk.certificateHash.isEmpty()) {
                return false;
            }

            // we need the apk="file path" to query the signing certificate
            String path = isInstalled ? appContext.getPackageManager().getApplicationInfo(apk.packageName, 0).publicSourceDir : apk.packageName;

            List<String> hashes = Arrays.asList(apk.certificateHash.split(","));
            // make sure we have the app signature on the trusted cert list
            for (String hash : hashes) {
                if (!certUpdater.isTrusted(hash)) {
                    return false;
                }
            }

            List<String> fileCertificateSHA256s = ApkTools.getCertificateHashes(path);

            // Sorting both lists makes the comparison ignore certificate order, so only the same
            // set with the same duplicates matches.
            Collections.sort(hashes);
            Collections.sort(fileCertificateSHA256s);

            if (!fileCertificateSHA256s.equals(hashes))
                return false;

            return ApkTools.checkZipalign(path);

        } catch (Exception e) {
            Log.w(logTag, String.format("Failed to check apk %s signature: %s", apk.packageName, e.getMessage()));
            return false;
        }
    }


    /**
     * Callback used to provide progress and result info about the AV libraries loading process.
     */
    public interface InitializationCallback {

        /**
         * Called after loading and initialization of AV libraries. The status returned indicates if the
         * loading was successful or not.
         *
         * @param status
         */
        void onFinished(boolean status);


        /**
         * Called for each package found during initial scan of the device. This method is used by the
         * library to check if the package should be ignored while updating the APC database used for
         * quick fetch of results.
         *
         * @param pkgInfo package being processed
         * @return if true, the package will not be stored into the APC database, if false, it will be
         * added
         */
        boolean onExcludePackage(PackageInfo pkgInfo);
    }

    /**
     * Used to initialize the internal database and to make all required preparation work for queries
     * to  be made to  the APC service.
     *
     * @param context        the application context
     * @param key            the API key received after signing up for the service
     * @param initCallback   callback to report progress ,errors and messages
     * @see #isInitialized()
     */
    public static void initialize(final Context context, String key, final InitializationCallback initCallback) {

        // The placeholder key is rejected like an empty one; the callback must be non-null since
        // it is called on this path.
        if (key == null || key.isEmpty() || key.equals("YOUR-API-KEY-HERE")) {
            Log.e(logTag, "Invalid api key");
            initCallback.onFinished(false);
            return;
        }

        appContext = context.getApplicationContext();

        MavapiAPC.apiKey = key;

        apcDb = Room.databaseBuilder(appContext, APCDatabase.class, APC_DB_NAME)
                .build();

        // setup a random id
        SharedPreferences prefs = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);
        // The id is generated once and persisted, so it stays the same across runs until app data
        // is cleared.
        randomId = prefs.getString("rand_id", null);
        if (randomId == null) {
            randomId = Hashes.sha256(UUID.randomUUID().toString());
            prefs.edit().putString("rand_id", randomId).apply();
        }

        // The rest runs on a new thread, so initialize returns before onFinished is called, and
        // the callback runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A previously saved certificate path is reloaded first; apiKey is already set, so
                // reloadAVKCCert passes its key check.
                if (prefs.contains("avkccert_path")) {
                    reloadAVKCCert(prefs.getString("avkccert_path", ""));
                }

                Mavapi.loadNativeLibs(context);

                // After one successful full scan, later initializations skip the package scan and
                // report success at once.
                if (prefs.getBoolean("init_done", false)) {
                    initCallback.onFinished(true);
                    return;
                }

                try {
                    Log.d(logTag, "Starting initial analysis");
                    PackageManager manager = appContext.getPackageManager();

                    long st = System.currentTimeMillis();

                    List<PackageInfo> packages = manager.getInstalledPackages(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    AntivirusPackageInfoDao dao = apcDb.getAntivirusPackageInfoDao();

                    List<AntivirusPackageInfo> list = new ArrayList<>();
                    for (PackageInfo info : packages) {
                        // Packages the callback excludes never enter the database and so are never
                        // queried by queryInstalledAPKsSync.
                        if (!initCallback.onExcludePackage(info)) {
                            list.add(AntivirusPackageInfo.fromInstalledPackage(appContext, manager, info));
                        }
                    }
                    dao.insertAll(list);
                    // mark init as done
                    prefs.edit().putBoolean("init_done", true).apply();

                    long elapsed = System.currentTimeMillis() - st;
                    Log.d(logTag, String.format("Initial analysis done in %.2fs", elapsed / 1000f));
                    initCallback.onFinished(true);

                } catch (Exception e) {
                    Log.e(logTag, "Error doing the initial analysis of the packages", e);
                    initCallback.onFinished(false);
                }
            }
        }).start();
    }


    /**
     * Method that checks if the library is initialized.
     *
     * @return <strong>true</strong> if {@link #initialize(Context, String, InitializationCallback)} was previously called.
     */
    public static boolean isInitialized() {
        // Only checks the key; it can return true while the background scan is still running or
        // has failed.
        return apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR-API-KEY-HERE");
    }


    private static Map<String, Result> queryAPKsSync(List<AntivirusPackageInfo> packageInfos) throws MavapiAPCException {
        Map<String, Result> resultMap = new HashMap<>();
        // perform query in batches
        final List<AntivirusPackageInfo> everything = new ArrayList<>();
        // create partitions of 250 items each
        ListPartition<AntivirusPackageInfo> partition = ListPartition.partition(packageInfos, 250);
        for (int i = 0; i < partition.size(); i++) {
            List<AntivirusPackageInfo> subList = partition.get(i);
            List<AntivirusPackageInfo> list = ApcClient.getInstance().query(apiKey, randomId, subList);
            everything.addAll(list);
        }

        // clean the db
        apcDb.getAntivirusPackageInfoDao().delete(everything);
        // The checkpoint truncates the write-ahead log so the deleted rows do not keep it growing.
        apcDb.getAntivirusPackageInfoDao().countRaw(new SimpleSQLiteQuery("pragma wal_checkpoint(truncate)"));

        for (AntivirusPackageInfo result : everything) {
            // A missing category is reported as 0, the same value as Result.UNKNOWN.
            resultMap.put(result.packageName, new Result(result.packageName, result.apcCategory != null ? result.apcCategory : 0, result.apcDetection));
        }

        return resultMap;
    }

    /**
     * Used to scan already installed apps on the device.
     * <p>
     * Will only query the update for apps that were added/removed since the
     * last call of this method.
     * <p>
     * Note that this will not query the service for installed APKs whose signing certificates
     * are on the trusted certificate list.
     *
     * @param packageNames if null will check all app, else only apps matching the provided names
     * @return HashMap which will contain the scan result for each apk that has been scanned since
     * the last call of this method.
     * @throws MavapiAPCException if service returned an error code in the response.
     * @see #isInitialized()
     */
    public static Map<String, Result> queryInstalledAPKsSync(List<String> packageNames) throws MavapiAPCException {
        // isInitialized also refuses the placeholder key, which stays set until initialize
        // succeeds.
        if (!isInitialized()) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }

        SharedPreferences prefs = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);
        Map<String, Result> resultMap = new HashMap<>();

        // handle auto trusted cert update downloads from VKC
        if (!disableAutoUpdateVKCcert && (!prefs.contains("avkccert_last_update_on") && certUpdater.update(appContext) || prefs.contains("avkccert_last_update_on") && System.currentTimeMillis() - prefs.getLong("avkccert_last_update_on", 0) > 86400000L && certUpdater.update(appContext))) {
            prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
        }

        List<AntivirusPackageInfo> packageInfos = MavapiAPC.apcDb.getAntivirusPackageInfoDao().getAll();
        List<AntivirusPackageInfo> result_list = new ArrayList<>();

        for (AntivirusPackageInfo item : packageInfos) {
            // Rows without a sha256 are skipped and neither marked clean nor queried.
            if (item.sha256 == null || item.sha256.isEmpty())
                continue;

            if (packageNames == null || packageNames.contains(item.packageName)) {
                if (checkApkBySignatures(item, true)) {
                    resultMap.put(item.packageName, new Result(item.packageName, Result.CLEAN));
                    Log.i(logTag, String.format("Marked '%s' as trusted. Set result to clean", item.packageName));
                    continue;
                }

                result_list.add(item);
            }
        }

        // Service results are added last, so for the same package name they replace a trusted
        // clean result.
        resultMap.putAll(queryAPKsSync(result_list));

        return resultMap;
    }

    /**
     * Method used for analysing existing APK files. APKs signed only with trusted certificates are
     * reported as clean, the others are queried through the APC service.
     *
     * @param apkPaths  the list of paths to the apk files
     * @return HashMap which will contain the scan result for each apk that has been
     * analysed
     * @throws MavapiAPCException if service returned an error code in the response or if library was
     * not initialised properly.
     * @see #isInitialized()
     */
    public static Map<String, Result> queryStoredAPKs(List<String> apkPaths) throws MavapiAPCException {

        if (!isInitialized()) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }

        SharedPreferences prefs = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);

        Map<String, Result> resultMap = new HashMap<>();
        List<AntivirusPackageInfo> result_list = new ArrayList<>();

        // handle auto trusted cert update downloads from VKC
        if (!disableAutoUpdateVKCcert && (!prefs.contains("avkccert_last_update_on") && certUpdater.update(appContext) || prefs.contains("avkccert_last_update_on") && System.currentTimeMillis() - prefs.getLong("avkccert_last_update_on", 0) > 86400000L && certUpdater.update(appContext))) {
            prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
        }

        for (String apkPath : apkPaths) {

            // The extension check is case sensitive, so a path ending in .APK is ignored.
            if (!apkPath.endsWith(".apk")) {
                Log.e(logTag, String.format("Ignoring '%s', bad extension", apkPath));
                continue;
            }

            if (!new File(apkPath).exists()) {
                Log.e(logTag, String.format("Ignoring '%s', file does not exists", apkPath));
                continue;
            }

            // Make sure the file is not a fake one
            PackageInfo packageInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // If reading with signatures fails, the archive is read again without flags.
            if (packageInfo == null) {
                packageInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            }

            // A file the package manager cannot parse is still accepted when ApkTools.checkApk
            // accepts it, in which case packageInfo is null.
            if (packageInfo != null || ApkTools.checkApk(apkPath)) {
                AntivirusPackageInfo item = AntivirusPackageInfo.fromApkFile(apkPath, packageInfo);
                if (checkApkBySignatures(item, false)) {
                    resultMap.put(item.packageName, new Result(item.packageName, Result.CLEAN));
                    Log.i(logTag, String.format("Marked '%s' as trusted. Set result to clean", item.packageName));
                } else {
                    result_list.add(item);
                }

            } else {
                Log.e(logTag, String.format("Ignoring '%s', not an apk file or not a loadable apk for the current device", apkPath));
            }
        }

        resultMap.putAll(queryAPKsSync(result_list));
        return resultMap;
    }

    /**
     * Reloads the AVKCCert from the given path and remembers the path for later initializations.
     *
     * @param certPath the path to AVKCCert file, including the file name and extension.
     * @return <strong>true</strong> if the new certificate has been loaded, <strong>false</strong> otherwise.
     */
    public static boolean reloadAVKCCert(String certPath) {

        if (!isInitialized()) {
            Log.e(logTag, "MavapiAPC should first be initialized with a proper API key");
            return false;
        }

        if (certPath == null || certPath.length() == 0) {
            Log.e(logTag, "Invalid path for AVKCCert");
            return false;
        }

        boolean success = certUpdater.loadWhitelist(certPath);
        // The path is saved only on success so initialize does not reload a certificate that
        // failed to load.
        if (success) {
            appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE).edit().putString("avkccert_path", certPath).apply();
        }
        return success;
    }

    /**
     * <p>
     * By default the AVKCCert will be automatically updated, at most once a day, when
     * {@link #queryStoredAPKs(List)} or {@link #queryInstalledAPKsSync(List)} is called.</p>
     * <p>
     * Use this method to disable the auto-updates. For manual updates please check {@link #updateAVKCCert(Context, MavapiConfig.UpdateServer...)}</p>
     *
     * @param disableAutoUpdateAVKCCert if true, auto-updates for the certificate will be disabled
     */
    public static void setAutoUpdateAVKCCert(boolean disableAutoUpdateAVKCCert) {
        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(logTag, "MavapiAPC should first be initialized with a proper API key");
            return;
        }
        // The flag is static and not persisted, so it resets to false when the process restarts.
        disableAutoUpdateVKCcert = disableAutoUpdateAVKCCert;
    }

    /**
     * Method to download a new AVKCCert, optionally from the given update servers.
     *
     * @param appContext  The application's context
     * @param srv         update servers to download from
     * @return Whether the update was performed successfully or not.
     */
    public static boolean updateAVKCCert(Context appContext, MavapiConfig.UpdateServer... srv) {

        if (!isInitialized()) {
            Log.e(logTag, "MavapiAPC should first be initialized with a proper API key");
            return false;
        }

        // On success the same update timestamp used by the automatic update is set, postponing the
        // next automatic update by a day.
        boolean success = certUpdater.downloadWith(appContext, srv);
        if (success) {
            MavapiAPC.appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE).edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
        }
        return success;
    }

    /**
     * <h1>Result</h1>
     */

    public static class Result {
        /**
         * Status values; service results carry the service category number directly in status.
         */
        public static final int UNKNOWN = 0;
        public static final int CLEAN = 1;
        public static final int INFECTED = 2;

        private int status = UNKNOWN;
        private String pkgName;
        private String detection;

        public Result(String pkg, int result) {
            this(pkg, result, null);
        }

        public Result(String pkg, int result, String detection) {
            pkgName = pkg;
            status = result;
            this.detection = detection;
        }

        public String getDetection() {
            return detection;
        }

        public String getPkgName() {
            return pkgName;
        }

        public int getStatus() {
            return status;
        }

        public void setDetection(String detection) {
            this.detection = detection;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(pkg=%s, category=%d, detection=%s)", pkgName, status, detection);
        }
    }

    /**
     * Exception thrown by methods that call APC Service APIs
     */
    public static class MavapiAPCException extends Exception {
        /**
         * Stays -1 when the message-only constructor is used.
         */
        private int code = -1;

        public MavapiAPCException(int code, String message) {
            super(message);
            this.code = code;
        }

        public MavapiAPCException(String message) {
            super(message);
        }

        public int getCode() {
            return code;
        }
    }
}
