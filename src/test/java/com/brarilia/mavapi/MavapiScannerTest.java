/*
 * Tests Mavapi initialization and MavapiScanner with a licence key written into the config's key
 * path before each initialize. One test checks that the bundled signature file is extracted only
 * once per SDK version. Another scans an infected, a clean and a missing file, calling stop() from
 * inside a callback, and checks callbacks, codes and versions. The last checks that failed
 * constructions leave the static scanner count at zero and that destroy is counted once.
 */
package com.brarilia.mavapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garrivia.app.DeviceInformationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MavapiScannerTest {
    /** The EICAR test file, put together at run time so no file holds it. */
    public static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-" + "TEST-FILE!$H+H*").getBytes();

    /**
     * The Robolectric application, shared by every initialize and config in the test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private MavapiConfig initialize() throws Exception {
        MavapiConfig config = new MavapiConfig.Builder(context).build();
        // The key goes into the config's key path before initialize, so the engine finds a
        // licence.
        DeviceInformationTest.writeKey(config.getKeyPath());
        assertTrue(Mavapi.initialize(context, config));
        return config;
    }

    private static File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void initializeExtractsTheBundledSignaturesOncePerVersion() throws Exception {
        MavapiConfig config = initialize();
        // Extracted into the install path by initialize.
        File vdf = new File(config.getInstallPath(), "local000.vdf");
        // The header carries the same version getVdfVersion reports later.
        assertTrue(new String(Files.readAllBytes(vdf.toPath())).startsWith("VDF 8.19.0.0 "));

        // an update removes local000.vdf; a later start of the same SDK version must not bring it back
        assertTrue(vdf.delete());
        initialize();
        // The second initialize does not write the file again, as extraction is recorded for the
        // current SDK version.
        assertTrue(!vdf.exists());
    }

    @Test
    public void scannerReportsInfectedCleanAndUnreadableFiles() throws Exception {
        MavapiConfig config = initialize();
        File dir = new File(config.getTempPath());
        // the pattern in the middle of a file bigger than the scanner's read chunk
        byte[] big = new byte[200_000];
        // The 68 pattern bytes cover offsets 65,500 to 65,567, straddling the 65,536 boundary.
        System.arraycopy(EICAR, 0, big, 65_500, EICAR.length);
        String infected = write(dir, "infected.bin", big).getPath();
        String clean = write(dir, "clean.txt", "just text".getBytes()).getPath();
        String missing = new File(dir, "missing.bin").getPath();

        List<MavapiCallbackData> complete = new ArrayList<>();
        List<MavapiCallbackData> errors = new ArrayList<>();
        List<Integer> stops = new ArrayList<>();
        MavapiScanner scanner = new MavapiScanner();
        try {
            scanner.setScannerListener(new MavapiScanner.ScannerListener() {
                @Override
                public void onScanComplete(MavapiCallbackData data) {
                    complete.add(data);
                    // another thread's stop() answers while the scan is still running
                    FutureTask<Integer> stop = new FutureTask<>(scanner::stop);
                    new Thread(stop).start();
                    try {
                        stops.add(stop.get(5, TimeUnit.SECONDS));
                    } catch (Exception e) {
                        stops.add(null);
                    }
                }

                @Override
                public void onScanError(MavapiCallbackData data) {
                    errors.add(data);
                }
            });
            assertEquals(MavapiReturnCode.OK, scanner.scan(infected));
            assertEquals(MavapiReturnCode.OK, scanner.scan(clean));
            // A missing file gives FILE_OPEN here and goes to onScanError, not onScanComplete.
            assertEquals(MavapiReturnCode.FILE_OPEN, scanner.scan(missing));
            assertEquals("8.3.60.22", scanner.getEngineVersion());
            assertEquals("8.19.0.0", scanner.getVdfVersion());
            assertEquals("2026-11-01", scanner.getVdfSignatureDate());
        } finally {
            // In finally so this scanner never stays counted in MavapiScanner's static count,
            // which another test checks.
            scanner.destroy();
        }

        assertEquals(2, complete.size());
        // Two stops, one per completed scan; the missing file made no onScanComplete call.
        assertEquals(List.of(MavapiReturnCode.OK, MavapiReturnCode.OK), stops);
        assertEquals(infected, complete.get(0).getFilePath());
        assertEquals(1, complete.get(0).getMalwareInfos().size());
        assertEquals("Eicar-Test-Signature", complete.get(0).getMalwareInfos().get(0).getName());
        // A clean file yields null, not an empty list.
        assertNull(complete.get(1).getMalwareInfos());
        assertEquals(1, errors.size());
        assertEquals(missing, errors.get(0).getFilePath());
        assertEquals(MavapiReturnCode.FILE_OPEN, errors.get(0).getErrorCode());
    }

    @Test
    public void scannerCountFollowsFailedAndDestroyedScanners() throws Exception {
        File empty = new File(context.getCacheDir(), "no-vdf");
        assertTrue(empty.mkdirs());
        // no licence key file in the key path: the engine refuses, and so does an update
        assertTrue(Mavapi.initialize(context, new MavapiConfig.Builder(context).setKeyPath(empty.getPath()).build()));
        try {
            new MavapiScanner();
            fail("a scanner without a licence");
        } catch (MavapiException e) {
            assertEquals(MavapiReturnCode.KEY_NO_KEYFILE, e.code);
        }
        assertEquals(UpdaterResult.ERROR_INVALID_LICENSE, new Updater().download());

        // A valid key again, so the next failure comes from the VDF path alone.
        initialize();
        try {
            // The config passed here overrides the VDF path for this scanner only.
            new MavapiScanner(new MavapiConfig.Builder(context).setVdfPath(empty.getPath()).build());
            fail("a scanner without signatures");
        } catch (MavapiException e) {
            assertEquals(MavapiReturnCode.VDF_NOT_FOUND, e.code);
        }
        // Neither failed construction is counted.
        assertEquals(0, MavapiScanner.getScannerCount());

        MavapiScanner scanner = new MavapiScanner();
        assertEquals(1, MavapiScanner.getScannerCount());
        scanner.destroy();
        // A second destroy does not lower the count again.
        scanner.destroy();
        assertEquals(0, MavapiScanner.getScannerCount());
        // A destroyed scanner returns NOT_INITIALIZED for scan and stop rather than throwing.
        assertEquals(MavapiReturnCode.NOT_INITIALIZED, scanner.scan(context.getPackageCodePath()));
        assertEquals(MavapiReturnCode.NOT_INITIALIZED, scanner.stop());
    }
}
