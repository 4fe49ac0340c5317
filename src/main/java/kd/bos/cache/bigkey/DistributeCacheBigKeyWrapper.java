/*
 * Wraps a distributed cache so that oversized values go to a separate big key storage while the
 * cache keeps only a marker or a status record. A plain string or byte value above the string
 * threshold is written to storage, and the cache gets a reference marker that reads follow. Hash
 * and list writes are sized by a running per-key estimate kept in this JVM. Once a write would
 * push that estimate past the collection threshold, the data goes to storage and the status
 * manager migrates the key. Hash reads try the cache first and fall back to storage only on a miss
 * for a flagged key, while list reads check the flag first.
 */
package kd.bos.cache.bigkey;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import kd.bos.cache.AbstractDistributeCacheWrapper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bigkey.store.BigKeyStorage;
import kd.bos.cache.redis.CacheValueLimiter;
import kd.bos.cache.redis.SizeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class DistributeCacheBigKeyWrapper extends AbstractDistributeCacheWrapper {

    private final DistributeSessionlessCache cache;

    private final BigKeyStorage bigKeyStorage;

    private final AssistStoreStatusManager manager;

    // Marker stored in the cache when the real value lives in the big key storage
    private static final String REF_VALUE = "ref:db";

    /**
     * Byte form of the marker, compared with Arrays.equals in getByteValue and written as the
     * cache value for byte puts; the shared array must stay unmodified.
     */
    private static final byte[] BYTES_OF_REF_VALUE = REF_VALUE.getBytes(StandardCharsets.UTF_8);

    private static Log log = LogFactory.getLog(DistributeCacheBigKeyWrapper.class);

    private final String region;

    // Estimated accumulated size of each collection key written to the cache
    private Cache<String, AtomicLong> keySizeCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();

    private final CacheValueLimiter cacheValueLimiter;

    /**
     * The manager is built on the same cache and storage, so a key's moved-to-storage status lives
     * in the cache beside the ordinary entries.
     */
    DistributeCacheBigKeyWrapper(String region, DistributeSessionlessCache cache, BigKeyStorage bigKeyStorage) {
        this.region = region;
        this.cache = cache;
        this.bigKeyStorage = bigKeyStorage;
        this.manager = new AssistStoreStatusManager(this.cache, bigKeyStorage);
        this.cacheValueLimiter = CacheValueLimiter.getLimiter(this.region);
    }

    public DistributeCacheBigKeyWrapper(String region, DistributeSessionlessCache cache) {
        this(region, cache, BigKeyStorageFactory.getStorage(region));
    }

    @Override
    protected DistributeSessionlessCache getOriginCache() {
        return cache;
    }

    /**
     * The timeout is truncated to whole seconds, and zero or less falls back to the default; for
     * example, 500 milliseconds gives 0 seconds and therefore the default timeout.
     */
    private int toExpireTime(int timeout, TimeUnit timeUnit) {
        int expire = (int) timeUnit.toSeconds(timeout);
        if (expire <= 0) {
            expire = getDefaultTimeout();
        }
        return expire;
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        // The value is encoded once to measure its size; the small path still hands the original
        // string and time unit to the cache.
        byte[] bytes = ByteCoder.encode(value);
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        if (bytes.length > Configs.stringBigKeySize()) {
            // The limiter check runs only on the big path, before anything is written, so a
            // rejected value leaves both stores untouched.
            cacheValueLimiter.checkByteValue(ByteCoder.encode(key), bytes);
            try (BigKeyInspect ignored = BigKeyInspect.create(key, bytes.length, "putString")) {
                bigKeyStorage.put(key, bytes, timeoutSeconds);
            }
            // The marker is written only after the storage put returns, so a reader that sees the
            // marker can find the value; if the storage write throws, the cache is not changed.
            cache.put(key, BYTES_OF_REF_VALUE, timeoutSeconds);
        } else {
            cache.put(key, value, timeout, timeUnit);
        }
    }

    @Override
    public String get(String key) {
        String value = cache.get(key);
        // Any cached string equal to the marker is resolved through storage; a null is returned as
        // a miss.
        if (value != null && value.equals(REF_VALUE)) {
            return bigKeyStorage.get(key);
        }
        return value;
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        if (value.length > Configs.stringBigKeySize()) {
            cacheValueLimiter.checkByteValue(ByteCoder.encode(key), value);
            try (BigKeyInspect ignored = BigKeyInspect.create(key, value.length, "putBytes")) {
                bigKeyStorage.put(key, value, timeoutSeconds);
            }
            cache.put(key, BYTES_OF_REF_VALUE, timeoutSeconds);
        } else {
            cache.put(key, value, timeoutSeconds);
        }
    }

    @Override
    public byte[] getByteValue(String key) {
        byte[] value = cache.getByteValue(key);
        // Arrays.equals returns false when the cached value is null, so a miss returns null
        // without touching storage.
        if (Arrays.equals(value, BYTES_OF_REF_VALUE)) {
            return bigKeyStorage.getByteValue(key);
        }
        return value;
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        // Once the map is flagged as moved, every later field write goes straight to storage, and
        // the status expiry is refreshed first.
        if (manager.isMapInAssistStore(key, true)) {
            cacheValueLimiter.checkByteMapItemValue(key, field, value);
            manager.resetMapExpire(key, timeoutSeconds);
            bigKeyStorage.hset(key, field, value, timeoutSeconds);
            return;
        }
        // The new entry's size is added to the running estimate; for example, with the estimate at
        // 900, a 10-byte field and a 200-byte value give 1110, which is compared against the
        // collection threshold.
        AtomicLong tsize = getKeySize(key);
        int size = field.length + value.length;
        long asize = size + tsize.get();
        if (asize > Configs.collectionsBigKeySize()) {
            cacheValueLimiter.checkByteMapItemValue(key, field, value);
            try (BigKeyInspect ignored = BigKeyInspect.create(key, asize, "hset")) {
                bigKeyStorage.hset(key, field, value, timeoutSeconds);
            }
            // The entry that crossed the threshold is written to storage first, then the manager
            // migrates the key. The counter is not updated on this path.
            manager.migrationMap(key, timeoutSeconds);
        } else {
            // The counter grows only for writes kept in the cache and counts bytes written, not
            // net size. Rewriting the same field counts twice, and removals never shrink it.
            tsize.addAndGet(size);
            cache.hset(key, field, value, timeoutSeconds);
        }
    }

    private AtomicLong getKeySize(String key) {
        // Created atomically, so writers racing on a new key share one counter.
        return keySizeCache.asMap().computeIfAbsent(key, k -> new AtomicLong(0));
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
        // A null or empty map is a no-op and does not refresh any expiry.
        if (hash == null || hash.isEmpty()) {
            return;
        }
        if (manager.isMapInAssistStore(key, true)) {
            cacheValueLimiter.checkByteMapValue(ByteCoder.encode(key), hash);
            manager.resetMapExpire(key, timeoutSeconds);
            bigKeyStorage.hmset(key, hash, timeoutSeconds);
            return;
        }
        // AtomicInteger serves as a mutable holder that the forEach lambda can update.
        AtomicInteger size = new AtomicInteger(0);
        hash.forEach((k, v) -> size.addAndGet(k.length + v.length));
        AtomicLong tsize = getKeySize(key);
        long asize = size.get() + tsize.get();
        if (asize > Configs.collectionsBigKeySize()) {
            cacheValueLimiter.checkByteMapValue(ByteCoder.encode(key), hash);
            try (BigKeyInspect ignored = BigKeyInspect.create(key, asize, "hmset")) {
                bigKeyStorage.hmset(key, hash, timeoutSeconds);
            }
            manager.migrationMap(key, timeoutSeconds);
        } else {
            tsize.addAndGet(size.get());
            cache.hmset(key, hash, timeoutSeconds);
        }
    }

    @Override
    public void put(String type, Map<String, String> keyValuesMap, int timeout, TimeUnit timeUnit) {
        if (keyValuesMap == null || keyValuesMap.isEmpty()) {
            return;
        }
        // The limiter validates and encodes every entry up front; the result then goes through
        // hmset, so the same sizing and migration rules apply.
        Map<byte[], byte[]> byteKeyValuesMap = cacheValueLimiter.checkAndEncodeMapValue(type, keyValuesMap);
        hmset(type, byteKeyValuesMap, toExpireTime(timeout, timeUnit));
    }


    @Override
    public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        byte[] keyBytes = cacheValueLimiter.encode(key);
        byte[] valueBytes = cacheValueLimiter.encode(value);
        // Routing through hset applies the same sizing and migration rules as byte writes.
        hset(type, keyBytes, valueBytes, toExpireTime(timeout, timeUnit));
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        byte[] bytes = cache.hget(key, field);
        // Storage is consulted only on a cache miss, so a field that is still present in the cache
        // is served from there.
        if (bytes == null && manager.isMapInAssistStore(key, false)) {
            return bigKeyStorage.hget(key, field);
        }
        return bytes;
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        Map<byte[], byte[]> map = cache.hgetAll(key);
        // A non-empty cache map is returned as is, and so is a null or empty result for a key that
        // is not flagged; only an empty result for a flagged map falls back to storage.
        if ((map != null && !map.isEmpty()) ||
                !manager.isMapInAssistStore(key, false)) {
            return map;
        }
        return bigKeyStorage.hgetAll(key);
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        List<byte[]> l = cache.hmget(key, fields);
        // The fallback triggers only when every requested field is null; a partial hit is served
        // entirely from the cache.
        if (isAllBytesReturnNull(l) && manager.isMapInAssistStore(key, false)) {
            return bigKeyStorage.hmget(key, fields);
        }
        return l;
    }

    /**
     * A null list or an empty list both count as all-null.
     */
    private boolean isAllBytesReturnNull(List<byte[]> values) {
        if (values == null) {
            return true;
        }
        for (byte[] each : values) {
            if (each != null) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllReturnNull(List<String> values) {
        if (values == null) {
            return true;
        }
        for (String each : values) {
            if (each != null) {
                return false;
            }
        }
        return true;
    }


    @Override
    public String get(String key, String field) {
        String str = cache.get(key, field);
        if (str == null && manager.isMapInAssistStore(key, false)) {
            return bigKeyStorage.get(key, field);
        }
        return str;
    }

    @Override
    public List<String> get(String type, String[] keys) {
        List<String> l = cache.get(type, keys);
        if (isAllReturnNull(l) && manager.isMapInAssistStore(type, false)) {
            return bigKeyStorage.get(type, keys);
        }
        return l;
    }

    @Override
    public Map<String, String> getAll(String type) {
        Map<String, String> map = cache.getAll(type);
        if ((map != null && !map.isEmpty()) || !manager.isMapInAssistStore(type, false)) {
            return map;
        }
        return bigKeyStorage.getAll(type);
    }

    @Override
    public void remove(String key) {
        // The || short-circuits, so the list status is checked only when the key is not flagged as
        // a map. A flagged key has its status cleared and its storage data removed; any other key
        // is removed from the cache.
        if (manager.isMapInAssistStore(key, true) || manager.isListInAssistStore(key, true)) {
            manager.removeStatus(key);
            bigKeyStorage.remove(key);
        } else {
            cache.remove(key);
        }
    }

    @Override
    public void remove(String[] keys) {
        // Each key is routed on its own, so one array can mix moved and cached keys.
        for (String key : keys) {
            remove(key);
        }
    }


    @Override
    public void remove(String type, String key) {
        // Field removals from a moved map go to storage only, and the size estimate is left
        // unchanged.
        if (manager.isMapInAssistStore(type, true)) {
            bigKeyStorage.remove(type, key);
        } else {
            cache.remove(type, key);
        }
    }

    @Override
    public void remove(String type, String[] keys) {
        if (manager.isMapInAssistStore(type, true)) {
            bigKeyStorage.remove(type, keys);
        } else {
            cache.remove(type, keys);
        }
    }

    /**
     * Removes the whole key, with the same routing as remove(String).
     */
    public void removeType(String type) {
        remove(type);
    }

    @Override
    public boolean contains(String type) {
        if (manager.isMapInAssistStore(type, false)) {
            return bigKeyStorage.contains(type);
        }
        return cache.contains(type);
    }

    @Override
    public boolean contains(String type, String key) {
        if (manager.isMapInAssistStore(type, false)) {
            return bigKeyStorage.contains(type, key);
        }
        return cache.contains(type, key);
    }

    @Override
    public List<String> getKeys(String type) {
        if (manager.isMapInAssistStore(type, false)) {
            return bigKeyStorage.getKeys(type);
        }
        return cache.getKeys(type);
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        if (manager.isMapInAssistStore(type, false)) {
            return bigKeyStorage.getKeysWithPrefix(type, prefix);
        }
        return cache.getKeysWithPrefix(type, prefix);
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        if (log.isDebugEnabled()) {
            // A fresh exception is built only to log the caller's stack trace at debug level.
            log.debug("[bigkeystorage] keys:" + prefix + "," + ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
        }
        // The set merges cache keys with originals recovered from reference keys, removing
        // duplicates.
        Set<String> keysInCache = new HashSet<>(cache.getKeysWithPrefix(prefix));
        // Keys moved to the big key storage are tracked by reference keys in the cache
        List<String> refKeys = cache.getKeysWithPrefix(AssistStoreStatusManager.KEY_REF_PREFIX);
        // A reference key is MAP_PREFIX or LIST_PREFIX followed by the original key; for example,
        // MAP_PREFIX + "user:1" yields "user:1", which is kept if it starts with the requested
        // prefix. A reference key with neither prefix is compared as it is.
        for (String each : refKeys) {
            String originalKey = each;
            if (each.startsWith(AssistStoreStatusManager.MAP_PREFIX)) {
                originalKey = each.substring(AssistStoreStatusManager.MAP_PREFIX.length());
            } else if (each.startsWith(AssistStoreStatusManager.LIST_PREFIX)) {
                originalKey = each.substring(AssistStoreStatusManager.LIST_PREFIX.length());
            }
            if (originalKey.startsWith(prefix)) {
                keysInCache.add(originalKey);
            }
        }
        return new ArrayList<>(keysInCache);
    }

    @Override
    public int addList(String key, String[] values) {
        return this.addList(key, values, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        // AtomicLong is only a holder for the size that SizeUtils computes for the values.
        AtomicLong size = new AtomicLong(SizeUtils.size(values));
        if (manager.isListInAssistStore(key, true)) {
            // For a moved list, the expiry is refreshed and the size limit checked before storage
            // replaces the contents.
            int timeoutSeconds = toExpireTime(timeout, timeUnit);
            manager.resetListExpire(key, timeoutSeconds);
            cacheValueLimiter.checkListSize(key, size.intValue());
            return bigKeyStorage.resetList(key, values, timeoutSeconds);
        } else {
            AtomicLong tsize = getKeySize(key);
            long asize = size.get() + tsize.get();
            // The estimate adds the new values to the old total even though a reset replaces the
            // list, so repeated resets keep raising it.
            if (asize > Configs.collectionsBigKeySize()) {
                cacheValueLimiter.checkListSize(key, size.intValue());
                try (BigKeyInspect ignored = BigKeyInspect.create(key, asize, "resetList")) {
                    // The manager migrates the key and resets the list in one call, and that
                    // call's count is returned; the counter is not updated.
                    return manager.migrationAndResetList(key, values, toExpireTime(timeout, timeUnit));
                }
            } else {
                tsize.addAndGet(size.get());
                // The original timeout and unit are passed through, and the cache applies them
                // itself.
                return cache.resetList(key, values, timeout, timeUnit);
            }
        }
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        AtomicLong size = new AtomicLong(SizeUtils.size(values));
        if (manager.isListInAssistStore(key, true)) {
            int timeoutSeconds = toExpireTime(timeout, timeUnit);
            manager.resetListExpire(key, timeoutSeconds);
            cacheValueLimiter.checkListSize(key, size.intValue());
            return bigKeyStorage.addList(key, values, timeoutSeconds);
        }

        AtomicLong tsize = getKeySize(key);
        long asize = size.get() + tsize.get();
        if (asize > Configs.collectionsBigKeySize()) {
            cacheValueLimiter.checkListSize(key, size.intValue());
            // The supplier is not run here; the manager runs it as part of migration, and
            // migrationList's result is returned.
            Supplier<Integer> c = () -> {
                try (BigKeyInspect ignored = BigKeyInspect.create(key, asize, "addList")) {
                    return bigKeyStorage.addList(key, values, toExpireTime(timeout, timeUnit));
                }
            };
            return manager.migrationList(key, toExpireTime(timeout, timeUnit), c);
        }
        tsize.addAndGet(size.get());
        return cache.addList(key, values, timeout, timeUnit);
    }

    @Override
    public int insertList(String key, int index, String[] values) {
        AtomicLong size = new AtomicLong(SizeUtils.size(values));
        if (manager.isListInAssistStore(key, true)) {
            cacheValueLimiter.checkListSize(key, size.intValue());
            bigKeyStorage.insertList(key, index, values);
            // Returns the number of values inserted rather than a result from storage.
            return values.length;
        } else {
            AtomicLong tsize = getKeySize(key);
            long asize = size.get() + tsize.get();
            if (asize > Configs.collectionsBigKeySize()) {
                cacheValueLimiter.checkListSize(key, size.intValue());
                Supplier<Integer> c = () -> {
                    try (BigKeyInspect ignored = BigKeyInspect.create(key, asize, "insertList")) {
                        bigKeyStorage.insertList(key, index, values);
                        // The supplier yields -1 rather than a count, because storage insertion
                        // returns nothing.
                        return -1;
                    }
                };
                // The default timeout is used because this method takes none.
                return manager.migrationList(key, getDefaultTimeout(), c);
            } else {
                tsize.addAndGet(size.get());
                return cache.insertList(key, index, values);
            }
        }
    }

    @Override
    public void setListObject(String key, int index, String value) {
        AtomicLong size = new AtomicLong(SizeUtils.size(value));
        if (manager.isListInAssistStore(key, true)) {
            cacheValueLimiter.checkListSize(key, size.intValue());
            bigKeyStorage.setListObject(key, index, value);
        } else {
            // Only this single value's size is compared, not the accumulated estimate, and the
            // counter is not updated on either branch.
            if (size.get() > Configs.collectionsBigKeySize()) {
                cacheValueLimiter.checkListSize(key, size.intValue());
                Supplier<Integer> c = () -> {
                    try (BigKeyInspect ignored = BigKeyInspect.create(key, size.intValue(), "setListObject")) {
                        bigKeyStorage.setListObject(key, index, value);
                        return -1;
                    }
                };
                manager.migrationList(key, getDefaultTimeout(), c);
            } else {
                cache.setListObject(key, index, value);
            }
        }
    }

    @Override
    public String[] getList(String key) {
        // List reads check the moved flag before touching the cache, unlike hash reads, which try
        // the cache first.
        if (manager.isListInAssistStore(key, false)) {
            return bigKeyStorage.getList(key);
        } else {
            return cache.getList(key);
        }
    }

    @Override
    public String[] getList(String key, int index, int length) {
        if (manager.isListInAssistStore(key, false)) {
            return bigKeyStorage.getList(key, index, length);
        } else {
            return cache.getList(key, index, length);
        }
    }

    @Override
    public String getListObject(String key, int index) {
        if (manager.isListInAssistStore(key, false)) {
            return bigKeyStorage.getListObject(key, index);
        } else {
            return cache.getListObject(key, index);
        }
    }

    @Override
    public void removeListObject(String key, int index) {
        // Element removals from a moved list go to storage, and the size estimate is left
        // unchanged.
        if (manager.isListInAssistStore(key, true)) {
            bigKeyStorage.removeListObject(key, index);
        } else {
            cache.removeListObject(key, index);
        }
    }

    @Override
    public void removeListObjects(String key, int index, int length) {
        if (manager.isListInAssistStore(key, true)) {
            bigKeyStorage.removeListObjects(key, index, length);
        } else {
            cache.removeListObjects(key, index, length);
        }
    }

    @Override
    public int getListLength(String key) {
        if (manager.isListInAssistStore(key, false)) {
            return bigKeyStorage.getListLength(key);
        } else {
            return cache.getListLength(key);
        }
    }

}
