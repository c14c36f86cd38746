/*
 * Moves bytes between files and zip archives through one shared 8 KB copy loop, and hashes a file
 * in chunks of the same size. zip truncates any existing archive and stores each file under its
 * bare name, so a second input with the same name makes putNextEntry throw a ZipException. unzip
 * recreates the entry paths under the target directory, and getFileMd5 reports any failure as
 * null.
 */
package com.lormevio.accounting.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip, unzip and MD5 of files, as the sync upload and download use them.
 */
public class FileUtils {

    /**
     * Writes the files into zipFile as entries at the archive root, with comment as the archive
     * comment.
     */
    public static void zip(File zipFile, String comment, File... files) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile, false));
        try {
            out.setComment(comment);
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    // Each input is closed before the next entry starts, so at most one input file
                    // is open at a time.
                    AppUtils.closeQuietly(in);
                }
                // closeEntry finishes the entry's compressed data and records its size and CRC
                // before the next entry begins.
                out.closeEntry();
            }
        } finally {
            // Closing the stream writes the central directory and the comment; until then the
            // archive is incomplete.
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * Extracts every entry of zipFile under dir, keeping the entry paths.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            // getNextEntry closes the previous entry and positions the stream at the next one's
            // data, so copy reads only that entry before it sees -1.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made for a file whose directory entry is absent or comes
                // later in the archive.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target, false);
                try {
                    copy(in, out);
                } finally {
                    AppUtils.closeQuietly(out);
                }
            }
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    /**
     * The file's MD5 as 32 lowercase hex digits; null if it can't be read.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Same byte-to-hex conversion as AppUtils.md5 in lower case, giving two digits per
                // byte.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
