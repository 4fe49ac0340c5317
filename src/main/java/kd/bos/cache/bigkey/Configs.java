/*
 * Centralises the big-key feature's settings, most read from JVM system properties on every call,
 * so they can change at runtime. The exceptions are the region allow-list, parsed once in the
 * static initializer, and the cache key prefix, built from the cluster name when the class loads.
 * Size limits are clamped to a floor, and isEnableBigKeyManager combines a per-region switch, a
 * global switch and the allow-list.
 */
package kd.bos.cache.bigkey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;

public class Configs {

    public static final String STORE_TYPE_OF_DB = "db";
    public static final String STORE_TYPE_OF_REDIS = "redis";
    public static final String STORE_TYPE_OF_XCACHE = "xcache";
    public static final String STORE_TYPE_OF_STANDBY = "standby";

    public static final String BIGKEYCACHECACHEKEY_PREFIX = Instance.getClusterName() + "_bigkey_";

    public static final String TYPEANDKEYSPLIT = "_[@]_";

    private static final String ALLREGIONSENABLE_STR = "bos.cache.bigkey.allregions.enable";
    private static final String SUPPORTREGIONSENABLE_STR = "bos.cache.bigkey.regions";
    private static final String ISSINGLEITEMWRAPPER_STR = "bos.cache.bigkey.isSingleItemWrapper";

    private static final String BIGKEY_STRING_LENGTH = "bos.cache.bigkey.string.length";
    private static final String BIGKEY_SINGLEITEM_LENGTH = "bos.cache.bigkey.singleItem.length";
    private static final String BIGKEY_COLLECTIONS_LENGTH = "bos.cache.bigkey.collections.length";

    private static final int DEFAULT_BIGKEY_LENGTH = 1024 * 1024; //1M
    private static final int DEFAULT_SINGLEITEM_LENGTH = 1024 * 10; //10K
    /**
     * Length of "-9223372036854775808" (20) plus one, so every size limit below is at least 21.
     */
    private static final int MIN_BIGKEY_LENGTH = String.valueOf(Long.MIN_VALUE).length() + 1;

    private static final String STORETYPE_STR = "bos.cache.bigkey.storetype";

    private static final String BIGKEYCHECKCYCLEPERIOD_STR = "bos.cache.dbcache.check.periodseconds";
    private static final long DEFAULT_DBCACHE_CHECK_PERIOD_SECONDS = TimeUnit.MINUTES.toSeconds(2);

    private static final String MAXMIGRATIONWAITTIME_STR = "bos.cache.bigkey.migration.maxwaittime";

    private static final String SLAVETASKQUEUESIZE_STR = "bos.cache.bigkey.slave.task.queue.size";

    private static final Set<String> supportBigkeyRegions = new HashSet<>(2);

    static {

        String s = System.getProperty(SUPPORTREGIONSENABLE_STR);
        if (s != null && s.length() > 0) {
            s = s.toLowerCase();
            // Lowercases, then splits on commas or semicolons without trimming: "Base;IMC" gives
            // {base, imc}, but "a, b" stores " b".
            String[] regions = s.split(",|;");
            supportBigkeyRegions.addAll(Arrays.asList(regions));
        }
    }

    /**
     * Checks in order: null region, per-region disable, presence of the all-regions property, its
     * value, then the allow-list. The all-regions property must be set even to use the list: with
     * it set to false and regions "base", region "BASE" is enabled, while with it unset nothing
     * is.
     */
    public static boolean isEnableBigKeyManager(String region) {
        if(region  == null){
            return false;
        }
        if(regionDisable(region)){
            // 有可能存在依然维护 参数，但是通过参数禁用的 场景，在参数配置时需要注意
            return false;
        }
        if (null == System.getProperty(ALLREGIONSENABLE_STR)){
            return false;
        }
        if (Boolean.getBoolean(ALLREGIONSENABLE_STR)) {
            return true;
        }

        return supportBigkeyRegions.contains(region.toLowerCase());
    }

    private static boolean regionDisable(String region) {
        // Only imc is disabled by default and needs bos.cache.bigkey.disableregion.imc=false to be
        // enabled; the property name uses the region exactly as passed, while the imc test ignores
        // case.
        String defalutValue = region.equalsIgnoreCase("imc")?Boolean.TRUE.toString():Boolean.FALSE.toString();
        if (Boolean.TRUE.toString().equals(
                System.getProperty("bos.cache.bigkey.disableregion." + region, defalutValue))) {
            return true;
        }
        return false;
    }


    public static int stringBigKeySize() {
        // Integer.getInteger falls back to the 1 MiB default when the property is missing or not a
        // number; a configured 5 is raised to 21.
        return Math.max(Integer.getInteger(BIGKEY_STRING_LENGTH, DEFAULT_BIGKEY_LENGTH).intValue(), MIN_BIGKEY_LENGTH);
    }


    public static int collectionsBigKeySize() {
        return Math.max(
                Integer.getInteger(BIGKEY_COLLECTIONS_LENGTH, DEFAULT_BIGKEY_LENGTH)
                , MIN_BIGKEY_LENGTH);
    }

    public static int maxMigrationWaitTime() {
        // Expiry given to the in-migration status entry, default 10.
        return Integer.getInteger(MAXMIGRATIONWAITTIME_STR, 10);
    }

    public static String getStoreType() {
        return System.getProperty(STORETYPE_STR, STORE_TYPE_OF_REDIS);
    }

    public static long backendTimerDbCacheCyclePeriod() {
        // Shares its property with backendTimerCyclePeriod but defaults to 120 seconds, while that
        // one defaults to 5.
        return Long.getLong(BIGKEYCHECKCYCLEPERIOD_STR, DEFAULT_DBCACHE_CHECK_PERIOD_SECONDS);
    }


    public static boolean isSingleItemWrapper() {
        // Enabled unless the property is set to something other than "true", compared ignoring
        // case.
        return "true".equalsIgnoreCase(System.getProperty(ISSINGLEITEMWRAPPER_STR, "true"));
    }


    public static int singleItemBigKeySize() {
        return Math.max(Integer.getInteger(BIGKEY_SINGLEITEM_LENGTH, DEFAULT_SINGLEITEM_LENGTH).intValue(), MIN_BIGKEY_LENGTH);
    }


    public static long backendTimerCyclePeriod() {
        return Long.getLong(BIGKEYCHECKCYCLEPERIOD_STR, 5);
    }

    public static boolean isBos() {

        // A non-split instance counts as bos; a split one counts only if its app ids include
        // exactly "bos".
        if (!Instance.isAppSplit()) {

            return true;
        }

        String[] appids = Instance.getAppIds();
        if (appids != null) {
            for (String appid : appids) {
                if ("bos".equals(appid)) {
                    return true;
                }
            }

        }
        return false;
    }

    public static int getSlaveTaskQueueSize() {
        return Integer.getInteger(SLAVETASKQUEUESIZE_STR, 100);
    }


    public static int getRestoreMasterBatchSize() {
        return Integer.getInteger("bos.cache.bigkey.restore.master.batchsize", 200);
    }

    public static int maxMigrationBatchSize(){
        // Number of map fields or list elements copied per batch during migration.
        return Integer.getInteger("bos.cache.bigkey.migration.collection.batchsize", 100);
    }

}
