/*
 * Fetches a module's index, its info file and its files over HTTP with OkHttp, through a client
 * that initialize builds from the config's timeouts, optional HTTP proxy and per-host certificate
 * pins, so initialize must run before any download. Every transfer goes through the private fetch,
 * which publishes the running call so attemptStop can cancel it, adds each chunk to a running byte
 * total and turns any failure after a stop into UserAbortException. The info file is checked
 * against the md5 in the index. Each file is checked against its entry's size and md5 before it
 * replaces anything in the install path.
 */
package com.brarilia.mavapi.update;

import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.update.model.FileEntry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.HashingSink;
import okio.Okio;

/**
 * Fetches update content. Server layout: the index at {@code <server><module>.idx}, the info file
 * at {@code <server><UPDATEROOT><PRODUCTINFO>}, and each file at {@code <server><NAME>}, NAME being
 * relative to the server root. Files are sent uncompressed.
 */
public class Downloader
{
    private static final String logTag = Downloader.class.getSimpleName();

    /**
     * Set only by initialize; every fetch uses it.
     */
    private OkHttpClient client;
    /**
     * Sent with every request and kept across initialize calls; each name holds at most one value,
     * since setAdditionalHeader drops earlier ones.
     */
    private final Headers.Builder headers = new Headers.Builder();
    /**
     * Set by attemptStop and cleared only by initialize; volatile because attemptStop may run on a
     * thread other than the download's.
     */
    private volatile boolean stopped;
    private volatile Call currentCall;
    /**
     * Bytes received by every fetch since the last initialize, including index, info and downloads
     * that later fail validation.
     */
    private volatile long totalDownloadSize;

