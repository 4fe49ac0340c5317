package kd.bos.cache.domain;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A page entry holds a map of key names to string values under one pageId. Calling remove with no
 * key names drops the whole entry.
 */
public interface PageCacheStorage {

    /**
     * 返回指定缓存项是否存在
     * 
     * @param pageId
     *            缓存项
     * 
     * @return 指定的缓存项是否存在
     */
    boolean contains(String pageId);

    /***
     * 缓存指定key的value
     * 
     * @param pageId
     *            缓存项
     * @param keyName
     *            缓存项中的key名，精确值
     * @param value
     * @param pageCacheKeyTimeout
     *            过期时间
     * @param timeUnit
     *            过期时间所使用的时间单位
     */
    void put(String pageId, String keyName, String value, int pageCacheKeyTimeout, TimeUnit timeUnit);

    /***
     * 删除缓存项或缓存项中指定的key
     * 
     * @param pageId
     *            缓存项(不能为空)
     * @param keyNames
     *            缓存项中指定的key名称,不传或传空：删除整个缓存项
     */
    void remove(String pageId, String... keyNames);

    /**
     * 缓存多对key-value映射表，过期时间单位为秒
     * 
     * @param pageId
     * @param changes
     * @param pageCacheKeyTimeout
     */
    default void put(String pageId, Map<String, String> changes, int pageCacheKeyTimeout) {
        // Seconds shortcut: a timeout of 30 is passed on as 30 with TimeUnit.SECONDS.
        put(pageId, changes, pageCacheKeyTimeout, TimeUnit.SECONDS);
    }

    /***
     * 缓存model多对key-value映射表
     * 
     * @param pageId
     *            缓存项(不要传空)
     * @param pageCacheKeyTimeout
     * @param timeUnit
     */
    void put(String pageId, Map<String, String> values, int pageCacheKeyTimeout, TimeUnit timeUnit);

    /***
     * 获取缓存项的所有值
     * 
     * @return Map
     */
    Map<String, String> getAll(String pageId);

    /**
     * 指定key过期时间设置
     * 
     * @param pageId
     * @param timeout
     */
    void expireAfter(String pageId, int timeout);

    /***
     * 获取缓存内容值
     * 
     * @param pageId
     *            缓存项
     * @param key
     *            缓存项中的key名，精确值
     */
    String get(String pageId, String key);
}
