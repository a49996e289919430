/*
 * Wraps the streams of a local file system so that file contents pass through Triple DES in CBC
 * mode with PKCS5 padding. Reads are decrypted and writes are encrypted, except for names starting
 * with "Modules" or when the underlying stream is null. Key and IV bytes are derived from the root
 * directory's absolute path plus a fixed seed, so setRootDirectory must run first. It stores the
 * path and the key and IV specs that inputStream reuses, while outputStream derives them again on
 * each call.
 */
package org.netbeans.core.startup.layers;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.openide.util.Exceptions;

public class EncryptedFileSystem extends LocalFileSystemEx {

    private SecretKeySpec _keySpec;
    private IvParameterSpec _ivSpec;
    private String _rootDir;

    public EncryptedFileSystem() {
        this(false);
    }

    public EncryptedFileSystem( boolean supportRemoveWritablesAttr) {
        super(supportRemoveWritablesAttr);
    }

    @Override
    public synchronized void setRootDirectory(File r) throws PropertyVetoException, IOException {
        super.setRootDirectory(r);
        // _rootDir must be set before getKey and getIV, because generateBytes reads it.
        _rootDir=r.getAbsolutePath();

        byte[] key=null, iv=null;
        try {
            key=getKey();
            iv = getIV();
        } catch ( UnsupportedEncodingException ex ) {
            Exceptions.printStackTrace(ex);
        }

        _keySpec=new SecretKeySpec(key, "DESede");
        _ivSpec=new IvParameterSpec(iv);

        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            // This cipher is only initialized and then discarded, so any key or algorithm error is
            // logged here and not thrown.
            cipher.init(Cipher.DECRYPT_MODE, _keySpec, _ivSpec);
        } catch ( GeneralSecurityException ex ) {
            Exceptions.printStackTrace(ex);
        }
    }

    private byte[] getKey() throws UnsupportedEncodingException {
        return generateBytes(24, "KEY_SEED_PLACEHOLDER");
    }

    private byte[] getIV() throws UnsupportedEncodingException {
        return generateBytes(8, "IV_SEED_PLACEHOLDER");
    }
    
    // derives key material by folding the root path plus seed into the requested length
    private byte[] generateBytes(int length, String seed) throws UnsupportedEncodingException {
        String seededDir=_rootDir + seed;
        
        byte[] bytes=seededDir.getBytes("UTF-8");
        byte[] key=new byte[length];

        // Each input byte i is XORed into slot i % length. With length 8, bytes 0, 8, 16 and so on
        // fold into slot 0. If the input is shorter than length, the remaining slots stay zero.
        for(int i = 0; i < bytes.length; i++) {
            key[i % length] ^= bytes[i];
        }
        return key;
    }
    
    @Override
    protected InputStream inputStream(String name) throws FileNotFoundException {
        InputStream is=super.inputStream(name);

        try {
            // return unmodified for nonexisting file
            if ( null==is ) return is;
            // return unmodified for module configs
            if ( name.startsWith("Modules") ) return is;

            // A new Cipher is made for each stream because a Cipher holds per-stream CBC state.
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, _keySpec, _ivSpec);
            return new CipherInputStream(is, cipher) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } catch ( IOException ex ) {
                        Throwable cause=ex.getCause();
                        // Only IOExceptions caused by padding or block-size errors are swallowed;
                        // any other is rethrown.
                        if (   cause instanceof BadPaddingException
                            || cause instanceof IllegalBlockSizeException) {
                            // padding errors on close are ignored
                        } else throw ex;
                    }
                }
            };
        } catch ( Exception ex ) {
            Exceptions.printStackTrace(ex);
            // On any failure the raw stream is returned, so the caller reads bytes that were not
            // decrypted.
            return is;
        }
    }

    @Override
    protected OutputStream outputStream(String name) throws IOException  {
        OutputStream os=super.outputStream(name);
        try {
            // return unmodified for nonexisting file
            if ( null==os ) return os;
            // return unmodified for module configs
            if ( name.startsWith("Modules") ) return os;

            // The key and IV are derived again from _rootDir, not taken from the stored specs, but
            // they come from the same path and seeds.
            SecretKeySpec keySpec=new SecretKeySpec(getKey(), "DESede");
            IvParameterSpec ivSpec = new IvParameterSpec(getIV());
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // The final padded block is written only when the returned stream is closed.
            return new CipherOutputStream(os, cipher);
        } catch ( Exception ex ) {
                Exceptions.printStackTrace(ex);
                // On any failure the raw stream is returned, so the caller writes plain bytes.
                return os;
        }
    }
}
