package com.aliyun.pai.simrank.utility;

import java.util.UUID;

public class Utils {

    /**
     * Eight lower-case hex characters from a random UUID: valid inside MaxCompute table and
     * resource names.
     */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
