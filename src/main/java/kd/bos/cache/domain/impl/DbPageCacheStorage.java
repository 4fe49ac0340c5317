/*
 * Keeps page entries, each a map of key names to string values, in a database-backed cache under a
 * region chosen by the big-object flag. Every call passes an option with sync set to "true", and
 * timeouts are handed on as whole seconds.
 */
package kd.bos.cache.domain.impl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.domain.PageCacheStorage;
import kd.bos.cache.ha.db.dao.DbCacheImpl;
import kd.bos.dataentity.OperateOption;

public class DbPageCacheStorage implements PageCacheStorage {

    /**
     * A new DbCacheImpl for each storage instance, unlike the model storage, which uses the
     * manager's shared instance.
     */
    private DbCacheImpl cache = new DbCacheImpl();

    private String region;

    private OperateOption option;

    public DbPageCacheStorage(boolean isBigObject) {
        this.region = isBigObject ? "pagecachestore-bigobject" : "pagecachestore";
        this.option = OperateOption.create();
        this.option.setVariableValue("sync", "true");
    }

    @Override
    public boolean contains(String pageId) {
        return cache.contains(region, pageId, option);
    }

    @Override
    public void put(String pageId, String keyName, String value, int pageCacheKeyTimeout, TimeUnit timeUnit) {
        // Any unit is turned into seconds, e.g. 2 MINUTES gives 120. TimeUnit.toSeconds truncates,
        // so 500 MILLISECONDS gives 0.
        cache.put(region, pageId, keyName, value, (int)timeUnit.toSeconds(pageCacheKeyTimeout), option);
    }

    @Override
    public void remove(String pageId, String... keyName) {
        if (keyName == null || keyName.length == 0) {
            // With no key names given, removeType drops the whole page entry. Otherwise only the
            // named keys are removed.
            cache.removeType(region, pageId, option);
        } else {
            cache.remove(region, pageId,keyName, option);
        }
    }

    @Override
    public void put(String pageId, Map<String,String> values, int pageCacheKeyTimeout, TimeUnit timeUnit) {
        cache.put(region, pageId, values, (int)timeUnit.toSeconds(pageCacheKeyTimeout), option);
    }

    @Override
    public Map<String,String> getAll(String pageId) {
        return cache.getAll(region, pageId, option);
    }

    @Override
    public void expireAfter(String pageId, int timeout) {
        cache.expireAfter(region, pageId, timeout , option);
    }

    @Override
    public String get(String pageId, String keyName) {
        return cache.get(region, pageId, keyName, option);
    }
}
