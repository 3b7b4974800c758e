package com.eltetra.harp.client.tdsync;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    
    /**
     * Gets the relative path of the file compatible with the specified root.
     * This will return in canonical form; i.e., if the root's parent is a symbolic link,
     * the result returned will not include the link in its path.
     * @param base The root path to which the result will be related.
     * @param f The file for which the relative path will be calculated.
     * @return 
     */
    public static String getRelativePath(File base, File f) {
        try {
            base = base.getCanonicalFile();
            f = f.getCanonicalFile();
        }
        catch (IOException e) {
            // Ignore this
        }
        
        Path pbase = base.toPath();
        Path pf = f.toPath();
        Path rp = pbase.relativize(pf);
        
        // Separators become '/' so relative paths look the same on Windows and Unix; if
        // canonicalization fails, the paths are relativized as given.
        String result = rp.toString().replace('\\', '/');
        return result;
    }
    
    /**
     * Calculates an MD5 hash of the specified file's contents.
     * @param f
     * @return 
     * @throws IOException 
     */
    public static String calculateMD5(File f) throws IOException {
        try (FileInputStream fin = new FileInputStream(f)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] buff = new byte[4096];
            int read = fin.read(buff);
            // read returns -1 at end of stream; with a 4096-byte buffer it always reads at least
            // one byte otherwise, so 0 never ends the loop early.
            while (read > 0) {
                md5.update(buff, 0, read);
                read = fin.read(buff);
            }

            byte[] hash = md5.digest();
            // Uppercase hex of the 16-byte digest, giving 32 characters.
            return DatatypeConverter.printHexBinary(hash);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static File canonicalize(File f) {
        try {
            return f.getCanonicalFile().getAbsoluteFile();
        }
        catch (IOException ex) {
            // If the path can't be resolved, the absolute path is used without resolving symbolic
            // links, so this method never throws IOException.
            return f.getAbsoluteFile();
        }
    }
    
}
