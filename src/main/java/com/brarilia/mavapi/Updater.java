/*
 * Runs one update of the configured antivirus modules, trying each update server in turn until an
 * attempt ends with something other than a download error. download() first validates the
 * configuration and calls each module's beforeUpdate, with the VDF module first. Then, for each
 * server, it fetches every module's index and info, and backs up and downloads the listed files.
 * It moves the new index and info into place only after every file has arrived, and rolls
 * everything back on failure. The shared UpdaterStatus lets attemptStopDownload() abort a run from
 * another call; each status transition in download() is a checkpoint that fails once a stop has
 * been requested.
 */
package com.brarilia.mavapi;

import android.os.Build;
import android.util.Log;

import com.brarilia.mavapi.update.Downloader;
import com.brarilia.mavapi.update.FailedValidationException;
import com.brarilia.mavapi.update.Module;
import com.brarilia.mavapi.update.ModuleAVKCCert;
import com.brarilia.mavapi.update.ModuleIndex;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.UpdateInfoParser;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import okio.BufferedSource;
import okio.Okio;

public class Updater {
    private final static String logTag = Updater.class.getSimpleName();
    private Downloader downloader;
    /**
     * Registry of the module handlers, keyed by module name and shared by every Updater instance;
     * any configured module name that is not a key here is rejected as bad configuration.
     */
    private final static HashMap<String, Module> modules;
    /**
     * Shared between download() and attemptStopDownload(); after stop() succeeds, trySetStatus
     * returns false and isStopped() returns true, which is how the running download notices the
     * request.
     */
    private UpdaterStatus status;

    static {
        // Double-brace initialisation creates an anonymous HashMap subclass; the two module
        // objects are created once when the class loads and keep their state across downloads.
        modules = new HashMap<String, Module>() {{
            put(ModuleVDF.moduleName, new ModuleVDF());
            put(ModuleAVKCCert.moduleName, new ModuleAVKCCert());
        }};
    }

    /**
     * Updater's constructor
     */
    public Updater() {
        this.downloader = new Downloader();
        this.status = new UpdaterStatus();
    }

    /**
     * Gracefully stop an attempt to download
     * @return AbortResponse
     */
    public UpdaterStatus.AbortResponse attemptStopDownload() {
        Log.d(logTag, "Sending attempt stop command");
        // The status decides whether the stop is accepted; only when it has actually entered the
        // stopped state is the downloader told to interrupt its current transfer as well.
        UpdaterStatus.AbortResponse response = status.stop();

        if (status.isStopped()) {
            downloader.attemptStop();
        }

        return response;
    }

    /**
     * Download with already initialized Mavapi
     * @return UpdateResult
     */
    public UpdaterResult download() {
        return download(Mavapi.getConfig());
    }

    /**
     * Perform download with given configuration
     * @param config MavapiConfig
     * @return UpdateResult
     */
    public UpdaterResult download(MavapiConfig config) {
        UpdaterResult ret = UpdaterResult.DONE;
        Long dtStart;
        Float timeTook, expectedDownloadSize;

        long expectedSize;
        // Clears any stop left over from a previous run so that it cannot abort this one.
        status.reset();

        // All configuration checks below return ERROR_BAD_CONFIGURATION before any directory is
        // created or any module hook runs.
        if (config == null) {
            Log.e(logTag, "No configuration found");
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }

        String installPath = config.getInstallPath();
        File installDir = new File(installPath);

        final List<String> targetModules = config.getTargetModules();
        List<MavapiConfig.UpdateServer> updateServers;

        if (targetModules.size() == 0) {
            Log.e(logTag, "No modules to update");
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }

        if (config.getUpdateServers().size() == 0) {
            Log.e(logTag, "No update servers set");
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }

        for (String engine : targetModules) {
            if (!modules.containsKey(engine)) {
                Log.e(logTag, "Unknown module " + engine);
                return UpdaterResult.ERROR_BAD_CONFIGURATION;
            }
        }

        // Check if we can continue as stop has been requested meanwhile
        if (!status.trySetStatus(UpdaterStatus.STATUS.CHECKING)) {
            return UpdaterResult.ERROR_USER_ABORT;
        }

        // mkdirs runs only when the directory is missing, so a failure here means it could not be
        // created.
        if (!installDir.exists() && !installDir.mkdirs()) {
            Log.e(logTag, "Could not prepare install path " + installDir.getAbsolutePath());
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }

        updateServers = config.getUpdateServers();

        // Randomize the update server order. If needed.
        if (config.isRandomizeUpdateServerList()) {
            // Shuffles the list object returned by the configuration in place; servers are then
            // tried in that order.
            Collections.shuffle(updateServers);
        }

        if (config.getTargetModules().contains(ModuleVDF.moduleName)) {
            // VDF's beforeUpdate runs before the other modules' hooks, and the loop below skips
            // it; the user agent built later reads the VDF module's engine and VDF versions.
            ret = modules.get(ModuleVDF.moduleName).beforeUpdate(config, config.getAppContext());

            if (ret != UpdaterResult.DONE) {
                return ret;
            }
        }

        for (String engine : targetModules) {
            if (status.isStopped()) {
                return UpdaterResult.ERROR_USER_ABORT;
            }

            if (engine.equals(ModuleVDF.moduleName)) {
                continue;
            }

            // The remaining modules run beforeUpdate in configured order, and the first result
            // other than DONE ends the run.
            ret = modules.get(engine).beforeUpdate(config, config.getAppContext());

            if (ret != UpdaterResult.DONE) {
                return ret;
            }
        }

        // The user agent carries the library version, product code, engine and VDF versions, API
        // level, device make, model and build fingerprint, and the current time in US medium
        // format.
        String userAgent = String.format(Locale.US, "@AUVI@1.0;MAVAPI-MAVUpdate/%s.%d (%s; MAVAPI; ; AVE %s; VDF %s; %s %d (%s %s %s) %s; ; ; ; ; ; ; )",
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                config.getProductCode(),
                ((ModuleVDF) modules.get(ModuleVDF.moduleName)).getEngineVersion(),
                ((ModuleVDF) modules.get(ModuleVDF.moduleName)).getVdfVersion(),
                "Android API ",
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.FINGERPRINT,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date()));

