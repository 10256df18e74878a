/*
 * Writes a file or whole directory tree into a ZipOutputStream the caller has already opened,
 * recursing through directories. Each entry is named by the path built up from base.
 */
package app.feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip a folder
 */
public class ZipPacker {

    public String zipPath;
    public String initPath;

    public ZipPacker(String testPath, String outputPath) {
        this.zipPath = testPath;
        this.initPath = outputPath;
    }

    /**
     * A directory gets an entry ending in the separator, then each child is added under base plus
     * separator plus its name; e.g. base docs holding a.txt gives docs/ and docs/a.txt where the
     * separator is a slash. The first failure at any depth returns false at once and later
     * siblings are not written; zout stays open for the caller.
     */
    public final boolean addToZip(final ZipOutputStream zout, final File file,
                             final String base) {
        FileInputStream input = null;

        try {
            if (file.isDirectory()) {
                zout.putNextEntry(new ZipEntry(base + File.separator));
                final File[] list = file.listFiles();
                // Children are added whenever the directory listing succeeded.
                if (null != list) {
                    for (final File fsItem : list) {
                        if (!addToZip(zout, fsItem, base + File.separator + fsItem.getName())) {
                            return false;
                        }
                    }
                }
            } else {
                zout.putNextEntry(new ZipEntry(base));
                // The finally block closes this stream whether copying succeeds or throws.
                input = new FileInputStream(file);
                final byte[] buffer = new byte[4096];
                int len;

                while ((len = input.read(buffer)) != -1) {
                    zout.write(buffer, 0, len);
                }

                zout.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
