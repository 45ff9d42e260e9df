/*
 * Tests the APC side of the SDK against a local APC server and two signing identities. Class setup
 * starts the server on a verdicts file and parses a certificate and an EC key for each signer from
 * a PEM resource. Each test then builds and signs APKs, registers them with Robolectric's package
 * manager, initializes MavapiAPC and checks both the verdicts and the hash lists the server
 * received. The server's query log and the verdicts file are shared by all tests and only grow. So
 * each test notes apc.queries().size() before acting and inspects only entries from that index on.
 */
package com.brarilia.mavapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.brarilia.mavapi.MavapiAPC.MavapiAPCException;
import com.brarilia.mavapi.MavapiAPC.Result;
import com.brarilia.mavapi.apc.api.ApcClient;
import com.brarilia.mavapi.apc.db.AntivirusPackageInfo;
import com.brarilia.mavapi.apc.filter.ApkTools;
import com.brarilia.mavapi.utils.Hashes;

import jdk.security.jarsigner.JarSigner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.apc.ApcServer;
import stubs.update.UpdateServer;

/**
 * APC queries, the trusted certificate list and the package observer, against the APC and update
 * server stand-ins. APKs are built and signed here; signer 0 is the certificate the update
 * stand-in's avkccert.db trusts, signer 1 is not trusted.
 */
@RunWith(RobolectricTestRunner.class)
public class MavapiAPCTest {
    /**
     * The key the server is started with and the one init passes in most tests; a different key is
     * accepted by initialize but refused once a query reaches the server.
     */
    private static final String KEY = "apc-test-key";
    /**
     * Indexed by signer number, filled by startApc; install(), apk() and trust() all pick the same
     * index so package certificate, APK signature and trusted list agree.
     */
    private static final PrivateKey[] keys = new PrivateKey[2];
    private static final X509Certificate[] certs = new X509Certificate[2];
    /**
     * Static because RecordingScheduler is a static nested class; filled by its enqueue and
     * emptied by runObserverJobs after replaying the items.
     */
    private static final List<JobWorkItem> enqueued = new ArrayList<>();
    private static File dir;
    /**
     * One line per answer: a SHA-256 followed by the fields the server replies with; tests append
     * to it after the server is already running.
     */
    private static File verdicts;
    private static ApcServer apc;
    private Application ctx;

    @BeforeClass
    public static void startApc() throws Exception {
        dir = Files.createTempDirectory("apc").toFile();
        verdicts = new File(dir, "verdicts.txt");
        // Starts empty, so the server answers only hashes that a test has appended.
        Files.write(verdicts.toPath(), new byte[0]);
        // The server's URL goes into a system property for the SDK to reach it; stopApc clears it
        // again.
        apc = ApcServer.start(KEY, verdicts, 0);
        System.setProperty("mavapi.apc.url", apc.url());
        String pem = new String(MavapiAPCTest.class.getResourceAsStream("apc-signers.pem").readAllBytes(), StandardCharsets.US_ASCII);
        // Group 1 is the block label, group 2 the Base64 body up to the next '-', which is safe
        // since Base64 never contains that character.
        Matcher block = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END").matcher(pem);
        for (int i = 0; block.find(); i++) {
            // The MIME decoder skips the line breaks inside a PEM body.
            byte[] der = Base64.getMimeDecoder().decode(block.group(2));
            if (block.group(1).equals("CERTIFICATE")) {
                // Two blocks per signer: blocks 0 and 1 fill index 0, blocks 2 and 3 fill index 1,
                // whatever order certificate and key come in.
                certs[i / 2] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            } else {
                keys[i / 2] = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
            }
        }
    }

