package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 分布式无会话缓存：一个区域（region）内的字符串、map、list 与 set。
 * A timeout of zero or less means no expiry. List ranges are given as a start index and a length.
 */
public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeout, TimeUnit timeUnit);

    default void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    void put(String key, byte[] value, int timeoutSeconds);

    String get(String key);

    byte[] getByteValue(String key);

    long inc(String key);

    long inc(String key, int timeout, TimeUnit timeUnit);

    long incrBy(String key, int step);

    long decr(String key);

    long decr(String key, int timeout, TimeUnit timeUnit);

    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeout, TimeUnit timeUnit);

    void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit);

    void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

    void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds);

    String get(String type, String key);

    /**
     * One value per asked key, in order, null where missing.
     */
    List<String> get(String type, String[] keys);

    Map<String, String> getAll(String type);

    byte[] hget(String key, byte[] field);

    Map<byte[], byte[]> hgetAll(String key);

    /**
     * One value per asked field, in order, null where missing.
     */
    List<byte[]> hmget(String key, byte[]... fields);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    boolean contains(String type);

    boolean contains(String type, String key);

    List<String> getKeys(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    int addList(String key, String[] values);

    int addList(String key, String[] values, int timeout, TimeUnit timeUnit);

    default int addList(String key, String[] values, int timeoutSeconds) {
        return addList(key, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    int resetList(String key, String[] values, int timeout, TimeUnit timeUnit);

    default int resetList(String key, String[] values, int timeoutSeconds) {
        return resetList(key, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * Inserts the values before position index and returns the new length.
     */
    int insertList(String key, int index, String[] values);

    void setListObject(String key, int index, String value);

    String[] getList(String key);

    String[] getList(String key, int index, int length);

    String getListObject(String key, int index);

    void removeListObject(String key, int index);

    void removeListObjects(String key, int index, int length);

    int getListLength(String key);

    int addToSet(String key, String[] members);

    int addToSet(String key, String[] members, int timeout, TimeUnit timeUnit);

    void removeSetValues(String key, String[] members);

    String[] getSetValues(String key);

    int getSetLength(String key);

    void remove(String key);

    void remove(String[] keys);

    void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit);

    default void expireAfter(String keyOrType, int timeoutSeconds) {
        expireAfter(keyOrType, timeoutSeconds, TimeUnit.SECONDS);
    }

    void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit);

    /**
     * The region's keys that start with prefix.
     */
    List<String> getKeysWithPrefix(String prefix);

    Object eval(String lua, String key, List<String> args);

    /**
     * The calling thread's following commands are queued instead of run.
     */
    void pipelinedMode();

    /**
     * Runs the queued commands in order and returns their replies in order.
     */
    List<Object> syncAndReturn();

    void singleMode();
}
