/*
 * Makes a nonc from a random UUID: 32 hex characters, hyphens removed.
 */
package com.velnovo.download;

import java.util.UUID;

public class UUIDGenerator {
    /**
     * 生成新的随机 nonc
     */
    public static String generator() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
