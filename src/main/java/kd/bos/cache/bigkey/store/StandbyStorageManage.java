/*
 * Routes big-key cache traffic between a master store and a standby store, choosing by the
 * master-working flag that MasterStatusManage reports on each call. Reads go to whichever store is
 * current when getReadStorage is called. All writes go through one ComblieWriterStorage, which
 * either writes the master and mirrors the write to the standby on a single background thread, or
 * writes only the standby while the master is down. Each standby write of a value, hash or list
 * also records the key and its expiry in one of three per-cluster hashes on the standby, and
 * restoreMaster later replays the unexpired recorded keys from the standby back into the master in
 * batches.
 */
package kd.bos.cache.bigkey.store;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.cache.bigkey.ByteCoder;
import kd.bos.cache.bigkey.Configs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class StandbyStorageManage {
    private BigKeyStorage master;
    private BigKeyStorage standby;
    private ComblieWriterStorage writerStorage;
    private final MasterStatusManage masterStatusManage;

    private static Log logger = LogFactory.getLog(StandbyStorageManage.class);

    public StandbyStorageManage(String region) {
        master = new XCacheBigKeyStorage(region);
        standby = new RedisBigKeyStorage(region);
        // The supplier reads masterStatusManage only when it is invoked, so it works even though
        // that field is assigned after writerStorage is built, provided no write runs before the
        // constructor returns.
        Supplier<Boolean> supplier = () -> isMasterEnable();
        writerStorage = new ComblieWriterStorage(master, standby, supplier);
        masterStatusManage = new MasterStatusManage(master, standby, writerStorage);
    }

    public BigKeyStorage getWriteStorage() {
        return writerStorage;
    }

    /**
     * The store is chosen at call time; a caller that keeps the returned reference keeps using
     * that store even if the master status changes later.
     */
    public BigKeyStorage getReadStorage() {
        if (isMasterEnable()) {
            return master;
        }
        return standby;
    }

    protected BigKeyStorage getStandbyStorage() {
        return standby;
    }

    protected BigKeyStorage getMasterStorage() {
        return master;
    }

    /**
     * Delegates to MasterStatusManage on every call rather than caching the answer, so both the
     * read choice and the writer follow status changes.
     */
    private boolean isMasterEnable() {
        return masterStatusManage.isMasterWorking();
    }

    /**
     * Write-only facade. While the master works, each write goes to the master on the calling
     * thread and is copied to the standby in the background. Otherwise only the standby is
     * written. Either way the standby records the written key for restoreMaster. Every read
     * method throws, so reads must go through getReadStorage.
     */
    protected static class ComblieWriterStorage implements BigKeyStorage, RestoreMaster {
        private BigKeyStorage master;
        private BigKeyStorage standby;
        private Supplier<Boolean> isMasterEnable;

        /**
         * One worker thread and a FIFO queue with Configs.getSlaveTaskQueueSize() slots apply
         * standby copies in the order they were issued; when the queue is full the rejection
         * handler only logs a warning, so that copy and its key record never reach the standby.
         */
        private ExecutorService pool = ThreadLifeCycleManager
            .wrapExecutorService(new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue(Configs.getSlaveTaskQueueSize()),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "ComblieWriterStorage");
                    }
                }, new RejectedExecutionHandler(){
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        logger.warn("ComblieWriterStorage  rejectedTask of slave");
                    }
                }));

        /**
         * Names of the standby hashes that record written keys: sKeys for plain values, mKeys for
         * hash keys, lKeys for lists, each prefixed with the cluster name so every cluster gets
         * its own set.
         */
        public static final String sKeys_hmap = Instance.getClusterName() + "_skeysbackstore_";
        public static final String mKeys_hmap = Instance.getClusterName() + "_mkeysbackstore_";
        public static final String lKeys_hmap = Instance.getClusterName() + "_lkeysbackstore_";

        public ComblieWriterStorage(BigKeyStorage master, BigKeyStorage standby,
                                    Supplier<Boolean> isMasterEnable) {
            this.master = master;
            this.standby = standby;
            this.isMasterEnable = isMasterEnable;
        }

        @Override
        public void put(String key, byte[] value, int timeoutSeconds) {
            // The flag is read once per call, so a status change between this check and the write
            // does not redirect the write.
            if (isMasterEnable.get()) {
                master.put(key, value, timeoutSeconds);
                // The standby copy and its key record run later on the pool thread; the caller
                // returns as soon as the master write finishes.
                pool.execute(() -> {
                    standby.put(key, value, timeoutSeconds);
                    recordeKey(sKeys_hmap, key, timeoutSeconds);
                });
            } else {
                standby.put(key, value, timeoutSeconds);
                recordeKey(sKeys_hmap, key, timeoutSeconds);
            }
        }

        /**
         * Stores field key mapped to the absolute expiry in epoch seconds as a decimal string,
         * e.g. at 1000s with timeoutSeconds 60 the field holds "1060", which restoreMaster
         * compares with the current time. The record hash itself is written with a timeout of
         * 24*60*60 = 86400 seconds on every recorded write.
         */
        private void recordeKey(String keys_hmap, String key, int timeoutSeconds) {
            // 记录备份过的key
            standby.hset(keys_hmap, key.getBytes(StandardCharsets.UTF_8),
                ("" + (System.currentTimeMillis() / 1000 + timeoutSeconds))
                    .getBytes(StandardCharsets.UTF_8), 24 * 60 * 60);
        }

        @Override
        public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
            if (isMasterEnable.get()) {
                // The whole hash key is recorded, not the field, so restoreMaster later copies
                // every field of that hash.
                master.hset(key, field, value, timeoutSeconds);
                pool.execute(() -> {
                    standby.hset(key, field, value, timeoutSeconds);
                    recordeKey(mKeys_hmap, key, timeoutSeconds);
                });
            } else {
                standby.hset(key, field, value, timeoutSeconds);
                recordeKey(mKeys_hmap, key, timeoutSeconds);
            }
        }

        @Override
        public void hmset(String type, Map<byte[], byte[]> cachedData, int timeoutSeconds) {
            if (isMasterEnable.get()) {
                master.hmset(type, cachedData, timeoutSeconds);
                pool.execute(() -> {
                    standby.hmset(type, cachedData, timeoutSeconds);
                    recordeKey(mKeys_hmap, type, timeoutSeconds);
                });
            } else {
                standby.hmset(type, cachedData, timeoutSeconds);
                recordeKey(mKeys_hmap, type, timeoutSeconds);
            }
        }

        @Override
        public void remove(String key) {
            // Besides the value, the key is dropped from all three record hashes so restoreMaster
            // does not replay it into the master.
            if (isMasterEnable.get()) {
                master.remove(key);
                pool.execute(() -> {
                    standby.remove(key);
                    standby.remove(sKeys_hmap, key);
                    standby.remove(mKeys_hmap, key);
                    standby.remove(lKeys_hmap, key);
                });
            } else {
                standby.remove(key);
                standby.remove(sKeys_hmap, key);
                standby.remove(mKeys_hmap, key);
                standby.remove(lKeys_hmap, key);
            }
        }

        @Override
        public void remove(String type, String key) {
            // Only the field is removed; the hash key stays in the mKeys record, so its remaining
            // fields are still restored.
            if (isMasterEnable.get()) {
                master.remove(type, key);
                pool.execute(() -> standby.remove(type, key));
            } else {
                standby.remove(type, key);
            }
        }

        @Override
        public void remove(String type, String[] key) {
            if (isMasterEnable.get()) {
                master.remove(type, key);
                pool.execute(() -> standby.remove(type, key));
            } else {
                standby.remove(type, key);
            }
        }

        @Override
        public int resetList(String key, String[] values, int timeoutSeconds) {
            if (isMasterEnable.get()) {
                // The standby task is queued before the master call, and the returned size comes
                // from the master; in the standby-only branch it comes from the standby.
                pool.execute(() -> {
                    standby.resetList(key, values, timeoutSeconds);
                    recordeKey(lKeys_hmap, key, timeoutSeconds);
                });
                return master.resetList(key, values, timeoutSeconds);
            } else {
                int size = standby.resetList(key, values, timeoutSeconds);
                recordeKey(lKeys_hmap, key, timeoutSeconds);
                return size;
            }
        }

        @Override
        public int addList(String key, String[] values, int timeoutSeconds) {
            if (isMasterEnable.get()) {
                pool.execute(() -> {
                    standby.addList(key, values, timeoutSeconds);
                    recordeKey(lKeys_hmap, key, timeoutSeconds);
                });
                return master.addList(key, values, timeoutSeconds);
            } else {
                int size = standby.addList(key, values, timeoutSeconds);
                recordeKey(lKeys_hmap, key, timeoutSeconds);
                return size;
            }
        }

        @Override
        public void insertList(String key, int index, String[] values) {
            // Positional list edits are mirrored but not recorded; a list is replayed only if
            // resetList or addList recorded its key, and then the whole standby list is copied.
            if (isMasterEnable.get()) {
                master.insertList(key, index, values);
                pool.execute(() -> standby.insertList(key, index, values));
            } else {
                standby.insertList(key, index, values);
            }
        }

        @Override
        public void setListObject(String key, int index, String value) {
            if (isMasterEnable.get()) {
                master.setListObject(key, index, value);
                pool.execute(() -> standby.setListObject(key, index, value));
            } else {
                standby.setListObject(key, index, value);
            }
        }

        @Override
        public void removeListObject(String key, int index) {
            if (isMasterEnable.get()) {
                master.removeListObject(key, index);
                pool.execute(() -> standby.removeListObject(key, index));
            } else {
                standby.removeListObject(key, index);
            }
        }

        @Override
        public void removeListObjects(String key, int index, int length) {
            if (isMasterEnable.get()) {
                master.removeListObjects(key, index, length);
                pool.execute(() -> standby.removeListObjects(key, index, length));
            } else {
                standby.removeListObjects(key, index, length);
            }
        }

        @Override
        public String get(String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public byte[] getByteValue(String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public List<String> getKeys(String type) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public byte[] hget(String key, byte[] field) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public Map<byte[], byte[]> hgetAll(String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public List<byte[]> hmget(String key, byte[][] fields) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public String get(String key, String field) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public List get(String key, String[] field) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public Map<String, String> getAll(String type) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public boolean contains(String type) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public boolean contains(String type, String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public List<String> getKeysWithPrefix(String type, String prefix) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public String[] getList(String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public String[] getList(String key, int index, int length) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public String getListObject(String key, int index) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public int getListLength(String key) {
            throw new KDException(BosErrorCode.systemError, "not support method");
        }

        @Override
        public void restoreMaster() {
            logger.info("[bigkey]start restore master");
            try {
                // One timestamp taken before the three passes serves all of them, so a record
                // counts as live if its expiry is after the start of the restore.
                long curSeconds = System.currentTimeMillis() / 1000;
                Map<String, String> strMap = standby.getAll(sKeys_hmap);
                for (Map.Entry<String, String> entry : strMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // e.g. a recorded expiry of 1060 with curSeconds 1000 gives the master a 60
                    // second timeout, the time left on the standby copy.
                    int timeoutSeconds = Integer.parseInt(value);
                    if (timeoutSeconds > curSeconds) {
                        master.put(key, standby.getByteValue(key), (int) (timeoutSeconds - curSeconds));
                    } else {
                        // 过期删掉记录
                        standby.remove(sKeys_hmap, key);
                    }
                }

                int batchSize = Configs.getRestoreMasterBatchSize();
                Map<String, String> mMap = standby.getAll(mKeys_hmap);
                for (Map.Entry<String, String> entry : mMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    int timeoutSeconds = Integer.parseInt(value);
                    if (timeoutSeconds > curSeconds) {
                        // getKeys lists the field names of the hash; a hash with no fields is
                        // skipped without touching the master.
                        List<String> keys = standby.getKeys(key);
                        if (keys.isEmpty()) {
                            continue;
                        }
                        // Hashes with fewer than batchSize fields go over in one hgetAll and
                        // hmset; larger ones are read and written batchSize fields at a time.
                        if (keys.size() < batchSize) {
                            master.hmset(key, standby.hgetAll(key), (int) (timeoutSeconds - curSeconds));
                            continue;
                        }
                        // e.g. with batchSize 100 and 250 fields the batches are [0,100),
                        // [100,200) and [200,250), the last bound clipped by toIndex.
                        for (int i = 0; i < keys.size(); i += batchSize) {
                            int toIndex = i + batchSize;
                            if (toIndex > keys.size()) {
                                toIndex = keys.size();
                            }
                            List<String> perBatchkeys = keys.subList(i, toIndex);
                            List<byte[]> preBatchValues = standby.hmget(key, perBatchkeys.stream().map(k -> {
                                return ByteCoder.encode(k);
                            }).toArray(byte[][]::new));
                            Map<byte[], byte[]> preBatchMap = new HashMap<>();
                            for (int j = 0; j < perBatchkeys.size(); j++) {
                                // Fields whose value came back null are left out of the batch, and
                                // a batch with no values left sends nothing to the master.
                                if (preBatchValues.get(j) != null) {
                                    preBatchMap.put(ByteCoder.encode(perBatchkeys.get(j)), preBatchValues.get(j));
                                }
                            }
                            if (!preBatchMap.isEmpty()) {
                                master.hmset(key, preBatchMap, (int) (timeoutSeconds - curSeconds));
                            }
                        }
                    } else {
                        // 过期删掉记录
                        standby.remove(mKeys_hmap, key);
                    }
                }

                Map<String, String> lMap = standby.getAll(lKeys_hmap);
                for (Map.Entry<String, String> entry : lMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    int timeoutSeconds = Integer.parseInt(value);
                    if (timeoutSeconds > curSeconds) {
                        // The master list is cleared first because the batched path appends with
                        // addList; without this the copied items would follow whatever list the
                        // master already held. It is cleared even when the standby list then turns
                        // out empty.
                        master.remove(key); // 先删除之前list操作
                        int listlegth = standby.getListLength(key);
                        if (listlegth <= 0) {
                            continue;
                        }
                        // Lists shorter than batchSize are copied in one resetList, which replaces
                        // the master list in a single call.
                        if (listlegth < batchSize) {
                            master.resetList(key, standby.getList(key), (int) (timeoutSeconds - curSeconds));
                            continue;
                        }
                        // e.g. a length of 250 with batchSize 100 reads offsets 0, 100 and 200; a
                        // null or empty slice ends the loop early.
                        for (int i = 0; i < listlegth; i += batchSize) {
                            String[] values = standby.getList(key, i, batchSize);
                            if (values == null || values.length <= 0) {
                                break;
                            }
                            master.addList(key, values, (int) (timeoutSeconds - curSeconds));
                        }
                    } else {
                        // 过期删掉记录
                        standby.remove(lKeys_hmap, key);
                    }
                }
            } catch (Exception e) {
                logger.error("[bigkey]restore master error", e);
                // Entries copied before the failure stay in the master; the error is rethrown
                // wrapped in KDException so the caller sees that the restore failed.
                throw new KDException(BosErrorCode.systemError, new Object[]{e});
            } finally {
                logger.info("[bigkey]end restore master");
            }
        }
    }
}
