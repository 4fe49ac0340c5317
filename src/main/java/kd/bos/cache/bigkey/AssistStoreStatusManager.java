/*
 * Tracks whether a big map or list has moved from the distributed cache into a BigKeyStorage,
 * using a status entry in the cache whose key is a prefix plus the map type or list key. A
 * migration writes the in-migration status, copies the data in batches, writes the in-reference
 * status with the data timeout and then removes the original cache entry. Readers call
 * isMapInAssistStore or isListInAssistStore, which can poll while a migration runs.
 */
package kd.bos.cache.bigkey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bigkey.store.BigKeyStorage;

public class AssistStoreStatusManager {


    private DistributeSessionlessCache cache;
    private BigKeyStorage bigKeyStorage;

    /**
     * Status keys are these prefixes followed by the name, e.g. ":key-ref-map:" + "orders"; map
     * and list status are kept apart, so one name can have both.
     */
    public static final String KEY_REF_PREFIX = ":key-ref-";
    public static final String MAP_PREFIX = KEY_REF_PREFIX + "map:";
    public static final String LIST_PREFIX = KEY_REF_PREFIX + "list:";

    /**
     * Values stored under a status key; they are compared by exact string equality, and any other
     * value is treated as not migrated.
     */
    public static class Status {
        public static final String IN_REF = "ref:Idx";
        public static final String IN_MIGRATION = "in_migration." + IN_REF;
    }

    public AssistStoreStatusManager(DistributeSessionlessCache cache, BigKeyStorage bigKeyStorage) {
        this.cache = cache;
        this.bigKeyStorage = bigKeyStorage;
    }


    public boolean isMapInAssistStore(String key, boolean waitWhenInMigrate) {
        return isKeyInAssistStore(getKey(key, MAP_PREFIX), waitWhenInMigrate);
    }

    public boolean isListInAssistStore(String key, boolean waitWhenInMigrate) {
        return isKeyInAssistStore(getKey(key, LIST_PREFIX), waitWhenInMigrate);
    }

