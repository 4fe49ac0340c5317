/*
 * Implements BigKeyStorage by delegating to a StandbyStorageManage built for the region. Every
 * write, removal and list change goes to the storage returned by getWriteStorage, and every read
 * goes to the one returned by getReadStorage. The manager is asked on each call, so no storage is
 * held here, and all arguments pass through unchanged.
 */
package kd.bos.cache.bigkey.store;

import java.util.List;
import java.util.Map;

public class StandbyBigKeyStorage implements BigKeyStorage {

    /**
     * Created in the constructor and the only state of this class; getStorage exposes it to
     * subclasses.
     */
    private StandbyStorageManage standby;

    public StandbyBigKeyStorage(String region) {
        this.standby = new StandbyStorageManage(region);
    }

    protected StandbyStorageManage getStorage() {
        return standby;
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        // put writes to the write storage while get reads from the read storage. Whether a get
        // sees an earlier put depends on what the manager returns for each.
        standby.getWriteStorage().put(key, value, timeoutSeconds);
    }

    @Override
    public String get(String key) {
        return standby.getReadStorage().get(key);
    }

    @Override
    public byte[] getByteValue(String key) {
        return standby.getReadStorage().getByteValue(key);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        standby.getWriteStorage().hset(key, field, value, timeoutSeconds);

    }

    @Override
    public List<String> getKeys(String type) {
        return standby.getReadStorage().getKeys(type);
    }

    @Override
    public void hmset(String type, Map<byte[], byte[]> cachedData, int timeoutSeconds) {
        // Passed on as a single call, with the map and the timeout unchanged.
        standby.getWriteStorage().hmset(type, cachedData, timeoutSeconds);

    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return standby.getReadStorage().hget(key, field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return standby.getReadStorage().hgetAll(key);
    }

    @Override
    public List<byte[]> hmget(String key, byte[][] fields) {
        return standby.getReadStorage().hmget(key, fields);
    }

    @Override
    public String get(String key, String field) {
        return standby.getReadStorage().get(key, field);
    }

    @Override
    public List get(String key, String[] field) {
        return standby.getReadStorage().get(key, field);
    }

    @Override
    public Map<String, String> getAll(String type) {
        return standby.getReadStorage().getAll(type);
    }

    @Override
    public void remove(String key) {
        standby.getWriteStorage().remove(key);
    }

    @Override
    public void remove(String type, String key) {
        standby.getWriteStorage().remove(type, key);
    }

    @Override
    public void remove(String type, String[] key) {
        standby.getWriteStorage().remove(type, key);
    }

    @Override
    public boolean contains(String type) {
        // contains is a read, so it asks the read storage, not the storage that removals change.
        return standby.getReadStorage().contains(type);
    }

    @Override
    public boolean contains(String type, String key) {
        return standby.getReadStorage().contains(type, key);
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        return standby.getReadStorage().getKeysWithPrefix(type, prefix);
    }

    @Override
    public int resetList(String key, String[] values, int timeoutSeconds) {
        // The reset is left entirely to the write storage, and the count returned is its result.
        return standby.getWriteStorage().resetList(key, values, timeoutSeconds);
    }

    @Override
    public int addList(String key, String[] values, int timeoutSeconds) {
        return standby.getWriteStorage().addList(key, values, timeoutSeconds);
    }

    @Override
    public void insertList(String key, int index, String[] values) {
        // Index and values are passed as given; any range check belongs to the write storage.
        standby.getWriteStorage().insertList(key, index, values);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        standby.getWriteStorage().setListObject(key, index, value);
    }

    @Override
    public String[] getList(String key) {
        return standby.getReadStorage().getList(key);
    }

    @Override
    public String[] getList(String key, int index, int length) {
        return standby.getReadStorage().getList(key, index, length);
    }

    @Override
    public String getListObject(String key, int index) {
        return standby.getReadStorage().getListObject(key, index);
    }

    @Override
    public int getListLength(String key) {
        // Read from the read storage, so it reflects that storage's copy of the list.
        return standby.getReadStorage().getListLength(key);
    }

    @Override
    public void removeListObject(String key, int index) {
        standby.getWriteStorage().removeListObject(key, index);
    }

    @Override
    public void removeListObjects(String key, int index, int length) {
        // Index and length go to the write storage unchanged, so the range is interpreted there.
        standby.getWriteStorage().removeListObjects(key, index, length);
    }

}
