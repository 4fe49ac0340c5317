/*
 * Stores model cache values and lists in a database-backed cache, passing a fixed region and
 * operation option with every call. The region keeps big-object entries apart from normal ones.
 * Every method except resetList maps one-to-one onto the DbCacheImpl call of the same name.
 */
package kd.bos.cache.domain.impl;

import kd.bos.cache.domain.ModelCacheStorage;
import kd.bos.cache.ha.db.dao.DbCacheImpl;
import kd.bos.cache.manage.DBCacheManager;
import kd.bos.dataentity.OperateOption;

public class DbModelCacheStorage implements ModelCacheStorage {

    /**
     * Taken from DBCacheManager.getInstance() rather than created with new as DbPageCacheStorage
     * does. This field initializer runs before the constructor body.
     */
    private DbCacheImpl cache = DBCacheManager.getInstance();

    private String region;

    private OperateOption option;

    public DbModelCacheStorage(boolean isBigObject) {
        // For example, new DbModelCacheStorage(true) reads and writes only region
        // "modelcachestore-bigobject".
        this.region = isBigObject ? "modelcachestore-bigobject" : "modelcachestore";
        this.option = OperateOption.create();
        // Built once per instance and reused unchanged by every call, each of which carries sync
        // set to "true".
        this.option.setVariableValue("sync", "true");
    }

    @Override
    public void remove(String... entryId) {
        cache.remove(region, entryId, option);
    }

    @Override
    public void expireAfter(String entryId, int timeout) {
        cache.expireAfter(region, entryId, timeout, option);
    }

    @Override
    public String get(String entryId) {
        return cache.get(region, entryId, option);
    }

    @Override
    public void put(String entryId, String value, int pageCacheKeyTimeout) {
        cache.put(region, entryId, value, pageCacheKeyTimeout, option);
    }

    @Override
    public String getListObject(String entryCacheKey, int index) {
        return cache.getListObject(region, entryCacheKey, index, option);
    }

    @Override
    public String[] getList(String entryCacheKey, int index, int length) {
        return cache.getList(region, entryCacheKey, index, length, option);
    }

    @Override
    public String[] getList(String entryCacheKey) {
        return cache.getList(region, entryCacheKey, option);
    }

    @Override
    public void addList(String entryCacheKey, String[] strRows, int pageCacheKeyTimeout) {
        cache.addList(region, entryCacheKey, strRows, pageCacheKeyTimeout, option);
    }

    @Override
    public void addList(String entryCacheKey, String[] strRows) {
        cache.addList(region, entryCacheKey, strRows, option);
    }

    @Override
    public int getListLength(String entryCacheKey) {
        return cache.getListLength(region, entryCacheKey, option);
    }

    @Override
    public void insertList(String entryCacheKey, int i, String[] strRows) {
        cache.insertList(region, entryCacheKey, i, strRows, option);
    }

    @Override
    public void removeListObjects(String entryCacheKey, int startIndex, int len) {
        cache.removeListObjects(region, entryCacheKey, startIndex, len, option);
    }

    @Override
    public void setListObject(String entryCacheKey, int i, String value) {
        cache.setListObject(region, entryCacheKey, i, value, option);
    }

    @Override
    public void resetList(String entryCacheKey, String[] strRows, int pageCacheKeyTimeout) {
        // Removing first clears any existing list, so the following addList starts from an empty
        // key rather than adding to old rows. Nothing in this method groups the two calls into one
        // step.
        remove(entryCacheKey);
        addList(entryCacheKey, strRows, pageCacheKeyTimeout);
    }
}
