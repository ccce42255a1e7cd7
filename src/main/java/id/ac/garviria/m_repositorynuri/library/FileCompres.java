/*
 * Extracts a zip file into a target folder by streaming each entry to disk, and tells an optional
 * callback about each regular file before its data is written. It returns true only after every
 * entry has been read. It returns false when an entry resolves outside the target folder, when a
 * needed folder cannot be created, or when any exception occurs.
 */
package id.ac.garviria.m_repositorynuri.library;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCompres {
    public static interface IZipEvent {
        void onFetchFile(String fullName, String Name);
    }

    public static boolean unzip(File file, File target, IZipEvent event) {
        try {
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(file)));
            try {
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[8192];
                // An early return inside this loop still passes through the finally below, so the
                // zip stream is closed.
                while ((ze = zis.getNextEntry()) != null) {
                    File entryFile = new File(target, ze.getName());
                    // refuse entries that would be written outside the target folder
                    if (!entryFile.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                        return false;
                    }
                    // A directory entry needs itself to exist; a file entry needs its parent to
                    // exist.
                    File dir = ze.isDirectory() ? entryFile : entryFile.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        return false;
                    }
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    if (event != null) {
                        // Called after the file is created but before its bytes are copied.
                        event.onFetchFile(entryFile.getAbsolutePath(), entryFile.getName());
                    }
                    try {
                        // zis.read returns -1 at the end of the current entry, not the whole
                        // archive, so each file gets only its own bytes.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }
}
