package kd.bos.cache.redis;

/**
 * A region's cache on the XCache server, which speaks the Redis protocol; its URL is the setting
 * xcache.url.
 */
public class XCacheSessionlessCache extends RedisSessionlessCache {

    public XCacheSessionlessCache(String region) {
        super(region, "xcache.url");
    }
}
