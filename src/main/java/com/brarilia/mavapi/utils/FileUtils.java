package com.brarilia.mavapi.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the folder when missing; true when it stands as a folder afterwards.
     */
    public static boolean prepareDir(String path) {
        File dir = new File(path);
        // False when the path exists as a plain file, since mkdirs cannot make it a folder.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static File writeTextToFile(String path, String text) throws IOException {
        File file = new File(path);
        // Replaces any content the file already had.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeUtf8(text);
        }
        return file;
    }

    /**
     * Renames each existing file to its name plus extension. Answers the new names, or null when a
     * rename fails.
     */
    public static List<File> addExtension(List<File> files, String extension) {
        List<File> renamed = new ArrayList<>();
        for (File file : files) {
            File target = new File(file.getPath() + extension);
            // A missing file is still listed under its new name but not renamed. A failure
            // part-way leaves the earlier renames in place.
            if (file.exists() && !file.renameTo(target)) {
                return null;
            }
            renamed.add(target);
        }
        return renamed;
    }

    /**
     * Renames each existing file that ends with the extension back to its name without it.
     */
    public static void removeExtension(List<File> files, String extension) {
        for (File file : files) {
            String path = file.getPath();
            if (file.exists() && path.endsWith(extension)) {
                // The extension is cut by length: "a.vdf.bak" with ".bak" becomes "a.vdf".
                file.renameTo(new File(path.substring(0, path.length() - extension.length())));
            }
        }
    }

    public static void deleteFiles(List<File> files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    public static boolean deleteFile(File file) {
        // A file that does not exist counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Digest of the file's content in Base64; null when the file cannot be read.
     */
    public static String computeBase64ShaForFile(File file, String algorithm) {
        byte[] digest = Hashes.digestFile(file, algorithm);
        // NO_WRAP keeps the text on one line with no trailing newline.
        return digest == null ? null : Base64.encodeToString(digest, Base64.NO_WRAP);
    }
}
