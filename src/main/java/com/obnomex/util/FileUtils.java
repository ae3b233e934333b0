package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File helpers: encrypted store files, copying between streams, zips, folders and timestamps.
 */
public class FileUtils {

    // ENCRYPTED FILES
    // A store file is the plain bytes run through CryptoUtils.ALGORITHM with the key that
    // CryptoUtils.deriveKey makes from the given key. The same key reads back what it wrote; a
    // wrong key makes reading fail.

    public static InputStream openInputStream(File file, byte[] key) throws FileNotFoundException {
        return new CipherInputStream(new FileInputStream(file), createCipher(Cipher.DECRYPT_MODE, key));
    }

    /**
     * Replaces the file; the data is complete once the stream is closed.
     */
    public static OutputStream openOutputStream(File file, byte[] key) throws FileNotFoundException {
        return new CipherOutputStream(new FileOutputStream(file), createCipher(Cipher.ENCRYPT_MODE, key));
    }

    /**
     * Text keys are taken as their US-ASCII bytes.
     */
    public static InputStream openEncryptedInputStream(File file, String key) throws FileNotFoundException {
        return openInputStream(file, key.getBytes(StandardCharsets.US_ASCII));
    }

    public static OutputStream openEncryptedOutputStream(File file, String key) throws FileNotFoundException {
        return openOutputStream(file, key.getBytes(StandardCharsets.US_ASCII));
    }

    public static InputStream openEncryptedInput(File file, String key) throws FileNotFoundException {
        return openEncryptedInputStream(file, key);
    }

    public static OutputStream openEncryptedOutput(File file, String key) throws FileNotFoundException {
        return openEncryptedOutputStream(file, key);
    }

    private static Cipher createCipher(int mode, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(CryptoUtils.ALGORITHM);
            cipher.init(mode, new SecretKeySpec(CryptoUtils.deriveKey(key), CryptoUtils.ALGORITHM));
            return cipher;
        } catch (GeneralSecurityException e) {
            // AES with a 256-bit key is on every supported runtime.
            throw new IllegalStateException(e);
        }
    }

    // STREAMS

    /**
     * Reads up to buffer.length bytes. Returns the count, or -1 at the end of the stream.
     */
    public static int read(InputStream is, byte[] buffer) throws IOException {
        return is.read(buffer, 0, buffer.length);
    }

    public static int readBlock(InputStream is, byte[] buffer) throws IOException {
        return read(is, buffer);
    }

    public static int readChunk(InputStream is, byte[] buffer) throws IOException {
        return read(is, buffer);
    }

    static void copy(InputStream is, File target) throws IOException {
        try (OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = read(is, buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        }
    }

    // DOWNLOAD

    /**
     * Blocking download. The data goes to a temporary file next to the target, which replaces the
     * target only once complete, so a failed download leaves the old file as it was. With replace
     * false an existing target is kept and nothing is downloaded. Returns false on any failure.
     */
    public static boolean downloadToFile(String url, File file, boolean replace) {
        if (file.exists() && !replace) {
            return true;
        }
        File tmp = new File(file.getParentFile(), file.getName() + ".part");
        try (Response resp = HttpUtils.CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = resp.body();
            if (!resp.isSuccessful() || body == null) {
                return false;
            }
            file.getParentFile().mkdirs();
            copy(body.byteStream(), tmp);
            return moveFile(tmp, file, true);
        } catch (Throwable t) {
            tmp.delete();
            return false;
        }
    }

    // ZIP

    /**
     * Unpacks every entry below dir; an entry that would land outside dir throws. With deleteZip
     * the zip file is deleted once it is unpacked.
     */
    public static void unzip(File zip, File dir, boolean deleteZip) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new SecurityException("zt");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream is = zipFile.getInputStream(entry)) {
                        copy(is, target);
                    }
                }
            }
        }
        if (deleteZip) {
            zip.delete();
        }
    }

    // FILES AND FOLDERS

    /**
     * Deletes the folder with everything in it (or a single file). Returns the bytes freed, i.e.
     * the total length of the files that could be deleted.
     */
    public static long deleteDir(File dir) {
        long freed = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                freed += deleteDir(child);
            }
        }
        long length = dir.isFile() ? dir.length() : 0;
        if (dir.delete()) {
            freed += length;
        }
        return freed;
    }

    /**
     * Deletes the file, or the folder; a folder that is not empty is deleted only when recursive.
     * Returns true when nothing is left.
     */
    public static boolean delete(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            deleteDir(file);
        } else {
            file.delete();
        }
        return !file.exists();
    }

    /**
     * Moves by renaming, or by copying and deleting when the two lie on different file systems.
     * An existing target is replaced only when overwrite is true; otherwise nothing moves and the
     * result is false.
     */
    public static boolean moveFile(File src, File dst, boolean overwrite) throws IOException {
        if (dst.exists()) {
            if (!overwrite || !delete(dst, true)) {
                return false;
            }
        }
        if (src.renameTo(dst)) {
            return true;
        }
        try (InputStream is = new FileInputStream(src)) {
            copy(is, dst);
        }
        return src.delete();
    }

    /**
     * Stamps the file or folder and reads the time back: false when the file system kept another
     * value, for example a coarser one.
     */
    public static boolean setLastModified(File file, long millis) {
        return file.setLastModified(millis) && getLastModified(file) == millis;
    }

    public static long getLastModified(File file) {
        return file.lastModified();
    }
}
