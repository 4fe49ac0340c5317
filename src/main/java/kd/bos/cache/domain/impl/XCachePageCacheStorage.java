/*
 * Backs AbstractRedisPageCacheStorage with an XCacheSessionlessCache constructed directly. It is
 * named "form-pagecache-bigobject" or "form-pagecache" depending on the big-object flag.
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.XCacheSessionlessCache;

public class XCachePageCacheStorage extends AbstractRedisPageCacheStorage {

    /**
     * Final and set in the constructor, so every forwarded call sees it.
     */
    private final DistributeSessionlessCache cache;

    public XCachePageCacheStorage(boolean isBigObject) {
        if (isBigObject) {
            cache = new XCacheSessionlessCache("form-pagecache-bigobject");
        } else {
            cache = new XCacheSessionlessCache("form-pagecache");
        }

    }

    @Override
    DistributeSessionlessCache getCache() {
        return this.cache;
    }
}
