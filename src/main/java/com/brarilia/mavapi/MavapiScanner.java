package com.brarilia.mavapi;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class initializes the scanner implementation which calls native C functions through JNI.
 *
 * It also provides a way to receive asynchronous messages from the native engine through the {@link ScannerListener} callback interface.
 */
public class MavapiScanner {

    /**
     * Get notified about the results of a scanning.
     */
    public interface ScannerListener {
        /**
         * Called when the scanning of an object is finished.
         * @param data Additional information received after a scan is complete,
         *             e.g. detection name if malware was found
         */
        void onScanComplete(MavapiCallbackData data);

        /**
         * Called when an error was encountered while scanning an object.
         * @param data Holds information about the scanned object and additional data if
         *             an error occurred
         */
        void onScanError(MavapiCallbackData data);
    }

    private static final String TAG = "MavapiScanner";
    private static AtomicInteger scannerCount = new AtomicInteger(0);

    /**
     * Get a counter for all active scanner instances.
     * @return Number of scanners created
     */
    public static int getScannerCount() {
        return scannerCount.get();
    }

    private ScannerListener listener;
    private long nativeObject = 0;
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    // stop() takes this lock, not the instance lock a running scan holds, so it can abort a scan.
    private final Object stopLock = new Object();

    /**
     * Creates a MavapiScanner instance with a default {@link MavapiConfig}. See {@link MavapiScanner#MavapiScanner(MavapiConfig)}.
     *
     * @throws MavapiException Throws if initialization of engine did not succeed
     */
    public MavapiScanner() throws MavapiException {
        initialize(Mavapi.getConfig());
    }

    /**
     * Creates a MavapiScanner instance with the given {@link MavapiConfig}.
     *
     * @param config Configuration object used for initializing engine
     * @throws MavapiException Throws if initialization of engine did not succeed
     */
    public MavapiScanner(MavapiConfig config) throws MavapiException {
        initialize(config);
    }

    private void initialize(MavapiConfig config) throws MavapiException {
        synchronized (MavapiScanner.class) {
            // Only the first scanner initializes the native engine. Later scanners just bump the
            // count, and the config passed to them is ignored.
            if (scannerCount.getAndIncrement() == 0) {
                int error = MavapiReturnCode.OK;

                if (config == null || !Mavapi.isInitialized()) {
                    error = MavapiReturnCode.NOT_INITIALIZED;
                    Log.e(TAG, "Mavapi not initialize or no configuration was set");
                }

                if (error == MavapiReturnCode.OK) {
                    try {
                        error = initializeNative(config);
                        if (error != MavapiReturnCode.OK) {
                            Log.e(TAG, "Failed to initialize engine, error code " + error);
                        }
                    } catch (Error e) { // unknown native link
                        error = MavapiReturnCode.NOT_INITIALIZED;
                        Log.e(TAG, "Mavapi was not initialize correctly, unknown native link");
                    }
                }

                // On failure the count is restored and the instance is marked destroyed, so a
                // later destroy() call does not decrement the count a second time or uninitialize
                // an engine that never started.
                if (error != MavapiReturnCode.OK) {
                    scannerCount.getAndDecrement();
                    destroyed.set(true);

                    throw new MavapiException(error, "Failed to initialize Mavapi");
                } else {
                    Log.d(TAG, "[antivirus][scanner] MAVAPI engine initialized successfully");
                }
            }
        }

        // This runs outside the class lock, so it can overlap with another scanner's destroy()
        // that uninitializes the engine once the count reaches zero.
        nativeObject = createNativeObject();
        if (nativeObject == 0) {
            // destroy() releases this instance's share of the count and may uninitialize the
            // engine if this was the only scanner.
            destroy();
            throw new MavapiException(MavapiReturnCode.INTERNAL_ERROR, "Unable to initialize MAVAPI engine, check the logs for more information");
        }
    }

    /**
     * Cleanup and free all the resources allocated by the MAVAPI engine.
     */
    public void destroy() {
        // The instance lock makes the destroyed check and the native release atomic, so a second
        // destroy() returns early and the native object is freed only once; it also waits for a
        // running scan, and the stop lock for a running stop().
        synchronized (this) {
            if (destroyed.get()) {
                return;
            }
            Log.d(TAG, "[antivirus][scanner] destroying");

            synchronized (stopLock) {
                destroyNativeObject(nativeObject);
                destroyed.set(true);
                nativeObject = 0;
            }
        }

        synchronized (MavapiScanner.class) {
            // The last scanner destroyed uninitializes the engine. The next scanner created then
            // initializes it again.
            if (scannerCount.decrementAndGet() == 0) {
                uninitializeNative();
            }
        }
    }