        // The downloader is initialised from the config before the extra header is set on it.
        downloader.initialize(config);
        downloader.setAdditionalHeader("User-Agent", userAgent);

        // Check if we can continue as stop has been requested meanwhile
        if (!status.trySetStatus(UpdaterStatus.STATUS.DOWNLOADING)) {
            return UpdaterResult.ERROR_USER_ABORT;
        }

        dtStart = System.currentTimeMillis();
        expectedSize = 0;

        // Each server attempt starts with fresh backup and download lists and a zero size, so
        // nothing from a failed server is rolled back or counted twice.
        for (MavapiConfig.UpdateServer updateServer : updateServers) {
            HashMap<String, List<File>> backupFilePaths = new HashMap<>();
            HashMap<String, List<FileEntry>> downloadedFiles = new HashMap<>();
            expectedSize = 0;
            // A failed server's result must not carry over into the next server's attempt.
            ret = UpdaterResult.DONE;

            try {
                boolean modulesChanged = false;

                for (String engine : targetModules) {
                    backupFilePaths.put(engine, new ArrayList<File>());
                    downloadedFiles.put(engine, new ArrayList<FileEntry>());

                    // Every target module's index is fetched and parsed on each server attempt,
                    // even for modules whose index is unchanged.
                    String response = this.downloader.downloadIndex(engine, updateServer.getAddress());
                    ModuleIndex index = ModuleIndex.Parse.fromString(response);

                    // Check if downloading the info is necessary
                    if (hasModuleIndexChanged(config, engine, index)) {
                        // Only modules whose index differs from the installed one get their info
                        // downloaded and their files scheduled.
                        String info = this.downloader.downloadInfo(index, engine, updateServer.getAddress());

                        String infoFilePath = config.getInstallPath() + engine + ".info";
                        File infoFile =  new File(infoFilePath);

                        // Download index and info to .tmp files
                        File tmpInfoFile = FileUtils.writeTextToFile(infoFile.getAbsolutePath() + ".tmp", info);
                        FileUtils.writeTextToFile(config.getInstallPath() + engine + ".idx.tmp",
                                response);

                        // Parse the new info file
                        ModuleEntry moduleEntry = UpdateInfoParser.verifyAndParseFile(tmpInfoFile);

                        // Also load the old info if any
                        ModuleEntry oldModuleEntry = UpdateInfoParser.verifyAndParseFile(infoFile);

                        // Perform checks
                        ret = modules.get(engine).beforeDownload(oldModuleEntry, moduleEntry);
                        if (ret != UpdaterResult.DONE) {
                            throw new UpdaterException("Conditions for downloading " + engine + " where not met. Error " + ret);
                        }

                        // Update list of files that need to be downloaded
                        downloadedFiles.get(engine).addAll(moduleEntry.files.values());

                        // Create list of files backup paths for current engine
                        backupFilePaths.get(engine).add(new File(config.getInstallPath() + engine + ".info"));
                        backupFilePaths.get(engine).add(new File(config.getInstallPath() + engine + ".idx"));
                        modulesChanged = true;
                    }
                }

                // No module index changed on this server
                if (ret == UpdaterResult.DONE && !modulesChanged) {
                    return UpdaterResult.UP_TO_DATE;
                }

                // Compute download size and collect the files to back up
                for (String engine : targetModules) {
                    List<File> backupFiles = backupFilePaths.get(engine);
                    for (FileEntry file : downloadedFiles.get(engine)) {
                        expectedSize += file.zipSize;
                        backupFiles.add(new File(modules.get(engine).installPath()
                                + file.name.substring(file.name.lastIndexOf("/") + 1)));
                    }
                }

                // Backup files that will be downloaded
                for (String engine : targetModules) {
                    // Turns the collected paths into their .bak counterparts, which rollback later
                    // passes to removeExtension; a null result marks the backup as failed and
                    // aborts this server attempt.
                    List<File> backupFiles = FileUtils.addExtension(backupFilePaths.get(engine), ".bak");
                    if (backupFiles == null) {
                        ret = UpdaterResult.ERROR_BACKUP;
                        throw new UpdaterException("Failed to create backup");
                    }
                    backupFilePaths.put(engine, backupFiles);
                }

                // Download files
                for (String engine : targetModules) {
                    for (FileEntry file : downloadedFiles.get(engine)) {
                        // Files are downloaded module by module into each module's install path;
                        // any downloader or I/O failure jumps to the matching catch below.
                        downloader.downloadFile(file, modules.get(engine).installPath(), updateServer.getAddress());
                    }
                }

                // Moving to DONE fails if a stop was requested while files were downloading, so a
                // late stop still prevents the tmp index and info files from being installed, and
                // the downloaded files are rolled back.
                if (!status.trySetStatus(UpdaterStatus.STATUS.DONE)) {
                    ret = UpdaterResult.ERROR_USER_ABORT;
                    throw new UpdaterException("Stopped before the update was installed");
                }

                // Move the temporary index and info files in place
                for (String engine : config.getTargetModules()) {
                    File tmpIndex = new File(config.getInstallPath() + engine + ".idx.tmp");
                    if (tmpIndex.exists()) {
                        tmpIndex.renameTo(new File(config.getInstallPath() + engine + ".idx"));
                    }

                    File tmpInfo = new File(config.getInstallPath() + engine + ".info.tmp");
                    if (tmpInfo.exists()) {
                        tmpInfo.renameTo(new File(config.getInstallPath() + engine + ".info"));
                    }
                }

                for (String engine : config.getTargetModules()) {
                    // afterDownload lets each module apply the new files; the first result other
                    // than DONE is thrown and triggers rollback.
                    ret = modules.get(engine).afterDownload();
                    if (ret != UpdaterResult.DONE) {
                        throw new UpdaterException("Failed to apply changes for " + engine + ". Error: " + ret);
                    }
                }
            } catch(FailedValidationException e){
                Log.e(logTag, "Content validation failed. " + e.getMessage());
                ret = UpdaterResult.ERROR_VALIDATION;
            } catch(SSLPeerUnverifiedException e){
                Log.e(logTag, "SSL Pinning error: " + e.getMessage());
                ret = UpdaterResult.ERROR_SSL_PINNING_FAILED;
            } catch(IOException e){
                Log.e(logTag, "I/O error: " + e.getMessage());
                ret = UpdaterResult.ERROR_DOWNLOAD;
            } catch(ParseException e){
                Log.e(logTag, "Unrecognized content - module information could not be parsed");
                ret = UpdaterResult.ERROR_PARSE;
            } catch(UpdaterException e){
                Log.e(logTag, e.getMessage());
            } catch (Downloader.UserAbortException e) {
                Log.e(logTag, "Downloader: " + e.getMessage());
                ret = UpdaterResult.ERROR_USER_ABORT;
            } catch (Downloader.DownloaderException e) {
                Log.e(logTag, "Downloader: " + e.getMessage());
                ret = UpdaterResult.ERROR_DOWNLOAD;
            } catch (ExceptionInInitializerError e) {
                Log.e(logTag, "Cannot access library. " + e.getMessage());
                ret = UpdaterResult.ERROR_INITIALIZATION_REQUIRED;
            } catch (Exception e) {
                Log.e(logTag, "Unknown exception received", e);
                ret = UpdaterResult.ERROR_INTERNAL;
            } finally {
                // A stop seen at any point overrides whatever result the attempt produced, so the
                // caller gets ERROR_USER_ABORT.
                if (status.isStopped() && ret != UpdaterResult.ERROR_USER_ABORT) {
                    Log.w(logTag, "The return code was updated to user abort ");
                    ret = UpdaterResult.ERROR_USER_ABORT;
                }
            }

            // Success discards the backups; any other result deletes the downloaded files and
            // strips .bak from the backups to restore the previous ones.
            if (ret == UpdaterResult.DONE) {
                // Update finished, delete backup files
                for (String engine : targetModules) {
                    FileUtils.deleteFiles(backupFilePaths.get(engine));
                }
            } else {
                Log.w(logTag, "Update failed, reverting back changed files");

                // Update had errors, remove downloaded files
                for (String engine : targetModules) {
                    List<FileEntry> files = downloadedFiles.get(engine);
                    for (FileEntry file : files) {
                        // Rollback deletes each file listed for the module on this server, by the
                        // base name it was backed up and downloaded under.
                        FileUtils.deleteFile(new File(modules.get(engine).installPath(),
                                file.name.substring(file.name.lastIndexOf("/") + 1)));
                    }
                }

                for (String engine : targetModules) {
                    FileUtils.removeExtension(backupFilePaths.get(engine), ".bak");
                }
            }

            // Cleanup temp and backup files
            this.cleanup(config);

            // Only a download error moves on to the next server; success, abort, validation, parse
            // and other errors end the loop with that result.
            if (ret != UpdaterResult.ERROR_DOWNLOAD) {
                break;
            }
        }

