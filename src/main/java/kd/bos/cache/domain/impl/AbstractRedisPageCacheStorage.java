/*
 * Implements PageCacheStorage by forwarding each call to the DistributeSessionlessCache a subclass
 * supplies through getCache(). The Redis and XCache page storages extend it, differing only in the
 * cache they create.
 */
package kd.bos.cache.domain.impl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.domain.PageCacheStorage;

public abstract class AbstractRedisPageCacheStorage implements PageCacheStorage {

    abstract DistributeSessionlessCache getCache();

    @Override
    public boolean contains(String pageId) {
        return getCache().contains(pageId);
    }

    @Override
    public void put(String pageId, String keyName, String value, int pageCacheKeyTimeout, TimeUnit timeUnit) {
        getCache().put(pageId, keyName, value, pageCacheKeyTimeout, timeUnit);
    }

    @Override
    public void remove(String pageId, String... keyName) {
        // A null or empty key list drops the whole page entry through the single-argument remove.
        // Calling remove(pageId) with no key names arrives here as an empty array.
        if (keyName == null || keyName.length == 0) {
            getCache().remove(pageId);
        } else {
            getCache().remove(pageId, keyName);
        }
    }

    @Override
    public void put(String pageId, Map<String, String> values, int pageCacheKeyTimeout, TimeUnit timeUnit) {
        // The timeout and its TimeUnit go through as given. The database storage instead converts
        // them to seconds first.
        getCache().put(pageId, values, pageCacheKeyTimeout, timeUnit);
    }

    @Override
    public Map<String, String> getAll(String pageId) {
        return getCache().getAll(pageId);
    }

    @Override
    public void expireAfter(String pageId, int timeout) {
        getCache().expireAfter(pageId, timeout);
    }

    @Override
    public String get(String pageId, String keyName) {
        return getCache().get(pageId, keyName);
    }
}
