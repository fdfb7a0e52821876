/*
 * Computes the lower-case hex MD5 of a file by streaming it through a MessageDigest in 8 KB
 * chunks, so a large file is never held in memory whole. Any read or digest failure is logged and
 * turned into "".
 */
package com.dorrarex.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileChecksum {

    private FileChecksum() {
    }

    /**
     * Returns the lower-case hex MD5 of the file's bytes, or "" (which matches no checksum) when
     * the file can't be read.
     */
    public static String compute(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of file; only the first `read` bytes of each chunk are
            // fed, because the last chunk may be short.
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps every byte at two digits, so 0x0a gives "0a" and -1 gives "ff"; the
                // 16-byte digest therefore always yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            DownloadLogger.error("Dorrarex", "checksum of [%s] failed: %s", file, e.getMessage());
            return "";
        }
    }
}