    @AfterClass
    public static void stopApc() {
        apc.stop();
        System.clearProperty("mavapi.apc.url");
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Stored APC state from an earlier test would otherwise change which hashes get sent.
        ctx.getSharedPreferences(MavapiAPC.APC_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        // the tests load the trusted list themselves
        MavapiAPC.disableAutoUpdateVKCcert = true;
    }

    @After
    public void tearDown() {
        // Restores the flag so other test classes see the SDK's default behaviour.
        MavapiAPC.disableAutoUpdateVKCcert = false;
    }

    @Test
    public void installedAppsGetVerdictsAndLaterOnlyTheAddedOnesAreAsked() throws Exception {
        // Only a is signed by the trusted signer 0; b and c carry signer 1's signature.
        File a = apk("a", 0), b = apk("b", 1), c = apk("c", 1);
        install("test.a", a, 0);
        install("test.b", b, 1);
        install("test.c", c, 0); // stored certificate trusted, APK signed by another
        // Only b gets an answer line; c's hash stays unknown to the server.
        verdict(b, "2 3600 Android.Fake.B");
        assertTrue(init(KEY));
        // Loaded after init, which has the auto-update disabled, so signer 0 is the only trusted
        // certificate.
        trust(0);

        int asked = apc.queries().size();
        Map<String, Result> results = bg(() -> MavapiAPC.queryInstalledAPKsSync(null));
        assertEquals(Result.CLEAN, results.get("test.a").getStatus());
        assertEquals(Result.INFECTED, results.get("test.b").getStatus());
        assertEquals("Android.Fake.B", results.get("test.b").getDetection());
        assertNotEquals(Result.CLEAN, results.get("test.c").getStatus());
        // a is skipped because both its stored certificate and its APK signature are trusted; c is
        // sent because its APK signature is not, even though its stored certificate is.
        assertEquals(Set.of(sha(b), sha(c)), new HashSet<>(apc.queries().get(asked)));

        // d installed, a removed; the observer's work reaches the database
        File d = apk("d", 1);
        install("test.d", d, 1);
        // Removed from the package manager first, so the observer's removal work finds the package
        // gone.
        shadowOf(ctx.getPackageManager()).removePackage("test.a");
        // Must be in place before onAppModified so the observer's enqueue goes through
        // RecordingScheduler and gets recorded.
        shadowOf(ctx).setSystemService(Context.JOB_SCHEDULER_SERVICE, new RecordingScheduler(ctx));
        APCPackageObserver.onAppModified(ctx, "test.d", Intent.ACTION_PACKAGE_ADDED);
        APCPackageObserver.onAppModified(ctx, "test.a", Intent.ACTION_PACKAGE_REMOVED);
        runObserverJobs();

        results = bg(() -> MavapiAPC.queryInstalledAPKsSync(null));
        // The second query reports only test.d: neither the removed test.a nor the packages
        // answered in the first query.
        assertEquals(Set.of("test.d"), results.keySet());
        // Exactly one new request, holding only d's hash; b and c are not asked again.
        assertEquals(List.of(sha(d)), apc.queries().get(asked + 1));
    }

    @Test
    public void storedApksGetVerdictsAndOthersAreSkipped() throws Exception {
        File s = apk("s", 1);
        verdict(s, "2 600 Android.Fake.S");
        // apk("s") writes s.zip before signing into s.apk, so this file exists, unsigned, under
        // the wrong extension.
        File wrongExtension = new File(dir, "s.zip"); // the unsigned zip apk() left
        File notApk = new File(dir, "no-manifest.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(notApk))) {
            // A zip with a single empty classes.dex and no AndroidManifest.xml.
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        assertTrue(init(KEY));

        int asked = apc.queries().size();
        Map<String, Result> results = bg(() -> MavapiAPC.queryStoredAPKs(List.of(s.getPath(),
                wrongExtension.getPath(), new File(dir, "missing.apk").getPath(), notApk.getPath())));
        // The .zip, the missing path and the manifest-less file all drop out of the result map
        // instead of failing the call.
        assertEquals(Set.of(s.getPath()), results.keySet());
        assertEquals(Result.INFECTED, results.get(s.getPath()).getStatus());
        assertEquals("Android.Fake.S", results.get(s.getPath()).getDetection());
        assertEquals(List.of(List.of(sha(s))), apc.queries().subList(asked, apc.queries().size()));
    }

    @Test
    public void updateAVKCCertLoadsTheTrustedListFromTheUpdateServer() throws Exception {
        // Reads files from a path relative to the working directory, so the test must run from the
        // module root.
        UpdateServer server = UpdateServer.start(new File("stubs/update-server/files"), 0);
        try {
            install("test.u", apk("u", 0), 0);
            assertTrue(init(KEY));
            // Trusting only signer 1 means u, signed by signer 0, would be queried unless the
            // update replaces the list.
            trust(1);
            assertTrue(bg(() -> MavapiAPC.updateAVKCCert(ctx, new MavapiConfig.UpdateServer(server.url()))));
            int asked = apc.queries().size();
            assertEquals(Result.CLEAN, bg(() -> MavapiAPC.queryInstalledAPKsSync(List.of("test.u"))).get("test.u").getStatus());
            // No new request: the list fetched from the update server trusts signer 0, so u is
            // judged clean without asking.
            assertEquals(asked, apc.queries().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void keysTtlAndServiceErrors() throws Exception {
        // as in a new process, before any initialize: queries are refused as documented
        ReflectionHelpers.setStaticField(MavapiAPC.class, "apiKey", "YOUR-API-KEY-HERE");
        ReflectionHelpers.setStaticField(MavapiAPC.class, "appContext", null);
        // initialize refuses both the placeholder key and an empty key.
        assertFalse(init("YOUR-API-KEY-HERE"));
        assertFalse(init(""));
        assertThrows(MavapiAPCException.class, () -> MavapiAPC.queryInstalledAPKsSync(null));

        // an answered entry is not sent again while its ttl runs; an unanswered one is
        String known = Hashes.sha256("known"), unknown = Hashes.sha256("unknown");
        // Only known gets an answer line; unknown is never answered.
        Files.write(verdicts.toPath(), (known + " 1 60\n").getBytes(), StandardOpenOption.APPEND);
        List<AntivirusPackageInfo> rows = List.of(row(known), row(unknown));
        int asked = apc.queries().size();
        bg(() -> ApcClient.getInstance().query(KEY, "test", rows));
        // The second call comes right after the first, well inside known's 60 from the answer
        // line.
        bg(() -> ApcClient.getInstance().query(KEY, "test", rows));
        // First request holds both hashes, second only unknown, because known's answer is still
        // cached.
        assertEquals(List.of(Set.of(known, unknown), Set.of(unknown)),
                List.of(new HashSet<>(apc.queries().get(asked)), new HashSet<>(apc.queries().get(asked + 1))));

        // the service refuses a hash key that is not a SHA-256: the HTTP code is kept
        MavapiAPCException error = assertThrows(MavapiAPCException.class,
                () -> bg(() -> ApcClient.getInstance().query(KEY, "test", List.of(row("not-a-hash")))));
        assertEquals(400, error.getCode());

        File w = apk("w", 1);
        // initialize accepts this key; the server refuses it only at query time, which surfaces as
        // MavapiAPCException.
        assertTrue(init("wrong-key"));
        assertThrows(MavapiAPCException.class, () -> bg(() -> MavapiAPC.queryStoredAPKs(List.of(w.getPath()))));
    }

    @Test
    public void checkZipalignRefusesAMisalignedStoredEntry() throws Exception {
        // local header 30 bytes + name, data 4 bytes: "ab" data at 32, "cd" at 68, "c" at 67
        assertTrue(ApkTools.checkZipalign(storedZip("ab", "cd").getPath()));
        // The first entry is the same in both zips, so only the length of the second name decides
        // the result.
        assertFalse(ApkTools.checkZipalign(storedZip("ab", "c").getPath()));
    }

    /** The system's JobScheduler, also keeping the work JobIntentService enqueues (Robolectric drops it). */
    private static class RecordingScheduler extends JobSchedulerImpl {
        RecordingScheduler(Context context) {
            // Passes the context through; the remaining constructor argument is left null.
            super(context, null);
        }

        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before the real scheduler is called; its return value is passed through
            // unchanged.
            enqueued.add(work);
            return super.enqueue(job, work);
        }
    }

    /** As the system runs a JobIntentService: creates it and hands each enqueued intent to its worker thread. */
    private void runObserverJobs() throws Exception {
        // create() runs the service's onCreate, as the system would before handing it work.
        APCPackageObserver observer = Robolectric.buildService(APCPackageObserver.class).create().get();
        for (JobWorkItem work : enqueued) {
            // Each item runs on its own thread, one after another because bg waits for each to
            // finish.
            bg(() -> { observer.onHandleWork(work.getIntent()); return null; });
        }
        // Cleared so a later test does not replay this test's work.
        enqueued.clear();
    }

    private boolean init(String key) throws InterruptedException {
        BlockingQueue<Boolean> finished = new LinkedBlockingQueue<>();
        MavapiAPC.initialize(ctx, key, new MavapiAPC.InitializationCallback() {
            @Override public void onFinished(boolean status) { finished.add(status); }
            // Excludes every package not starting with "test.", keeping Robolectric's own packages
            // out of the APC state.
            @Override public boolean onExcludePackage(PackageInfo info) { return !info.packageName.startsWith("test."); }
        });
        // If onFinished is not called within 30 seconds, poll returns null and unboxing it throws,
        // failing the test.
        return finished.poll(30, TimeUnit.SECONDS);
    }

    private void trust(int signer) throws Exception {
        File list = new File(dir, "trusted.db");
        // Overwrites any earlier list, so after this call exactly one certificate, the SHA-256 of
        // the signer's DER encoding, is trusted.
        Files.write(list.toPath(), (Hashes.sha256(certs[signer].getEncoded()) + "\n").getBytes());
        // reloadAVKCCert must accept the file, or the test fails here.
        assertTrue(MavapiAPC.reloadAVKCCert(list.getPath()));
    }

    private void install(String pkg, File apk, int signer) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Both paths point at the built APK so the SDK can hash and inspect the file on disk.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        Signature signature = new Signature(certs[signer].getEncoded());
        info.signatures = new Signature[] {signature};
        info.signingInfo = new SigningInfo();
        // The certificate is set in both signatures and signingInfo, so it is found through either
        // API.
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** A zip holding AndroidManifest.xml, signed by the signer's key (all entries deflated). */
    private static File apk(String name, int signer) throws Exception {
        // The unsigned .zip stays on disk beside the signed .apk.
        File zip = new File(dir, name + ".zip"), apk = new File(dir, name + ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(("<manifest package=\"test." + name + "\"/>").getBytes());
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(name.getBytes());
        }
        try (ZipFile in = new ZipFile(zip); FileOutputStream out = new FileOutputStream(apk)) {
            // Signs with a one-certificate chain, so the APK's signer is exactly certs[signer].
            new JarSigner.Builder(keys[signer], CertificateFactory.getInstance("X.509").generateCertPath(List.of(certs[signer])))
                    .build().sign(in, out);
        }
        return apk;
    }

    private static File storedZip(String... names) throws Exception {
        File file = File.createTempFile("stored", ".zip", dir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update("data".getBytes());
                // A STORED entry needs size and CRC set before putNextEntry, or ZipOutputStream
                // throws a ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(4);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write("data".getBytes());
            }
        }
        return file;
    }

    private static void verdict(File apk, String verdict) throws Exception {
        // Same line format the server is started with: hash of the APK file, then the verdict
        // fields.
        Files.write(verdicts.toPath(), (sha(apk) + " " + verdict + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    private static AntivirusPackageInfo row(String sha256) {
        // Only the package name and SHA-256 are filled in; the name is built from the hash so each
        // row is distinct.
        return new AntivirusPackageInfo("pkg." + sha256, null, null, null, null, null, null, null, null, null, null, sha256, null, null, null, null, null, null);
    }

    private static String sha(File file) {
        return Hashes.sha256File(file);
    }

    /** Runs off the main thread, as the SDK's callers must (Room refuses the main thread). */
    private static <T> T bg(Callable<T> call) throws Exception {
        // A new thread per call, so the callable never runs on the test thread.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause so assertThrows sees the MavapiAPCException the SDK threw rather
            // than ExecutionException; a call over 60 seconds throws TimeoutException instead.
            throw (Exception) e.getCause();
        }
    }
}
