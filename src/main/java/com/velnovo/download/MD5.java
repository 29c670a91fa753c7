/*
 * Streams a file through MessageDigest in 20 KiB chunks, so memory use does not grow with file
 * size; any failure is rethrown unchecked.
 */
package com.velnovo.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
    /**
     * 文件内容的小写十六进制 MD5
     */
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[20 * 1024];
            int num;
            while ((num = in.read(buff)) != -1) {
                digest.update(buff, 0, num);
            }
            // %032x restores the leading zeros that BigInteger drops, as for a digest starting
            // 0x0a.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