        // Every configured module known to the registry gets the final result, whether the run
        // succeeded or not.
        for (String engine : config.getTargetModules()) {
            if (modules.containsKey(engine)) {
                modules.get(engine).afterUpdate(ret);
            }
        }

        // For example, 2500 ms elapsed logs 2.50s, and an expectedSize of 3145728 bytes logs
        // 3.00MB; the downloaded total comes from the downloader's own counter.
        timeTook = (float)(System.currentTimeMillis() - dtStart) / 1000;
        expectedDownloadSize = (float)expectedSize / (1024*1024);
        Log.d(logTag, String.format("Update finished %s. Time took %.2fs. Expected to download %.2fMB. Downloaded %.2fMB. ",
                ret == UpdaterResult.DONE ? "successfully" : "with error", timeTook, expectedDownloadSize, (float)downloader.getTotalDownloadSize()/(1024*1024)));
        return ret;
    }

    /**
     * This method checks if a module has changed as compared to the downloaded module index.
     * If no index is found, this method returns true - a first download.
     * If both indexes are present, they are compared.
     */
    protected boolean hasModuleIndexChanged(MavapiConfig config, String moduleName, ModuleIndex newIndex) {
        // Reads the installed index at installPath/moduleName.idx and compares it with the new
        // one; a missing file, or any exception while reading or parsing it, falls through to
        // true, so the module is downloaded in full.
        try {
            File indexFile = new File(String.format("%s/%s.idx", config.getInstallPath(), moduleName));
            if (indexFile.exists()) {
                try (BufferedSource source = Okio.buffer(Okio.source(indexFile))) {
                    ModuleIndex currentIndex = ModuleIndex.Parse.fromString(source.readUtf8());
                    return !currentIndex.equals(newIndex);
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed to check module index", e);
        }

        return true;
    }

    /**
     * Scans the install path and each target module's install path, one level deep, deleting every
     * .bak and .tmp file; list() returns null for a missing or unreadable directory, which is
     * skipped.
     */
    private void cleanup(MavapiConfig config) {
        String[] files;
        List<String> pathsForCleanup = new ArrayList<>();

        pathsForCleanup.add(config.getInstallPath());

        for (String engine : config.getTargetModules()) {
            pathsForCleanup.add(modules.get(engine).installPath());
        }

        for (String dirPath : pathsForCleanup) {
            files = new File(dirPath).list();

            if (files == null) {
                continue;
            }

            for (String filePath : files) {
                if (filePath.endsWith(".bak") || filePath.endsWith(".tmp")) {
                    FileUtils.deleteFile(new File(dirPath, filePath));
                }
            }
        }
    }

    /**
     * Ends the current server attempt with a message; the result to report is kept in download()'s
     * ret rather than read from this exception.
     */
    class UpdaterException extends Exception {
        public UpdaterResult code;

        UpdaterException(String message) {
            super(message);
            this.code = UpdaterResult.DONE;
        }
    }
}
