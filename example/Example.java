/*
 * Builds an EncryptedFileSystem rooted at the folder given as the first argument. When a third
 * argument is present, it first creates or opens the named file through that file system and
 * writes the text as UTF-8. It then shows the bytes as stored on disk next to the text read back
 * through the file system, so the two forms can be compared.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.netbeans.core.startup.layers.EncryptedFileSystem;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

// writes TEXT to NAME under DIR when given, then prints NAME as on disk (hex) and as read back
public class Example {

    public static void main(String[] args) throws Exception {
        File dir=new File(args[0]);
        String name=args[1];
        EncryptedFileSystem fs=new EncryptedFileSystem();
        fs.setRootDirectory(dir);

        if ( args.length > 2 ) {
            // FileUtil.createData resolves the name from the file system root, so a name like
            // config/a.txt lands in a subfolder of dir.
            try ( OutputStream os=FileUtil.createData(fs.getRoot(), name).getOutputStream() ) {
                os.write(args[2].getBytes(StandardCharsets.UTF_8));
            }
        }

        FileObject fo=fs.findResource(name);
        // A missing file ends the run here, before the direct disk read below would fail on it.
        if ( null==fo ) {
            System.out.println("no such file: " + name);
            return;
        }

        StringBuilder hex=new StringBuilder();
        // This reads the file with plain java.nio, bypassing the file system, so it shows the
        // stored bytes; a byte of -1 prints as ff.
        for ( byte b : Files.readAllBytes(new File(dir, name).toPath()) ) hex.append(String.format("%02x", b));
        System.out.println(hex);

        try ( InputStream is=fo.getInputStream() ) {
            System.out.println(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