    /**
     * Get the current engine version.
     * @return The engine version
     */
    public synchronized String getEngineVersion() {
        // A destroyed scanner returns an empty string and does not pass the zeroed handle to
        // native code; the instance lock keeps destroy() from freeing it after the check. The VDF
        // getters below follow the same rule.
        if (destroyed.get()) {
            return "";
        }

        return getEngineVersionNative(nativeObject);
    }

    /**
     * Get the current virus definitions signature date.
     * @return The VDF signature date
     */
    public synchronized String getVdfSignatureDate() {
        if (destroyed.get()) {
            return "";
        }

        return getVdfDateNative(nativeObject);
    }

    /**
     * Get the current virus definitions version.
     * @return The VDF version
     */
    public synchronized String getVdfVersion() {
        if (destroyed.get()) {
            return "";
        }

        return getVdfVersionNative(nativeObject);
    }

    /**
     * Check if the scanner was destroyed.
     * @return True if the scanner is destroyed
     */
    public boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * Scan an object using the provided data.
     *
     * @param dataIn The details of what data to scan
     * @return A {@linkplain MavapiReturnCode return code} from the native engine
     */
    public synchronized int scan(MavapiCallbackData dataIn) {
        // A destroyed scanner reports NOT_INITIALIZED without calling into native code; the
        // instance lock keeps destroy() from freeing the handle between the check and the scan.
        if (destroyed.get()) {
            return MavapiReturnCode.NOT_INITIALIZED;
        }

        return scan(dataIn, nativeObject);
    }

    /**
     * Scan an object by providing a path (absolute path).
     *
     * @param filePath The path to the file being scanned
     * @return A {@linkplain MavapiReturnCode return code} from the native engine
     */
    public synchronized int scan(String filePath) {
        if (destroyed.get()) {
            return MavapiReturnCode.NOT_INITIALIZED;
        }

        return scan(new MavapiCallbackData(filePath), nativeObject);
    }

    /**
     * Abort the current scanning.
     * @return A {@linkplain MavapiReturnCode return code} from the native engine
     */
    public int stop() {
        // Holding the stop lock stops destroy() from clearing the handle between the check and the
        // native call.
        synchronized (stopLock) {
            if (destroyed.get()) {
                return MavapiReturnCode.NOT_INITIALIZED;
            }

            return stop(nativeObject);
        }
    }

    /**
     * Set a listener object which will be notified if any type of information comes
     * from the native engine, e.g. when a scanning of object is complete or there is an error.
     *
     * @param listener {@link ScannerListener} object
     */
    public void setScannerListener(ScannerListener listener) {
        this.listener = listener;
    }

    // helper functions

    /***
     * Helper function for handling messages coming from the native library.
     * @param data The message coming from JNI (C/C++) code
     */
    private void onScanComplete(MavapiCallbackData data) {
        // Copying the field into a local means a concurrent setScannerListener(null) cannot cause
        // a NullPointerException between the check and the call.
        ScannerListener listener = this.listener;
        if (listener != null) {
            listener.onScanComplete(data);
        }
    }

    /***
     * Helper function for handling errors coming from the native library.
     * @param data Error data coming from JNI (C/C++) code
     */
    private void onScanError(MavapiCallbackData data) {
        Log.e(TAG, "onScanError" + " - error code [" + data.getErrorCode() + "]: " + data.getFilePath());
        ScannerListener listener = this.listener;
        if (listener != null) {
            listener.onScanError(data);
        }
    }

    // JNI wrappers

    private native int stop(long nativeObject);

    /**
     * The static synchronized modifier locks on MavapiScanner.class, the same monitor used in
     * initialize and destroy.
     */
    private static synchronized native int initializeNative(MavapiConfig config);

    private static synchronized native int uninitializeNative();

    private synchronized native long createNativeObject();

    private synchronized native void destroyNativeObject(long nativeObject);

    private synchronized native String getEngineVersionNative(long nativeObject);

    private synchronized native String getVdfDateNative(long nativeObject);

    private synchronized native String getVdfVersionNative(long nativeObject);

    private synchronized native int scan(MavapiCallbackData data, long nativeObject);
}
