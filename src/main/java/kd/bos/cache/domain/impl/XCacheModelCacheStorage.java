/*
 * Backs AbstractRedisModelCacheStorage with an XCacheSessionlessCache constructed directly. It is
 * named "formmodel-bigobject" or "formmodel" depending on the big-object flag.
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.XCacheSessionlessCache;

public class XCacheModelCacheStorage extends AbstractRedisModelCacheStorage {

    /**
     * Final and set in the constructor, so it is ready before any forwarded call.
     */
    private final DistributeSessionlessCache cache;

    public XCacheModelCacheStorage(boolean isBigObject) {
        if (isBigObject) {
            cache = new XCacheSessionlessCache("formmodel-bigobject");
        } else {
            cache = new XCacheSessionlessCache("formmodel");
        }
    }

    @Override
    DistributeSessionlessCache getCache() {
        return this.cache;
    }
}
