package kd.bos.cache.redis;

import kd.bos.cache.bigkey.ByteCoder;

/**
 * UTF-8 byte sizes, the unit of the big key thresholds; nulls count 0.
 */
public class SizeUtils {

    public static long size(String value) {
        return value == null ? 0 : ByteCoder.encode(value).length;
    }

    public static long size(String[] values) {
        long size = 0;
        if (values != null) {
            for (String value : values) {
                size += size(value);
            }
        }
        return size;
    }
}