    public void initialize(MavapiConfig config)
    {
        stopped = false;
        totalDownloadSize = 0;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS);
        if (config.getProxyHost() != null)
        {
            // The proxy address is left unresolved here, so building the client does no name
            // lookup.
            builder.proxy(new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(config.getProxyHost(), config.getProxyPort())));
        }

        CertificatePinner.Builder pins = new CertificatePinner.Builder();
        for (MavapiConfig.UpdateServer server : config.getUpdateServers())
        {
            // An address HttpUrl cannot parse gets no pins and is skipped without a message; two
            // servers on one host both add their pins to that host.
            HttpUrl url = HttpUrl.parse(server.getAddress());
            if (url != null && server.getSslPins() != null)
            {
                pins.add(url.host(), server.getSslPins().toArray(new String[0]));
            }
        }
        client = builder.certificatePinner(pins.build()).build();
    }

    public void setAdditionalHeader(String name, String value)
    {
        // Sent as given: device model and date texts may hold non-ASCII characters.
        headers.removeAll(name);
        headers.addUnsafeNonAscii(name, value);
    }

    /**
     * Ends the running transfer, and any later one until the next initialize, with
     * UserAbortException.
     */
    public void attemptStop()
    {
        stopped = true;
        Call call = currentCall;
        if (call != null)
        {
            call.cancel();
        }
    }

    public String downloadIndex(String module, String server) throws IOException, UserAbortException, DownloaderException
    {
        return new String(fetch(server + module + ".idx"), StandardCharsets.UTF_8);
    }

    public String downloadInfo(ModuleIndex index, String module, String server) throws IOException, UserAbortException, DownloaderException
    {
        byte[] info = fetch(server + index.updateRoot + index.productInfo);
        // The md5 of the received bytes, as lower-case hex, is compared ignoring case; a mismatch
        // throws FailedValidationException, an IOException.
        if (!ByteString.of(info).md5().hex().equalsIgnoreCase(index.productInfoHash))
        {
            throw new FailedValidationException("Info file of " + module + " does not match its index");
        }
        return new String(info, StandardCharsets.UTF_8);
    }

    /**
     * Stores the file under installPath by its base name. It is written to a .tmp file first and
     * moved into place only once its size and md5 match, so a bad download never replaces a file.
     */
    public void downloadFile(FileEntry entry, String installPath, String server) throws IOException, UserAbortException, DownloaderException
    {
        // Name "a/b/c.vdf" gives installPath/c.vdf; a name with no slash gives lastIndexOf -1, so
        // substring(0) keeps it whole.
        File target = new File(installPath, entry.name.substring(entry.name.lastIndexOf('/') + 1));
        File tmp = new File(target.getPath() + ".tmp");
        try
        {
            // The md5 is taken from the bytes as they are written, so the file is never read back.
            HashingSink hashing = HashingSink.md5(Okio.sink(tmp));
            long size;
            try (BufferedSink sink = Okio.buffer(hashing))
            {
                // Closing the sink flushes its last buffered bytes through the hashing sink, so
                // the hash below covers the whole body.
                size = fetch(server + entry.name, sink);
            }
            // fileSize and fileMd5 are the plain values; the zip ones are not checked, as files
            // arrive uncompressed.
            if (size != entry.fileSize || !hashing.hash().hex().equalsIgnoreCase(entry.fileMd5))
            {
                throw new FailedValidationException("File " + entry.name + " does not match its size or md5");
            }
            if (!tmp.renameTo(target))
            {
                throw new IOException("Cannot move " + tmp + " to " + target);
            }
        }
        finally
        {
            // After a successful rename tmp no longer exists and this does nothing; on any failure
            // it removes the partial file.
            tmp.delete();
        }
    }

    public long getTotalDownloadSize()
    {
        return totalDownloadSize;
    }

    private byte[] fetch(String url) throws IOException, UserAbortException, DownloaderException
    {
        // The whole body is held in memory; used only for the index and info texts.
        Buffer buffer = new Buffer();
        fetch(url, buffer);
        return buffer.readByteArray();
    }

    private long fetch(String url, BufferedSink sink) throws IOException, UserAbortException, DownloaderException
    {
        Log.d(logTag, "Downloading " + url);
        Call call = client.newCall(new Request.Builder().url(url).headers(headers.build()).build());
        // Published before the stop check, so attemptStop either sees the call or is seen here.
        currentCall = call;
        try
        {
            // Checked after currentCall is set: a stop that came earlier throws here before any
            // request is made.
            if (stopped)
            {
                throw new UserAbortException("Stopped before " + url);
            }
            try (Response response = call.execute())
            {
                if (!response.isSuccessful())
                {
                    // DownloaderException and UserAbortException are not IOExceptions, so they
                    // pass the catch below unchanged.
                    throw new DownloaderException("HTTP " + response.code() + " for " + url);
                }
                BufferedSource source = response.body().source();
                long count = 0;
                long read;
                // Reads up to 8192 bytes straight into the sink's buffer; emitCompleteSegments
                // pushes full segments on, so a large file is not held in memory.
                while ((read = source.read(sink.buffer(), 8192)) != -1)
                {
                    count += read;
                    totalDownloadSize += read;
                    sink.emitCompleteSegments();
                    // Checked after each chunk, so a stop ends the transfer even when it came
                    // after cancel could reach this call.
                    if (stopped)
                    {
                        throw new UserAbortException("Stopped while fetching " + url);
                    }
                }
                // Bytes of this body alone, which downloadFile compares with the entry's size.
                return count;
            }
        }
        catch (IOException e)
        {
            // A cancelled call fails with an IOException; it is the stop that ended it.
            if (stopped)
            {
                throw new UserAbortException("Stopped while fetching " + url);
            }
            throw e;
        }
        finally
        {
            // Cleared so a later attemptStop does not cancel a call that has already finished.
            currentCall = null;
        }
    }

    /**
     * Not an IOException, so callers can tell a stop apart from network and validation failures.
     */
    public static class UserAbortException extends Exception
    {
        public UserAbortException(String message)
        {
            super(message);
        }
    }

    /**
     * Thrown for any HTTP status outside 2xx.
     */
    public static class DownloaderException extends Exception
    {
        public DownloaderException(String message)
        {
            super(message);
        }
    }
}
