package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Builds each region's cache once: a Redis cache passed through WrapperBuilder.
 */
public class CacheFactory {

    private static final CacheFactory commonCacheFactory = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return commonCacheFactory;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        DistributeSessionlessCache cache = caches.get(region);
        if (cache == null) {
            // Not computeIfAbsent: wrapping a region may build the "bigkeyRegion" cache through
            // this method on the same thread.
            synchronized (caches) {
                cache = caches.get(region);
                if (cache == null) {
                    cache = WrapperBuilder.wrap(region, new RedisSessionlessCache(region));
                    caches.put(region, cache);
                }
            }
        }
        return cache;
    }
}
