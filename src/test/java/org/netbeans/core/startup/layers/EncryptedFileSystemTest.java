/*
 * Exercises EncryptedFileSystem against temporary folders. Small helpers open a file system on a
 * folder, write and read UTF-8 text through it, and read the raw stored bytes. The tests check
 * four things: ordinary files do not contain their plain text on disk yet read back intact, files
 * under Modules are stored unchanged, equal text in two folders is stored differently, and
 * removeWritables appears only when requested and deletes the file.
 */
package org.netbeans.core.startup.layers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;

public class EncryptedFileSystemTest {

    /**
     * Gives each test fresh folders, so files from one test never leak into another.
     */
    @Rule
    public TemporaryFolder _tmp=new TemporaryFolder();

    private static EncryptedFileSystem open(File dir, boolean removeWritables) throws Exception {
        EncryptedFileSystem fs=new EncryptedFileSystem(removeWritables);
        fs.setRootDirectory(dir);
        return fs;
    }

    private static void write(EncryptedFileSystem fs, String name, String text) throws Exception {
        try ( OutputStream os=FileUtil.createData(fs.getRoot(), name).getOutputStream() ) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(EncryptedFileSystem fs, String name) throws Exception {
        try ( InputStream is=fs.findResource(name).getInputStream() ) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String onDisk(File dir, String name) throws Exception {
        // ISO_8859_1 maps each byte to exactly one char, so the raw bytes can be compared as a
        // string without loss.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void fileIsEncryptedOnDiskAndReadBackPlain() throws Exception {
        File dir=_tmp.newFolder();
        write(open(dir, false), "config/a.properties", "user=alice");

        assertFalse(onDisk(dir, "config/a.properties").contains("user=alice"));
        // A fresh instance reads the file back, so the plain text must come from the stored bytes
        // rather than from state held by the writer.
        assertEquals("user=alice", read(open(dir, false), "config/a.properties"));
    }

    @Test
    public void modulesFilesStayPlain() throws Exception {
        File dir=_tmp.newFolder();
        EncryptedFileSystem fs=open(dir, false);
        write(fs, "Modules/m.xml", "<module/>");

        assertEquals("<module/>", onDisk(dir, "Modules/m.xml"));
        assertEquals("<module/>", read(fs, "Modules/m.xml"));
    }

    @Test
    public void keyFollowsTheFolder() throws Exception {
        File one=_tmp.newFolder(), two=_tmp.newFolder();
        write(open(one, false), "a.txt", "same text");
        write(open(two, false), "a.txt", "same text");

        // Same name, same text and same settings; only the root folder differs, so any difference
        // in the stored bytes comes from the folder.
        assertNotEquals(onDisk(one, "a.txt"), onDisk(two, "a.txt"));
    }

    @Test
    public void removeWritablesOnlyWhenAsked() throws Exception {
        File dir=_tmp.newFolder();
        EncryptedFileSystem plain=open(dir, false);
        write(plain, "a.txt", "text");
        // Without the flag, the attribute is absent.
        assertNull(plain.findResource("a.txt").getAttribute("removeWritables"));

        // A second instance over the same folder, this time with the flag, sees the file written
        // by the first one.
        EncryptedFileSystem fs=open(dir, true);
        ((Callable<?>) fs.findResource("a.txt").getAttribute("removeWritables")).call();
        assertFalse(new File(dir, "a.txt").exists());
        // After the deletion, the file system also reports the name as gone.
        assertNull(fs.findResource("a.txt"));
    }
}
