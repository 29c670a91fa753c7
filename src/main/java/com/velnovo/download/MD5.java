package com.velnovo.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * 字节的小写十六进制 MD5
     */
    public static String getMD5(byte[] bytes) {
        return toHex(digest().digest(bytes));
    }

    /**
     * 文件内容的小写十六进制 MD5
     */
    public static String getMD5(File file) {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buff = new byte[20 * 1024];
            int num;
            while ((num = in.read(buff)) != -1) {
                digest.update(buff, 0, num);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
