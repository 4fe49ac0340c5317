/*
 * Reads the page-cache and model-cache storage types from JVM system properties, falling back to
 * "redis" when a property is unset.
 */
package kd.bos.cache.domain;

/**
 * <p>
 * 功能概述:内部简单配置项
 */
public class Configs {

    /**
     * 默认是按redis来存
     */
    public static String getPageCacheType() {
        return System.getProperty("bos.pageCache.storeType", "redis");
    }

    /**
     * 默认是按redis来存
     */
    public static String getModelCacheType() {
        return System.getProperty("bos.modelCache.storeType", "redis");
    }
}
