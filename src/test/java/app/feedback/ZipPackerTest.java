/*
 * Checks that ZipPacker.addToZip writes a folder, its subfolder and the file inside it into a zip
 * under the given base name, with each folder entry ending in a slash. It also checks that
 * addToZip reports false for a path that does not exist.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipPackerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packsAFolderTreeWithItsFiles() throws Exception {
        File logs = tmp.newFolder("logs");
        new File(logs, "crash").mkdir();
        Files.writeString(new File(logs, "crash/1.txt").toPath(), "boom");
        File zip = tmp.newFile("logs.zip");

        ZipPacker packer = new ZipPacker(logs.getPath(), zip.getPath());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            assertTrue(packer.addToZip(out, logs, "logs"));
        }
        List<String> names = new ArrayList<>();
        String text = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Entries are read in stream order, so the expected list also checks that each folder
            // comes before what it holds; only the one file entry sets text.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (!e.isDirectory()) text = new String(in.readAllBytes());
            }
        }
        assertEquals(List.of("logs/", "logs/crash/", "logs/crash/1.txt"), names);
        assertEquals("boom", text);
        // A second stream goes to a fresh temporary file; the missing child of logs must make
        // addToZip return false instead of throwing.
        assertTrue(!packer.addToZip(new ZipOutputStream(new FileOutputStream(tmp.newFile())),
                new File(logs, "missing"), "x"));
    }
}
