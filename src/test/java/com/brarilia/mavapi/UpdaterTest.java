/*
 * Checks Updater.download end to end against a local UpdateServer. Each test copies the payload
 * folder into a temporary folder and serves it, then initializes Mavapi in a new folder that holds
 * only the bundled signatures. It then checks the returned UpdaterResult and the files left in the
 * signature folder. Every started server is kept in a list so the @After method can stop it, and
 * that method also restores the ShadowLog stream that onLog replaces. Aborts are triggered from
 * log lines through onLog, and installed signatures are checked by scanning a sample built from
 * the payload.
 */
package com.brarilia.mavapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrivia.app.DeviceInformationTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import stubs.update.UpdateServer;

/** Updater.download against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * No server answers at this URL, so listing it first makes the updater meet a failed
     * connection before it reaches a live server.
     */
    private static final String DEAD = "http://127.0.0.1:9/";
    /**
     * The signature folder's content right after initialization. Tests that expect a failed or
     * aborted update to change nothing compare against it.
     */
    private static final List<String> BUNDLED = Arrays.asList("local000.vdf");

    /**
     * JUnit creates this root before each test and deletes it with everything under it afterwards,
     * so payload copies, install folders and key folders never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each server that serve starts is recorded here, so stopServers stops it even when a test
     * fails midway.
     */
    private final List<UpdateServer> servers = new ArrayList<>();
    /**
     * Captured when the test instance is built, because onLog swaps the global ShadowLog.stream
     * and it must be put back.
     */
    private final PrintStream logStream = ShadowLog.stream;

    @After
    public void stopServers() {
        // Restored first, so a hook set by onLog cannot fire in later tests.
        ShadowLog.stream = logStream;
        servers.forEach(UpdateServer::stop);
    }

    /** A copy of the committed payload folder. */
    private File payload() throws Exception {
        // Files.walk visits each directory before its children, so Files.copy creates a directory
        // before the files inside it are copied. The root maps to dir itself, which already
        // exists, and REPLACE_EXISTING lets that first copy go through.
        File dir = tmp.newFolder();
        // A relative path, resolved against the working directory of the test run.
        Path src = Paths.get("stubs/update-server/files");
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, dir.toPath().resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /**
     * Returns the URL the server reports, so the test does not need to know which port it got.
     */
    private String serve(File payload) throws Exception {
        UpdateServer server = UpdateServer.start(payload, 0);
        servers.add(server);
        return server.url();
    }

    /** Mavapi initialized in a fresh folder holding the bundled signatures, updating from urls. */
    private MavapiConfig initialize(String... urls) throws Exception {
        // The install path and the signature path share this one new folder, so files(config)
        // shows exactly what the engine extracted or downloaded.
        String dir = tmp.newFolder().getPath();
        // Servers keep the order given because randomizing is turned off below. Tests rely on the
        // dead URL being tried first.
        MavapiConfig.UpdateServer[] list = new MavapiConfig.UpdateServer[urls.length];
        for (int i = 0; i < urls.length; i++) {
            list[i] = new MavapiConfig.UpdateServer(urls[i]);
        }
        // Keys get a folder of their own, so the key file never appears in the signature folder's
        // listing.
        String keys = tmp.newFolder().getPath();
        DeviceInformationTest.writeKey(keys);
        MavapiConfig config = new MavapiConfig.Builder(context).setInstallPath(dir).setVdfPath(dir)
                .setKeyPath(keys).setUpdateServers(list).setRandomizeUpdateServerList(false).build();
        // forget an earlier extraction so the bundled signatures land in this folder
        context.getSharedPreferences("mavapi_pref", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(Mavapi.initialize(context, config));
        return config;
    }

    private static List<String> files(MavapiConfig config) {
        // Lists names in the folder only and sorts them, so comparisons with fixed lists do not
        // depend on file system order. list() returns null if the path is not a readable folder,
        // and the sort then throws.
        String[] names = new File(config.getVDFPath()).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Rewrites the whole file with every occurrence of from replaced. If from does not occur, the
     * file is written back unchanged.
     */
    private static void edit(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Calls action when a log line holding every given text is written. */
    public static void onLog(Runnable action, String... texts) {
        // Replaces the global stream, so only one hook is active at a time and each call drops the
        // previous one. Matching lines passed to println(String) run the action on the logging
        // thread, once per matching line. Other output goes to a buffer nobody reads.
        ShadowLog.stream = new PrintStream(new java.io.ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Every text must appear in the same line. With no texts, allMatch is true for
                // every line.
                if (Arrays.stream(texts).allMatch(line::contains)) {
                    action.run();
                }
            }
        };
    }

    @Test
    public void downloadInstallsNewerSignaturesThenIsUpToDate() throws Exception {
        File payload = payload();
        // a dead server first: a download error moves on to the next server
        MavapiConfig config = initialize(DEAD, serve(payload));
        Updater updater = new Updater();
        assertEquals(UpdaterResult.DONE, updater.download());
        // The bundled local000.vdf is absent from the expected list. After the update the folder
        // holds only the index, its info file and the downloaded xbv00001.vdf.
        assertEquals(Arrays.asList("axvdf-common-int.idx", "axvdf-common-int.info", "xbv00001.vdf"), files(config));

        // a file holding the bytes of the signature the update added
        String added = null;
        // Keeps the second field of the last line that starts with the signature name. If no line
        // matches, added stays null and the length call below throws.
        for (String line : Files.readAllLines(new File(payload, "axvdf-common-int/xbv00001.vdf").toPath())) {
            added = line.startsWith("Garrivia-Test-Update ") ? line.split(" ")[1] : added;
        }
        // Three zero bytes sit before and after the decoded signature. For a 10-digit hex field,
        // 10/2+6 gives 11 bytes, and the 5 signature bytes land at indexes 3 to 7, so the
        // signature lies inside the file rather than at its start or end.
        byte[] bytes = new byte[added.length() / 2 + 6];
        for (int i = 0; i < added.length() / 2; i++) {
            // Each pair of hex digits becomes one byte. parseInt gives 0 to 255 and the cast keeps
            // the low eight bits, so values above 127 become negative bytes.
            bytes[i + 3] = (byte) Integer.parseInt(added.substring(2 * i, 2 * i + 2), 16);
        }
        File sample = new File(tmp.getRoot(), "sample.bin");
        Files.write(sample.toPath(), bytes);

        // Detections and errors share one list, so a scan error adds an extra entry and fails the
        // final comparison.
        List<String> found = new ArrayList<>();
        MavapiScanner scanner = new MavapiScanner();
        try {
            // The version of the downloaded file, which shows the engine loaded the new signatures
            // rather than the bundled ones.
            assertEquals("8.19.1.0", scanner.getVdfVersion());
            scanner.setScannerListener(new MavapiScanner.ScannerListener() {
                @Override
                public void onScanComplete(MavapiCallbackData data) {
                    data.getMalwareInfos().forEach(info -> found.add(info.getName()));
                }

                @Override
                public void onScanError(MavapiCallbackData data) {
                    found.add("error " + data.getErrorCode());
                }
            });
            // The assertion after the try block relies on the listener having been called before
            // scan returns.
            scanner.scan(sample.getPath());
        } finally {
            // Runs even when an assertion fails. A live scanner makes download refuse to run, as
            // the configuration test shows.
            scanner.destroy();
        }
        assertEquals(Arrays.asList("Garrivia-Test-Update"), found);

        // Same payload, same updater: a second download finds nothing newer.
        assertEquals(UpdaterResult.UP_TO_DATE, updater.download());
    }

    @Test
    public void contentNotMatchingItsMd5FailsValidationAndKeepsThePreviousSignatures() throws Exception {
        File payload = payload();
        // a good file that is fetched before the bad one, so the rollback must remove it
        Files.write(new File(payload, "axvdf-common-int/xbv00002.vdf").toPath(),
                "VDF 8.19.1.0 2026-11-15\nExtra-Test-Signature 0102030405\n".getBytes(StandardCharsets.UTF_8));
        MavapiConfig config = initialize(serve(payload));
        // an older copy of the file the update replaces: it is backed up, then must come back
        File old = new File(config.getVDFPath(), "xbv00001.vdf");
        Files.write(old.toPath(), "VDF 8.19.0.5 2026-11-05\nOld-Test-Signature 0a0b0c0d\n".getBytes(StandardCharsets.UTF_8));
        byte[] oldContent = Files.readAllBytes(old.toPath());
        // The bundled file plus the planted older copy. Both failed downloads must leave exactly
        // these.
        List<String> before = Arrays.asList("local000.vdf", "xbv00001.vdf");
        File index = new File(payload, "axvdf-common-int.idx");
        // Kept so the second case can put the index back after the first case corrupts it.
        byte[] goodIndex = Files.readAllBytes(index.toPath());

        // the index's own md5 line
        edit(index, "\n<", "\n<0");
        assertEquals(UpdaterResult.ERROR_VALIDATION, new Updater().download());
        assertEquals(before, files(config));

        // a file changed after publishing: same size, other md5
        Files.write(index.toPath(), goodIndex);
        edit(new File(payload, "axvdf-common-int/xbv00001.vdf"), "VDF 8.19.1.0", "VDF 8.19.1.1");
        assertEquals(UpdaterResult.ERROR_VALIDATION, new Updater().download());
        assertEquals(before, files(config));
        // The planted older copy is back byte for byte, so the backup taken before replacing it
        // was restored.
        assertTrue(Arrays.equals(oldContent, Files.readAllBytes(old.toPath())));
    }

    @Test
    public void badConfigurationUnreachableServersAndIncompatibleSignatures() throws Exception {
        Updater updater = new Updater();
        MavapiConfig.Builder builder = new MavapiConfig.Builder(context);
        // A module name that does not exist and an empty module list are both refused as bad
        // configuration. The builder is reused, so the second build carries the empty list in
        // place of the first.
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download(builder.setTargetModules("no-such-module").build()));
        assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION, updater.download(builder.setTargetModules().build()));

        // refused connection, then a server without the module (HTTP 404)
        MavapiConfig config = initialize(DEAD, serve(tmp.newFolder()));
        // When every listed server fails, the result is ERROR_DOWNLOAD.
        assertEquals(UpdaterResult.ERROR_DOWNLOAD, updater.download());

        File payload = payload();
        File vdf = new File(payload, "axvdf-common-int/xbv00001.vdf");
        // Raises the file's required minimum engine version. The test expects the engine to fall
        // short of it, so the update is refused and nothing is installed.
        edit(vdf, "# ReqMinEngine 8.3.60.0", "# ReqMinEngine 9.0.0.0");
        // A second initialize gives a new folder and config, so the earlier failed attempt cannot
        // affect this one.
        config = initialize(serve(payload));
        assertEquals(UpdaterResult.ERROR_INCOMPATIBLE_VDF, updater.download());
        assertEquals(BUNDLED, files(config));

        // Just creating a scanner makes the updater treat a scan as running. Destroying it in
        // finally lets later tests update.
        MavapiScanner scanner = new MavapiScanner();
        try {
            assertEquals(UpdaterResult.ERROR_UPDATE_DURING_SCAN, updater.download());
        } finally {
            scanner.destroy();
        }
    }

    @Test
    public void stopBeforeOrDuringTheDownloadAborts() throws Exception {
        MavapiConfig config = initialize(serve(payload()));
        Updater updater = new Updater();
        List<UpdaterStatus.AbortResponse> responses = new ArrayList<>();

        // while the update checks the local signatures, before any download
        onLog(() -> responses.add(updater.attemptStopDownload()), "Mavapi engine version");
        assertEquals(UpdaterResult.ERROR_USER_ABORT, updater.download());

        // as the signature file is being fetched
        onLog(() -> responses.add(updater.attemptStopDownload()), "Downloading", "xbv00001.vdf");
        assertEquals(UpdaterResult.ERROR_USER_ABORT, updater.download());

        // Exactly two entries: each hook fired once, and the first hook did not fire again during
        // the second download.
        assertEquals(Arrays.asList(UpdaterStatus.AbortResponse.ABORT_IN_PROGRESS,
                UpdaterStatus.AbortResponse.ABORT_SUCCESSFULLY), responses);
        // Neither aborted attempt left a downloaded file behind or removed the bundled one.
        assertEquals(BUNDLED, files(config));
    }
}
