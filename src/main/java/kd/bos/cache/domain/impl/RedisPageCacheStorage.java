/*
 * Supplies AbstractRedisPageCacheStorage with a distributed sessionless cache from the common
 * cache factory. The cache is named "form-pagecache-bigobject" or "form-pagecache" by the
 * big-object flag, and each is created with a DistributeCacheHAPolicy built from (true, true).
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class RedisPageCacheStorage extends AbstractRedisPageCacheStorage {

    /**
     * Final and assigned once in the constructor, so every forwarded call uses this cache.
     */
    private final DistributeSessionlessCache cache;

    public RedisPageCacheStorage(boolean isBigObject) {
        if (isBigObject) {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache-bigobject",
                new DistributeCacheHAPolicy(true, true));
        } else {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache",
                new DistributeCacheHAPolicy(true, true));
        }
    }

    @Override
    DistributeSessionlessCache getCache() {
        return this.cache;
    }
}
