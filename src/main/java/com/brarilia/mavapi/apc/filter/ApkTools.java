package com.brarilia.mavapi.apc.filter;

import com.brarilia.mavapi.utils.Hashes;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks on APK files: signing certificates, zip alignment, and whether a file is an APK at all.
 */
public final class ApkTools
{
    /**
     * Zip record signatures, compared with the little-endian value readInt gives for the record's
     * first four bytes.
     */
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;

    private ApkTools()
    {
    }

    /**
     * SHA-256 hex of each certificate in the APK's META-INF signature blocks (PKCS#7), in the
     * form AntivirusPackageInfo gives for Signature.toByteArray(). The list is mutable so the
     * caller can sort it.
     */
    public static List<String> getCertificateHashes(String path) throws IOException
    {
        // An APK with no signature block in META-INF answers an empty list.
        List<String> hashes = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path))
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (!isSignatureBlock(entry.getName()))
                {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry))
                {
                    for (Certificate cert : factory.generateCertificates(in))
                    {
                        hashes.add(Hashes.sha256(cert.getEncoded()));
                    }
                }
            }
        }
        catch (CertificateException e)
        {
            // Wrapped so callers handle a bad block and an unreadable zip as one IOException.
            throw new IOException("Unreadable signature block in " + path, e);
        }
        return hashes;
    }

    private static boolean isSignatureBlock(String name)
    {
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        String upper = name.toUpperCase(Locale.ROOT);
        // The search for '/' starts after "META-INF/" (9 characters), so only blocks lying
        // directly in META-INF count, not ones in subfolders.
        return upper.startsWith("META-INF/") && upper.indexOf('/', 9) < 0
                && (upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }

    /**
     * True when the data of every stored (uncompressed) entry starts on a 4-byte boundary, as
     * zipalign leaves it. The central directory gives each entry's method and local header; the
     * local header gives where its data starts.
     */
    public static boolean checkZipalign(String path)
    {
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            long eocd = findEndOfCentralDirectory(file);
            if (eocd < 0)
            {
                return false;
            }
            // In the end record, offset 10 holds the total entry count and offset 16 the central
            // directory's start.
            file.seek(eocd + 10);
            int count = readShort(file);
            file.seek(eocd + 16);
            long central = readInt(file);

            for (int i = 0; i < count; i++)
            {
                file.seek(central);
                if ((int) readInt(file) != CENTRAL_SIGNATURE)
                {
                    return false;
                }
                // Central header fields: method at 10, then name, extra and comment lengths from
                // 28, then the local header offset at 42, after a 46-byte fixed part.
                file.seek(central + 10);
                int method = readShort(file);
                file.seek(central + 28);
                int nameLength = readShort(file);
                int extraLength = readShort(file);
                int commentLength = readShort(file);
                file.seek(central + 42);
                long local = readInt(file);
                // Advanced before the method check, so skipping a compressed entry still lands on
                // the next record.
                central += 46 + nameLength + extraLength + commentLength;

                if (method != ZipEntry.STORED)
                {
                    continue;
                }
                file.seek(local);
                if ((int) readInt(file) != LOCAL_SIGNATURE)
                {
                    return false;
                }
                // The local header's own name and extra lengths are used, since its extra field
                // may differ in length from the central one.
                file.seek(local + 26);
                // Java evaluates left to right, so the name length is read before the extra
                // length. Example: local at 0, name 19, extra 3 gives data at 52, which is
                // aligned.
                long data = local + 30 + readShort(file) + readShort(file);
                if (data % 4 != 0)
                {
                    return false;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            // Any read failure, including a file cut short, answers false.
            return false;
        }
    }

    /**
     * The end record sits in the last 22 bytes plus at most a 65535-byte comment.
     */
    private static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException
    {
        // Example: a 1000-byte file gives stop 0, so every position is tried. A file shorter than
        // 22 bytes starts below stop and answers -1.
        long stop = Math.max(0, file.length() - 22 - 0xffff);
        // Searching backwards finds the record nearest the end first.
        for (long pos = file.length() - 22; pos >= stop; pos--)
        {
            file.seek(pos);
            if ((int) readInt(file) == EOCD_SIGNATURE)
            {
                return pos;
            }
        }
        return -1;
    }

    // zip numbers are little-endian
    private static int readShort(RandomAccessFile file) throws IOException
    {
        return file.readUnsignedByte() | file.readUnsignedByte() << 8;
    }

    private static long readInt(RandomAccessFile file) throws IOException
    {
        // The cast to long keeps the high half from turning negative when shifted.
        return readShort(file) | (long) readShort(file) << 16;
    }

    /**
     * True when the file is a zip holding AndroidManifest.xml.
     */
    public static boolean checkApk(String path)
    {
        try (ZipFile zip = new ZipFile(path))
        {
            return zip.getEntry("AndroidManifest.xml") != null;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
