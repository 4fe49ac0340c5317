/*
 * Implements every ModelCacheStorage operation by forwarding it, arguments unchanged, to the
 * DistributeSessionlessCache returned by getCache(). Subclasses only decide how that cache is
 * built. getCache() is called again for each operation, so a subclass must have a usable cache
 * before any method runs, for example by assigning it in its constructor as the Redis and XCache
 * model storages do.
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.domain.ModelCacheStorage;

public abstract class AbstractRedisModelCacheStorage implements ModelCacheStorage {

    /**
     * Package-private, so only classes in this package can extend this class and supply the cache.
     */
    abstract DistributeSessionlessCache getCache();

    @Override
    public void remove(String... entryId) {
        // The varargs array goes to the cache as it is, so several keys are removed in one call.
        getCache().remove(entryId);
    }

    @Override
    public void expireAfter(String entryId, int timeout) {
        getCache().expireAfter(entryId, timeout);
    }

    @Override
    public String get(String entryId) {
        return getCache().get(entryId);
    }

    @Override
    public void put(String entryId, String value, int pageCacheKeyTimeout) {
        // Timeout is in seconds, as ModelCacheStorage documents, and is passed on without
        // conversion.
        getCache().put(entryId, value, pageCacheKeyTimeout);
    }

    @Override
    public String getListObject(String entryCacheKey, int index) {
        return getCache().getListObject(entryCacheKey, index);
    }

    @Override
    public String[] getList(String entryCacheKey, int index, int length) {
        return getCache().getList(entryCacheKey, index, length);
    }

    @Override
    public String[] getList(String entryCacheKey) {
        return getCache().getList(entryCacheKey);
    }

    @Override
    public void addList(String entryCacheKey, String[] strRows, int pageCacheKeyTimeout) {
        getCache().addList(entryCacheKey, strRows, pageCacheKeyTimeout);
    }

    @Override
    public void addList(String entryCacheKey, String[] strRows) {
        getCache().addList(entryCacheKey, strRows);
    }

    @Override
    public int getListLength(String entryCacheKey) {
        return getCache().getListLength(entryCacheKey);
    }

    @Override
    public void insertList(String entryCacheKey, int i, String[] strRows) {
        getCache().insertList(entryCacheKey, i, strRows);
    }

    @Override
    public void removeListObjects(String entryCacheKey, int startIndex, int len) {
        getCache().removeListObjects(entryCacheKey, startIndex, len);
    }

    @Override
    public void setListObject(String entryCacheKey, int i, String value) {
        getCache().setListObject(entryCacheKey, i, value);
    }

    @Override
    public void resetList(String entryCacheKey, String[] strRows, int pageCacheKeyTimeout) {
        // Delegated whole to the cache's own resetList, unlike the database storage, which builds
        // it from remove plus addList.
        getCache().resetList(entryCacheKey, strRows, pageCacheKeyTimeout);
    }
}
