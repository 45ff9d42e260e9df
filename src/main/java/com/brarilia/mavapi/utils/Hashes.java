/*
 * Computes MD5 and SHA-256 digests of text, byte arrays and files, each written as lower-case hex
 * by one shared helper. digestFile reads a file in 8 KB chunks and answers null when it cannot be
 * read, which sha256File turns into "" and which FileUtils also uses for its Base64 form.
 */
package com.brarilia.mavapi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lower-case hex strings.
 */
public final class Hashes {

    private Hashes() {
    }

    public static String md5(String text) {
        // The text is encoded as UTF-8 before hashing.
        return hex(digest("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256(byte[] data) {
        return hex(digest("SHA-256").digest(data));
    }

    /**
     * Answers "" for a file that cannot be read, the value callers keep for a missing file.
     */
    public static String sha256File(File file) {
        byte[] digest = digestFile(file, "SHA-256");
        return digest == null ? "" : hex(digest);
    }

    /**
     * The file's digest, or null when it cannot be read.
     */
    static byte[] digestFile(File file, String algorithm) {
        // Fetched before the file is opened, so an unknown algorithm throws IllegalStateException
        // even for a missing file.
        MessageDigest md = digest(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A read that fails partway drops what was already hashed.
            return null;
        }
        return md.digest();
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception, so callers declare
            // nothing.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns a negative byte into 0 to 255, so byte 0xAB prints "ab" and every
            // byte gives exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
