/*
 * Supplies AbstractRedisModelCacheStorage with a distributed sessionless cache from the common
 * cache factory. The cache is named "formmodel-bigobject" or "formmodel" by the big-object flag
 * and is created with a DistributeCacheHAPolicy built from (true, true).
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class RedisModelCacheStorage extends AbstractRedisModelCacheStorage {

    /**
     * Final and set once in the constructor, so getCache() returns the same cache for the object's
     * whole life.
     */
    private final DistributeSessionlessCache cache;

    public RedisModelCacheStorage(boolean isBigObject) {
        if (isBigObject) {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formmodel-bigobject",
                new DistributeCacheHAPolicy(true, true));
        } else {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formmodel",
                new DistributeCacheHAPolicy(true, true));
        }
    }

    @Override
    DistributeSessionlessCache getCache() {
        return this.cache;
    }
}
