/*
 * Declares the operations a big-key store offers: whole values, key-field-value hashes and indexed
 * string lists, with write expiry given in seconds. MasterStatusManage works against two instances
 * of it, one as master and one as standby.
 */
package kd.bos.cache.bigkey.store;

import java.util.List;
import java.util.Map;

public interface BigKeyStorage {
	void put(String key, byte[] value, int timeoutSeconds);

	String get(String key);

	byte[] getByteValue(String key);

	/**
	 * Sets one field under key; like the other writes, it takes a timeout in seconds.
	 */
	void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

	List<String> getKeys(String type);

	/**
	 * 存储大对象，按key-field存储每一个字段
	 */
	void hmset(String type, Map<byte[], byte[]> cachedData, int timeoutSeconds);

	byte[] hget(String key, byte[] field);

	Map<byte[], byte[]> hgetAll(String key);

	List<byte[]> hmget(String key, byte[][] fields);

	/**
	 * 获取大对象对应field的值
	 */
	String get(String key, String field);

	/**
	 * Returns a raw List; the element type is left to each implementation.
	 */
	List get(String key, String[] field);

	/**
	 * 获取大对象中所有键-值对
	 */
	Map<String, String> getAll(String type);

	void remove(String key);

	/**
	 * 删除大对象中的 field
	 */
	void remove(String type, String key);

	/**
	 * 删除大对象中的多个 field
	 */
	void remove(String type, String[] key);

	/**
	 * 判断是否存储过大对象
	 */
	boolean contains(String key);

	/**
	 * 判断大对象中是否存在该field
	 */
	boolean contains(String key, String field);

	List<String> getKeysWithPrefix(String type, String prefix);

	/** 操作LIST **/
	int resetList(String key, String[] values, int timeoutSeconds);

	int addList(String key, String[] values, int timeoutSeconds);

	void insertList(String key, int index, String[] values);

	void setListObject(String key, int index, String value);

	/**
	 * The list operations work by index and length; out-of-range handling is up to the
	 * implementation.
	 */
	String[] getList(String key);

	String[] getList(String key, int index, int length);

	String getListObject(String key, int index);

	int getListLength(String key);

	void removeListObject(String key, int index);

	void removeListObjects(String key, int index, int length);
}
