/*
 * Stores region-scoped plain values, maps under a key (also called a type) and lists under a key,
 * the same shapes the Redis region cache offers. Every call names the region first and carries an
 * OperateOption last.
 */
package kd.bos.cache.ha.db;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * 数据库缓存：按区域（region）保存字符串、map 与 list，各调用含义与 Redis 区域缓存相同。
 * Timeouts are in seconds; zero or less never expires.
 */
public interface IDbCache {

    void put(String region, String key, String value, int timeoutSeconds, OperateOption option);

    String get(String region, String key, OperateOption option);

    byte[] getByteValue(String region, String key, OperateOption option);

    void hset(String region, String key, String field, String value, int timeoutSeconds, OperateOption option);

    /**
     * Returns the field names stored in the map under type.
     */
    List<String> getKeys(String region, String type, OperateOption option);

    void hmset(String region, String type, Map<String, String> values, int timeoutSeconds, OperateOption option);

    byte[] hget(String region, String key, String field, OperateOption option);

    Map<byte[], byte[]> hgetAll(String region, String key, OperateOption option);

    /**
     * Returns one entry per asked field, in the same order as the fields.
     */
    List<byte[]> hmget(String region, String key, String[] fields, OperateOption option);

    String get(String region, String key, String field, OperateOption option);

    /**
     * Returns one value per asked field, in the same order, with null for a missing field.
     */
    List<String> get(String region, String key, String[] fields, OperateOption option);

    Map<String, String> getAll(String region, String type, OperateOption option);

    void remove(String region, String key, OperateOption option);

    void remove(String region, String type, String field, OperateOption option);

    void remove(String region, String type, String[] fields, OperateOption option);

    /**
     * True when anything, of any shape, is stored under type.
     */
    boolean contains(String region, String type, OperateOption option);

    boolean contains(String region, String type, String field, OperateOption option);

    List<String> getKeysWithPrefix(String region, String type, String prefix, OperateOption option);

    /**
     * Appends the values and returns the list's new length.
     */
    int addList(String region, String key, String[] values, int timeoutSeconds, OperateOption option);

    /**
     * Inserts the values before position index.
     */
    void insertList(String region, String key, int index, String[] values, OperateOption option);

    void setListObject(String region, String key, int index, String value, OperateOption option);

    String[] getList(String region, String key, OperateOption option);

    /**
     * Reads length elements starting at position index.
     */
    String[] getList(String region, String key, int index, int length, OperateOption option);

    String getListObject(String region, String key, int index, OperateOption option);

    int getListLength(String region, String key, OperateOption option);

    void removeListObject(String region, String key, int index, OperateOption option);

    /**
     * Removes length elements from position index, and the later elements move down to close the
     * gap.
     */
    void removeListObjects(String region, String key, int index, int length, OperateOption option);
}