    /**
     * Polls the status key: IN_REF means migrated, an unknown value means not migrated, and
     * IN_MIGRATION either returns false at once or sleeps 100 ms (100,000,000 ns) and reads again.
     * Since the in-migration entry expires after maxMigrationWaitTime, a stalled migration leaves
     * a null status, which answers true once at least two sleeps have happened (i of 2 or more)
     * and false if the key is absent on the first or second read.
     */
    private boolean isKeyInAssistStore(String realKey, boolean waitWhenInMigrate) {

        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            String status = cache.get(realKey);
            if (status == null) {
                //状态不存在：仅在已多次等待迁移后才认为在辅助存储中
                return i > 1;
            } else if (status.equals(Status.IN_REF)) {
                return true;
            } else if (status.equals(Status.IN_MIGRATION)) {
                if (!waitWhenInMigrate) {
                    return false;
                }
                //如果获取到迁移状态，则等待
                LockSupport.parkNanos(100 * 1000 * 1000L);
            } else {
                return false;
            }
        }
        return false;
    }

    private String getKey(String key, String prefix) {
        return prefix + key;
    }

    /**
     * 将缓存中 map 尚未在辅助存储中的字段分批迁移到辅助存储，完成后删除缓存中的旧数据
     */
    public void migrationMap(String type, int timeoutSeconds) {

        // Read before the status change, so fields already in the assist store are not copied
        // again.
        List<String> assistMapKeys = bigKeyStorage.getKeys(type);

        // 设置为 in migration 状态
        setInMigrationStatus(MAP_PREFIX, type);

        Set<String> assistMapKeysSet = new HashSet<>(assistMapKeys);
        List<String> cachedKeys = cache.getKeys(type);
        List<String> resultKeys = new ArrayList<>();
        for (String key : cachedKeys) {
            if (!assistMapKeysSet.contains(key)) {
                resultKeys.add(key);
                // Flushes every maxMigrationBatchSize missing fields (default 100): 250 missing
                // fields go out as 100, 100, then the remaining 50 after the loop.
                if (resultKeys.size() >= Configs.maxMigrationBatchSize()) {
                    moveMap(type, resultKeys, timeoutSeconds);
                    resultKeys.clear();
                }
            }
        }
        if (!resultKeys.isEmpty()) {
            moveMap(type, resultKeys, timeoutSeconds);
        }
        // 设置迁移完成状态
        setFinishMigrationStatus(MAP_PREFIX, type, timeoutSeconds);
        // remove 旧数据
        cache.remove(type);
    }

    /**
     * Fetches the batch with one hmget on encoded field names and relies on the result list lining
     * up with the request order; fields whose value is null are dropped, and nothing is written
     * when the whole batch comes back empty.
     */
    private void moveMap(String type, List<String> resultKeys, int timeoutSeconds) {
        if (resultKeys == null || resultKeys.isEmpty()) {
            return;
        }

        List<byte[]> resultBKeys = resultKeys.stream().map(k -> ByteCoder.encode(k)).collect(Collectors.toList());

        List<byte[]> cachedData = cache.hmget(type, resultBKeys.toArray(new byte[0][]));
        Map<byte[], byte[]> resultMap = new HashMap<>(8);
        for (int i = 0; i < resultBKeys.size(); i++) {
            byte[] value = cachedData.get(i);
            if (value != null) {
                resultMap.put(resultBKeys.get(i), value);
            }
        }

        if (!resultMap.isEmpty()) {
            bigKeyStorage.hmset(type, resultMap, timeoutSeconds);
        }
    }

    private void setFinishMigrationStatus(String prefix, String type, int timeoutSeconds) {
        String realKey = getKey(type, prefix);
        // Also used to refresh expiry: rewriting IN_REF with a new timeout is all resetMapExpire
        // and resetListExpire do.
        cache.put(realKey, Status.IN_REF, timeoutSeconds);
    }

    private void setInMigrationStatus(String prefix, String type) {
        String realKey = getKey(type, prefix);
        // The in-migration marker lives only maxMigrationWaitTime (default 10), which bounds how
        // long polling readers keep waiting if a migration never finishes.
        cache.put(realKey, Status.IN_MIGRATION, Configs.maxMigrationWaitTime());
    }

    /**
     * Clears both map and list status for the name, so later checks report it as not migrated.
     */
    public void removeStatus(String type) {
        String realKey = getKey(type, MAP_PREFIX);
        cache.remove(realKey);

        realKey = getKey(type, LIST_PREFIX);
        cache.remove(realKey);
    }

    /**
     * Does not copy the cached list: the supplied values replace the list in storage, the old
     * cache entry is then dropped, and the size reported by resetList is returned.
     */
    public int migrationAndResetList(String key, String[] values, int timeoutSeconds) {
        setInMigrationStatus(LIST_PREFIX, key);

        int listSize = bigKeyStorage.resetList(key, values, timeoutSeconds);

        setFinishMigrationStatus(LIST_PREFIX, key, timeoutSeconds);
        cache.remove(key);

        return listSize;
    }

    public int migrationList(String key, int timeoutSeconds, Supplier<Integer> sizeSupplier) {
        setInMigrationStatus(LIST_PREFIX, key);

        int listLength = cache.getListLength(key);

        int listSize = 0;
        int batchSize = Configs.maxMigrationBatchSize();
        // Copies in windows of batchSize by start index: a list of 230 with batch 100 reads
        // (0,100), (100,100), (200,100); listSize keeps only the last addList result.
        for (int i = 0; i < listLength; i = i + batchSize) {
            String[] cacheLs = cache.getList(key, i, batchSize);
            if (cacheLs.length > 0) {
                listSize = bigKeyStorage.addList(key, cacheLs, timeoutSeconds);
            }
        }
        // The supplier is asked after copying and before the finished status; a negative answer
        // falls back to the last addList result.
        int getSize = sizeSupplier.get().intValue();


        setFinishMigrationStatus(LIST_PREFIX, key, timeoutSeconds);
        cache.remove(key);
        return getSize >= 0 ? getSize : listSize;
    }


    public void resetMapExpire(String type, int timeoutSeconds) {
        setFinishMigrationStatus(MAP_PREFIX, type, timeoutSeconds);
    }


    public void resetListExpire(String type, int timeoutSeconds) {
        setFinishMigrationStatus(LIST_PREFIX, type, timeoutSeconds);
    }


}
