package com.brarilia.mavapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brarilia.mavapi.update.ModuleVDF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds configurable parameters which can be set before Mavapi initialization.
 *
 * @see Builder
 */
public final class MavapiConfig {

    static final String LIBRARY_ANTIVIRUS_NAME = "antivirus";

    private static final String defaultUpdateServer = "https://free.brarilia-update.com/update/";

    private String productCode;
    private String installPath;
    private String libPath;
    private String enginePath;
    private String engineDataPath;
    private String vdfPath;
    private String keyPath;
    private String tempPath;

    private List<UpdateServer> updateServers;
    private boolean randomizeUpdateServerList;
    private long connectTimeout;
    private long readTimeout;
    private String proxyHost;
    private int proxyPort;

    private boolean optimizeForSize;
    private String scanMode;
    private long archiveMaxRecursion;

    private boolean detectSpr;
    private boolean detectAppl;
    private boolean detectPfs;
    private boolean detectAdware;
    private boolean detectAdspy;
    private boolean detectPua;
    private List<String> targetModules;

    private Context appContext;

    private MavapiConfig(String productCode, String installPath, String libPath, String enginePath,
            String engineDataPath, String vdfPath, String keyPath, String tempPath,
            boolean optimizeForSize, List<UpdateServer> updateServers, boolean randomizeUpdateServerList,
            long connectTimeout, long readTimeout, String proxyHost, int proxyPort,
            String scanMode, long archiveMaxRecursion,
            boolean detectSpr, boolean detectAppl, boolean detectPfs, boolean detectAdware,
            boolean detectAdspy, boolean detectPua, List<String> targetModules,
            Context appContext) {
        this.productCode = productCode;
        this.installPath = installPath;
        this.libPath = libPath;
        this.enginePath = enginePath;
        this.engineDataPath = engineDataPath;
        this.vdfPath = vdfPath;
        this.keyPath = keyPath;
        this.tempPath = tempPath;

        this.updateServers = updateServers;
        this.randomizeUpdateServerList = randomizeUpdateServerList;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        this.optimizeForSize = optimizeForSize;
        this.scanMode = scanMode;
        this.archiveMaxRecursion = archiveMaxRecursion;

        this.detectSpr = detectSpr;
        this.detectAppl = detectAppl;
        this.detectPfs = detectPfs;
        this.detectAdware = detectAdware;
        this.detectAdspy = detectAdspy;
        this.detectPua = detectPua;
        this.targetModules = targetModules;

        // Only the application context is kept, so the config does not hold on to a shorter-lived
        // Context. A null context throws NullPointerException.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Boolean options are exposed as "1" or "0" strings. The engine options are read in this form,
     * as the getters below show.
     */
    private String boolToNum(boolean b) {
        return b ? "1" : "0";
    }

    Context getAppContext() {
        return appContext;
    }

    /**
     * Returned as a decimal string, like the boolean options.
     */
    public String getArchiveMaxRecursion() {
        return Long.toString(archiveMaxRecursion);
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public String getDetectAdspy() {
        return boolToNum(detectAdspy);
    }

    public String getDetectAdware() {
        return boolToNum(detectAdware);
    }

    public String getDetectAppl() {
        return boolToNum(detectAppl);
    }

    public String getDetectPfs() {
        return boolToNum(detectPfs);
    }

    public String getDetectPua() {
        return boolToNum(detectPua);
    }

    public String getDetectSpr() {
        return boolToNum(detectSpr);
    }

    public String getEngineDataPath() {
        return engineDataPath;
    }

    public String getEnginePath() {
        return enginePath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getKeyPath() { return keyPath; }

    public String getLibPath() {
        return libPath;
    }

    public String getOptimizeForSize() {
        return boolToNum(optimizeForSize);
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public String getScanMode() {
        return scanMode;
    }

    public List<String> getTargetModules() {
        return targetModules;
    }

    public String getTempPath() {
        return tempPath;
    }

    public List<UpdateServer> getUpdateServers() {
        return updateServers;
    }

    public String getVDFPath() {
        return vdfPath;
    }

    public boolean isRandomizeUpdateServerList() {
        return randomizeUpdateServerList;
    }

    public void setDetectAdspy(boolean detectAdspy) {
        this.detectAdspy = detectAdspy;
    }

    public void setDetectAdware(boolean detectAdware) {
        this.detectAdware = detectAdware;
    }

    public void setDetectAppl(boolean detectAppl) {
        this.detectAppl = detectAppl;
    }

    public void setDetectPfs(boolean detectPfs) {
        this.detectPfs = detectPfs;
    }

    public void setDetectPua(boolean detectPua) {
        this.detectPua = detectPua;
    }

    public void setDetectSpr(boolean detectSpr) {
        this.detectSpr = detectSpr;
    }

    public static class UpdateServer {
        private String address;
        private List<String> sslPins;

        /**
         * Servers built this way have no pins, so getSslPins returns null, not an empty list.
         */
        public UpdateServer(String address) {
            this.address = address;
        }

        /**
         * Pins are copied into a mutable list so each entry can be rewritten in place. An invalid
         * pin throws IllegalArgumentException and no server is created.
         */
        public UpdateServer(String address, String... sslPins) {
            this.address = address;
            this.sslPins = new ArrayList<>(Arrays.asList(sslPins));
            for (int i = 0; i < this.sslPins.size(); i++) {
                String pin = this.sslPins.get(i);
                // A doubled slash after the prefix is collapsed to one, so "sha256//abc..."
                // becomes "sha256/abc...". The check below still tests the original pin, which
                // starts with "sha256" and is left alone.
                if (pin.startsWith("sha256//")) {
                    this.sslPins.set(i, pin.replace("sha256//", "sha256/"));
                }
                // A pin with no "sha256" prefix is treated as the bare base64 hash and gets
                // "sha256/" prepended. A pin that starts with "sha256" but has no slash is not
                // changed here and fails the length check unless it happens to be 51 characters.
                if (!pin.startsWith("sha256")) {
                    this.sslPins.set(i, "sha256/" + pin);
                }
                // The length check is applied to the normalized pin, so "sha256//X", "sha256/X"
                // and a bare "X" are all accepted as long as the result is 51 characters: 7 for
                // "sha256/" plus 44 for a base64 SHA-256 digest (32 bytes encode to 44 characters
                // with one "=" pad).
                if (this.sslPins.get(i).length() != 51) { // "sha256/" + base64-encoded SHA256 string == 51 length
                    throw new IllegalArgumentException("Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= ");
                }
            }
        }

        public String getAddress() {
            return address;
        }

        public List<String> getSslPins() {
            return sslPins;
        }
    }

    /**
     * Builder class used to set the MavapiConfig parameters.
     */
    public static class Builder {
        /**
         * A fixed-size list of the default server, whose address the system property
         * mavapi.update.url replaces (read when the builder is made), so runs can point at a
         * stand-in.
         */
        private List<UpdateServer> updateServers = Arrays.asList(
                new UpdateServer(System.getProperty("mavapi.update.url", defaultUpdateServer)));
        private boolean randomizeUpdateServerList = true;
        private long connectTimeout = 60; // seconds
        private long readTimeout = 300; // seconds
        private String proxyHost = null;
        private int proxyPort = 0;

        private boolean optimizeForSize = false;
        private String scanMode = "SMART";
        private long archiveMaxRecursion = 5;

        /**
         * An empty product code is the default, and the setter does not validate its argument.
         */
        private String productCode = "";
        private boolean detectSpr = false;
        private boolean detectAppl = false;
        private boolean detectPfs = false;
        private boolean detectAdware = false;
        private boolean detectAdspy = true;
        private boolean detectPua = true;
        /**
         * By default only "axvdf-common-int" is requested from updates.
         */
        private List<String> targetModules = Arrays.asList(ModuleVDF.moduleName);

        private Context appContext;

        // paths
        private String installPath;
        private String nativeLibraryPath;
        private String tempPath;
        private String enginePath;
        private String engineDataPath;
        private String vdfPath;
        private String keyPath;

        /**
         * Creates an instance of builder. By default, the paths are initialized like this:
         *
         * <ul>
         *     <li><b>Install path</b>: {@code /data/data/[packageName]/bin/antivirus/ }</li>
         *     <li><b>Lib path</b>: the application's native library folder</li>
         *     <li><b>Temp path</b>: {@code /data/data/[packageName]/temp/ }</li>
         *     <li><b>Engine path</b>: the application's native library folder</li>
         *     <li><b>Engine data path</b>: {@code /data/data/[packageName]/bin/antivirus/ }</li>
         *     <li><b>VDF path</b>: {@code /data/data/[packageName]/bin/antivirus/ }</li>
         *     <li><b>Key path</b>: {@code /data/data/[packageName]/bin/antivirus/ }</li>
         * </ul>
         *
         * @param context Application context
         */
        public Builder(final Context context) {
            ApplicationInfo app = context.getApplicationInfo();

            // Every data-directory path ends in "/". For example, dataDir "/data/user/0/pkg" gives
            // "/data/user/0/pkg/bin/antivirus/".
            this.installPath = String.format("%s/bin/%s/", app.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.nativeLibraryPath = app.nativeLibraryDir + File.separator;
            this.tempPath = String.format("%s/temp/", app.dataDir);

            this.engineDataPath = String.format("%s/bin/%s/", app.dataDir, LIBRARY_ANTIVIRUS_NAME);
            // The engine path defaults to the same native library folder as the lib path,
            // separator included.
            this.enginePath = nativeLibraryPath;
            this.vdfPath = String.format("%s/bin/%s/", app.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.keyPath = String.format("%s/bin/%s/", app.dataDir, LIBRARY_ANTIVIRUS_NAME);

            // The context is stored as given. MavapiConfig keeps only its application context, so
            // an Activity passed here is not retained past build().
            this.appContext = context;
        }

        /**
         * Creates a new instance of MavapiConfig with the parameters set in the builder.
         *
         * @return Created instance of MavapiConfig
         */
        public MavapiConfig build() {
            return new MavapiConfig(productCode, installPath, nativeLibraryPath, enginePath,
                    engineDataPath, vdfPath, keyPath, tempPath,
                    optimizeForSize, updateServers, randomizeUpdateServerList, connectTimeout,
                    readTimeout, proxyHost, proxyPort, scanMode, archiveMaxRecursion,
                    detectSpr, detectAppl, detectPfs, detectAdware, detectAdspy, detectPua,
                    targetModules, appContext);
        }

        /**
         * Sets the maximum number of nested archives which can be scanned by the engine.
         *
         * @param archiveMaxRecursion The maximum number of nested archives which can be scanned
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setArchiveMaxRecursion(long archiveMaxRecursion) {
            // Values outside 0..1000 are dropped silently, leaving the default of 5 or the last
            // accepted value.
            if (archiveMaxRecursion <= 1000 && archiveMaxRecursion >= 0) {
                this.archiveMaxRecursion = archiveMaxRecursion;
            }
            return this;
        }

        /**
         * Set the timeout for connecting the network while downloading VDF updates, in seconds.
         *
         * @param connectTimeout Network connection timeout in seconds
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setConnectTimeout(long connectTimeout) {
            // Values outside 0..2147483 seconds are silently ignored and the previous value is
            // kept. 2147483 seconds is the largest whole-second value whose millisecond form
            // (2147483000) still fits in an int.
            if (connectTimeout <= 2147483 && connectTimeout >= 0) {
                this.connectTimeout = connectTimeout;
            }
            return this;
        }

        /**
         * Set whether to detect as adspy during scans.
         *
         * @param detectAdspy True to detect adspy
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectAdspy(boolean detectAdspy) {
            this.detectAdspy = detectAdspy;
            return this;
        }

        /**
         * Set whether to detect as adware during scans.
         *
         * @param detectAdware True to detect adware
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectAdware(boolean detectAdware) {
            this.detectAdware = detectAdware;
            return this;
        }

        /**
         * Set whether to detect as application during scans.
         *
         * @param detectAppl True to detect application
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectAppl(boolean detectAppl) {
            this.detectAppl = detectAppl;
            return this;
        }

        /**
         * Set whether to detect as PFS during scans.
         *
         * @param detectPfs True to detect PFS
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectPfs(boolean detectPfs) {
            this.detectPfs = detectPfs;
            return this;
        }

        /**
         * Set whether to detect PUA during scans.
         *
         * @param detectPua True to detect PUA
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectPua(boolean detectPua) {
            this.detectPua = detectPua;
            return this;
        }

        /**
         * Set whether to detect as SPR during scans.
         *
         * @param detectSpr True to detect SPR
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setDetectSpr(boolean detectSpr) {
            this.detectSpr = detectSpr;
            return this;
        }

        /**
         * Sets the folder where engine data files reside. Default is: InstallPath.
         *
         * @param engineDataPath The path to engine data files
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setEngineDataPath(String engineDataPath) {
            this.engineDataPath = engineDataPath;

            // A trailing "/" is appended so callers can join file names directly. A null path
            // throws NullPointerException here. The same rule applies to the install, key and VDF
            // path setters.
            if (!engineDataPath.endsWith("/")) {
                this.engineDataPath += "/";
            }
            return this;
        }

        /**
         * Sets the install folder of the engine.
         *
         * @param installPath The path to engine files
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setInstallPath(String installPath) {
            this.installPath = installPath;

            if (!installPath.endsWith("/")) {
                this.installPath += "/";
            }
            return this;
        }

        /**
         * Sets the folder where the key file resides.
         *
         * @param keyPath The key file location
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setKeyPath(String keyPath) {
            this.keyPath = keyPath;

            if (!keyPath.endsWith("/")) {
                this.keyPath += "/";
            }
            return this;
        }

        /**
         * Set whether the scan should use optimization for size when scanning archives or not.
         *
         * @param optimizeForSize True to optimize scanning for reduced size
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setOptimizeForSize(boolean optimizeForSize) {
            this.optimizeForSize = optimizeForSize;
            return this;
        }

        /**
         * Sets the product name for statistics.
         *
         * @param productCode The product name
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setProductCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        /**
         * Set whether Mavapi should use a proxy for downloading VDF updates.
         *
         * @param proxyHost The host name or IP address of the proxy server
         * @param proxyPort The TCP port number of the proxy server
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setProxy(String proxyHost, int proxyPort) {
            // No check is made on the host or port. A null host means no proxy, as in the default.
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;

            return this;
        }

        /**
         * Set whether the list of update servers should be randomized.
         *
         * @param randomizeUpdateServerList True to randomize update servers before downloading new
         *                                  VDF updates
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setRandomizeUpdateServerList(boolean randomizeUpdateServerList) {
            this.randomizeUpdateServerList = randomizeUpdateServerList;
            return this;
        }

        /**
         * Set the timeout for reading data from the network while downloading VDF updates, in
         * seconds.
         *
         * @param readTimeout Network read timeout in seconds
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setReadTimeout(long readTimeout) {
            // The same 0..2147483 second bound as the connect timeout applies, so the value in
            // milliseconds fits in an int. Out-of-range values keep the previous setting without
            // any error.
            if (readTimeout <= 2147483 && readTimeout >= 0) {
                this.readTimeout = readTimeout;
            }
            return this;
        }

        /**
         * Sets the scanning mode. Can be one of the following:
         *
         * <ul>
         *     <li>"SMART" (default)</li>
         *     <li>"ALL"</li>
         * </ul>
         *
         * @param scanMode The desired scan mode
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setScanMode(String scanMode) {
            // Only the exact strings "SMART" and "ALL" are accepted. Case matters and any other
            // value is ignored. A null argument throws NullPointerException.
            if (scanMode.equals("SMART") || scanMode.equals("ALL")) {
                this.scanMode = scanMode;
            }
            return this;
        }

        /**
         * Sets modules which can be downloaded from an update.
         *
         * @param targetModules List of target modules
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setTargetModules(String... targetModules) {
            this.targetModules = Arrays.asList(targetModules);

            return this;
        }

        /**
         * Set a list of update servers which will be used to search in order for VDF updates.
         * SSL pins can be given for each server using the format of
         * "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= "
         * by adding each pin to the string as a parameter.
         * Hashes can be obtained with the following command:
         * openssl s_client -servername www.example.com -connect www.example.com:443 | openssl x509 -pubkey -noout | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
         *
         * @param updateServers List of update servers
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setUpdateServers(UpdateServer... updateServers) {
            // A null varargs array yields an empty server list. Otherwise Arrays.asList wraps the
            // caller's array, so later writes to that array show through, and the list has a fixed
            // size.
            this.updateServers = updateServers == null ? new ArrayList<UpdateServer>() : Arrays.asList(updateServers);
            return this;
        }

        /**
         * Sets the folder where the Virus Definition Files (.vdf) reside. These folder is used for
         * loading malware signatures. Default is InstallPath
         *
         * @param vdfPath folder with the VDFs (localy)
         * @return MavapiConfig.Builder for chaining methods
         */
        public Builder setVdfPath(String vdfPath) {
            this.vdfPath = vdfPath;

            if (!vdfPath.endsWith("/")) {
                this.vdfPath += "/";
            }
            return this;
        }
    }
}
