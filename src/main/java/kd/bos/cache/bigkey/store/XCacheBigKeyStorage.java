/*
 * Gives the shared cache base class an XCache sessionless cache fixed to REGION; the region passed
 * to the constructor is only stored and returned by getRegion, not used to pick the cache.
 */
package kd.bos.cache.bigkey.store;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.XCacheSessionlessCache;

public class XCacheBigKeyStorage  extends AbstractReidsBigKeyStorage {
    public static final String REGION = "bigkeyRegion";
    private String region;

    private DistributeSessionlessCache cache = new XCacheSessionlessCache(REGION);

    public XCacheBigKeyStorage(String region) {
        super();
        this.region = region;
    }

    @Override
    DistributeSessionlessCache getCache() {
        return cache;
    }

    public String getRegion() {
        return region;
    }
}
