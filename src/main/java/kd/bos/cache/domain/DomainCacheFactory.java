/*
 * Hands out one shared storage instance per pair of configured store type and big-object flag,
 * with page caches and model caches kept in separate maps. Each call rereads the type from
 * Configs, so a system property changed at runtime makes later calls build and keep a new instance
 * under a new key, while earlier instances stay in the map. The type string picks a Redis, XCache
 * or database-backed implementation.
 */
package kd.bos.cache.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.domain.impl.DbModelCacheStorage;
import kd.bos.cache.domain.impl.DbPageCacheStorage;
import kd.bos.cache.domain.impl.RedisModelCacheStorage;
import kd.bos.cache.domain.impl.RedisPageCacheStorage;
import kd.bos.cache.domain.impl.XCacheModelCacheStorage;
import kd.bos.cache.domain.impl.XCachePageCacheStorage;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DomainCacheFactory {

    private static Map<String, PageCacheStorage> instances = new ConcurrentHashMap<>(2);

    private static Map<String, ModelCacheStorage> instancesForModel = new ConcurrentHashMap<>(2);

    /**
     * 按配置的存储类型获取页面缓存存储
     * 
     * @param isBigObject
     *            是否为大对象存储
     * @return 页面缓存存储
     */
    public static PageCacheStorage getPageCache(boolean isBigObject) {
        String type = Configs.getPageCacheType();
        // The key joins the type with the boolean, e.g. "redis" + true gives "redistrue" and "db"
        // + false gives "dbfalse". ConcurrentHashMap.computeIfAbsent runs the builder at most once
        // per key, so concurrent callers share one instance.
        return instances.computeIfAbsent(type + isBigObject, k -> {
            PageCacheStorage store = null;
            if ("redis".equals(type)) {
                store = new RedisPageCacheStorage(isBigObject);
            } else if ("xcache".equals(type)) {
                store = new XCachePageCacheStorage(isBigObject);
            } else if ("db".equals(type)) {
                store = new DbPageCacheStorage(isBigObject);
            } else {
                // Thrown from inside the mapping function, so computeIfAbsent passes it to the
                // caller and stores no entry. Every later call with the same unsupported type
                // throws again.
                throw new KDException(BosErrorCode.unsupportedConfigType, new Object[]{type});
            }
            return store;
        });
    }

    /**
     * 按配置的存储类型获取模型缓存存储
     * 
     * @param isBigObject
     *            是否为大对象存储
     * @return 模型缓存存储
     */
    public static ModelCacheStorage getModelCache(boolean isBigObject) {
        String type = Configs.getModelCacheType();
        // Keyed the same way as page caches but in its own map, so a page "redistrue" and a model
        // "redistrue" never collide.
        return instancesForModel.computeIfAbsent(type + isBigObject, k -> {
            ModelCacheStorage store = null;
            if ("redis".equals(type)) {
                store = new RedisModelCacheStorage(isBigObject);
            } else if ("xcache".equals(type)) {
                store = new XCacheModelCacheStorage(isBigObject);
            } else if ("db".equals(type)) {
                store = new DbModelCacheStorage(isBigObject);
            } else {
                throw new KDException(BosErrorCode.unsupportedConfigType, new Object[]{type});
            }
            return store;
        });
    }
}
