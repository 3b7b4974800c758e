package com.eltetra.harp.client.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for MD5 hashing
 *
 */
public class MD5Util {

    /**
     * Compute an MD5 hash for a file.  This is useful for comparing files against server
     * versions to see if they need to be uploaded.
     * 
     * @param file
     *            The java.io.File
     * @return the md5 hash in a hex encoded string
     * @throws java.io.IOException
     *             if any error occurs reading the stream
     */
    public static String computeMD5(File file) throws IOException {
        try (FileInputStream fin = new FileInputStream(file)) {
            return computeMD5(fin, null);
        }
    }
    
    /**
     * Compute an MD5 hash for a stream. This allows implementors to provide a way to
     * copy the bits of the stream to another output stream while the MD5 hash is being
     * computed.
     * 
     * @param is
     *            The java.io.InputStream
     * @param os
     *            a java.io.OutputStream the bytes are copied to.  This is optional and
     *            may be null.
     * @return the md5 hash in a hex encoded string
     * @throws java.io.IOException
     *             if any error occurs reading the stream
     */
    public static String computeMD5(InputStream is, OutputStream os) throws IOException {

        MessageDigest digest;
        try {
            // MD5 is a required JDK algorithm, so this catch only converts the checked exception
            // to fit the IOException signature.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buff = new byte[4096];
        // Stops on any non-positive read, so end of stream (-1) ends the loop; the caller keeps
        // ownership of both streams, which are not closed here.
        for (int read = is.read(buff); read > 0; read = is.read(buff)) {
            digest.update(buff, 0, read);
            if (os != null) {
                os.write(buff, 0, read);
            }
        }

        // Signum 1 keeps the value positive; leading zeros are dropped, so a digest starting with
        // byte 0x0f yields 31 hex digits, not 32, and comparisons must allow for that.
        return new BigInteger(1, digest.digest()).toString(16);
    }
}
