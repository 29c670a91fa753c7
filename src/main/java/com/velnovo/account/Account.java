package com.velnovo.account;

import com.velnovo.download.MD5;

import java.nio.charset.StandardCharsets;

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
        return MD5.getMD5((mToken + nonc + mKey).getBytes(StandardCharsets.UTF_8));
    }
}
