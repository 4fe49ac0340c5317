/*
 * Enforces a byte size limit per cache region before values are written. Each check sums the bytes
 * it is given and compares the total with the limit. The limit is looked up on every check, so
 * changes to the settings take effect without a restart. One limiter per region is kept in a
 * shared map.
 */
package kd.bos.cache.redis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.bigkey.ByteCoder;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Refuses values over a region's size limit, in bytes: the setting bos.cache.value.limit.&lt;region&gt;,
 * else bos.cache.value.limit; unset means no limit.
 */
public class CacheValueLimiter {

    private static final String LIMIT_STR = "bos.cache.value.limit";

    /**
     * Holds one limiter per region, created on first request. computeIfAbsent keeps concurrent
     * callers on the same instance.
     */
    private static final Map<String, CacheValueLimiter> limiters = new ConcurrentHashMap<>(2);

    private final String region;

    private CacheValueLimiter(String region) {
        this.region = region;
    }

    public static CacheValueLimiter getLimiter(String region) {
        return limiters.computeIfAbsent(region, CacheValueLimiter::new);
    }

    public byte[] encode(String value) {
        return ByteCoder.encode(value);
    }

    /**
     * The key is decoded only to name it in the error. The size counted is the value's bytes
     * alone.
     */
    public void checkByteValue(byte[] key, byte[] value) {
        check(ByteCoder.decode(key), value.length);
    }

    public void checkByteMapItemValue(String key, byte[] field, byte[] value) {
        // A single map entry counts both its field bytes and its value bytes.
        check(key, field.length + value.length);
    }

    public void checkByteMapValue(byte[] key, Map<byte[], byte[]> hash) {
        // The size is a long, so summing many entries cannot overflow an int.
        long size = 0;
        for (Map.Entry<byte[], byte[]> entry : hash.entrySet()) {
            size += entry.getKey().length + entry.getValue().length;
        }
        check(ByteCoder.decode(key), size);
    }

    /**
     * The whole map is encoded first and checked as one size. On success the encoded map is
     * returned for writing. For example, {"ab": "cde"} counts 2 + 3 = 5 bytes.
     */
    public Map<byte[], byte[]> checkAndEncodeMapValue(String type, Map<String, String> keyValues) {
        Map<byte[], byte[]> hash = new HashMap<>(keyValues.size());
        keyValues.forEach((k, v) -> hash.put(encode(k), encode(v)));
        checkByteMapValue(encode(type), hash);
        return hash;
    }

    /**
     * The size is taken as given, so the caller decides what it measures.
     */
    public void checkListSize(String key, int size) {
        check(key, size);
    }

    private void check(String key, long size) {
        // The region's own setting wins over the global one. When neither is set, or a setting is
        // not a number, Long.getLong falls back, ending at Long.MAX_VALUE, which no size exceeds.
        long limit = Long.getLong(LIMIT_STR + "." + region, Long.getLong(LIMIT_STR, Long.MAX_VALUE));
        // A size equal to the limit passes. For example, with a limit of 1024, a size of 1025
        // throws.
        if (size > limit) {
            throw new KDException(BosErrorCode.systemError, "cache value over limit", region, key, size);
        }
    }
}
