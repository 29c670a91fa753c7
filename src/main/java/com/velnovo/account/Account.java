/*
 * Keeps the credentials for requests: getToken hands out the token as is, while the key only
 * leaves the object mixed into the per-nonc MD5 signature.
 */
package com.velnovo.account;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Account {
    private String mToken;
    private String mKey;

    /**
     * token 和密钥由登录获得
     */
    public Account(String token, String key) {
        mToken = token;
        mKey = key;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * token + nonc + key 的小写十六进制 MD5
     */
    public String getSignature(String nonc) {
        try {
            // A null token, nonc or key is joined as the text "null" instead of failing.
            byte[] digest = MessageDigest.getInstance("MD5").digest((mToken + nonc + mKey).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
