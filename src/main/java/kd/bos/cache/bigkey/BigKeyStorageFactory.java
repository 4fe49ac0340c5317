/*
 * Hands out one BigKeyStorage per store type and region, chosen from Configs.getStoreType(), and
 * any unrecognised type is served by the Redis implementation.
 */
package kd.bos.cache.bigkey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.bigkey.store.BigKeyStorage;
import kd.bos.cache.bigkey.store.DBBigKeyStorage;
import kd.bos.cache.bigkey.store.RedisBigKeyStorage;
import kd.bos.cache.bigkey.store.StandbyBigKeyStorage;
import kd.bos.cache.bigkey.store.XCacheBigKeyStorage;

public class BigKeyStorageFactory {


    /**
     * Keyed by store type joined to region, e.g. "redis" + "base" gives "redisbase";
     * computeIfAbsent builds each instance at most once, and since the store type is reread on
     * each call, changing the property adds a new instance instead of replacing cached ones.
     */
    private static Map<String, BigKeyStorage> instances = new ConcurrentHashMap<>(1);

    public static BigKeyStorage getStorage(String region) {

        String storeType = Configs.getStoreType();

        return instances.computeIfAbsent(storeType + region, k -> {
            if (Configs.STORE_TYPE_OF_REDIS.equals(storeType)) {
                return new RedisBigKeyStorage(region);
            } else if (Configs.STORE_TYPE_OF_XCACHE.equals(storeType)) {
                return new XCacheBigKeyStorage(region);
            } else if (Configs.STORE_TYPE_OF_DB.equals(storeType)) {
                return new DBBigKeyStorage(region);
            } else if (Configs.STORE_TYPE_OF_STANDBY.equals(storeType)) {
                return new StandbyBigKeyStorage(region);
            } else {
                return new RedisBigKeyStorage(region);
            }
        });
    }

}
