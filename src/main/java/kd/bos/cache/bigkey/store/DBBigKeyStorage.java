/*
 * Stores big keys in the database cache from DBCacheManager. Every call is forwarded to the
 * IDbCache with this store's region and an OperateOption whose "sync" variable is "true".
 * Byte-array keys, fields and values from the interface are turned into strings with
 * ByteCoder.decode before they are written. Byte-array reads are returned exactly as the cache
 * gives them. The two constructors differ only in the region.
 */
package kd.bos.cache.bigkey.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.bigkey.ByteCoder;
import kd.bos.cache.ha.db.IDbCache;
import kd.bos.cache.manage.DBCacheManager;
import kd.bos.dataentity.OperateOption;

/**
 * 用于key-field-value的大key存储
 */
public class DBBigKeyStorage implements BigKeyStorage {

	/**
	 * Set to "BigKey_" plus the given name, so region "order" becomes "BigKey_order". With the
	 * no-arg constructor it stays null, and null is passed as the region on every call.
	 */
	private String region;
	IDbCache cache;
	/**
	 * Built once and shared by every call on this instance.
	 */
	OperateOption option;

	public DBBigKeyStorage() {
		this.cache = DBCacheManager.getInstance();
		this.option = OperateOption.create();
		option.setVariableValue("sync", "true");
	}

	public DBBigKeyStorage(String region) {
		this.cache = DBCacheManager.getInstance();
		this.region = "BigKey_" + region;
		this.option = OperateOption.create();
		option.setVariableValue("sync", "true");
	}

	@Override
	public void put(String key, byte[] value, int timeoutSeconds) {
		// Only the value is decoded; the key is already a String.
		cache.put(region, key, ByteCoder.decode(value), timeoutSeconds, option);
	}

	@Override
	public String get(String key) {
		return cache.get(region, key, option);
	}

	@Override
	public byte[] getByteValue(String key) {
		return cache.getByteValue(region, key, option);
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		cache.hset(region, key, ByteCoder.decode(field), ByteCoder.decode(value), timeoutSeconds, option);
	}

	@Override
	public List<String> getKeys(String type) {
		return cache.getKeys(region, type, option);
	}

	@Override
	public void hmset(String type, Map<byte[], byte[]> cachedData, int timeoutSeconds) {
		// The capacity of 2 is only a starting size; the map grows to hold every entry. If two
		// byte-array keys decode to the same string, the later one in iteration order wins.
		Map<String, String> maps = new HashMap<>(2);
		cachedData.forEach((k, v) -> maps.put(ByteCoder.decode(k), ByteCoder.decode(v)));
		cache.hmset(region, type, maps, timeoutSeconds, option);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return cache.hget(region, key, ByteCoder.decode(field), option);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		// No ByteCoder step here: the key is already a String and the map comes straight from the
		// cache.
		return cache.hgetAll(region, key, option);
	}

	@Override
	public List<byte[]> hmget(String key, byte[][] fields) {
		// Each field is decoded into the same position, so the string array keeps the order of
		// fields; an empty array gives an empty one.
		String[] filedStrs = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			byte[] field = fields[i];
			filedStrs[i] = ByteCoder.decode(field);
		}
		return cache.hmget(region, key, filedStrs, option);
	}

	@Override
	public String get(String key, String field) {
		return cache.get(region, key, field, option);
	}

	@Override
	public List get(String key, String[] field) {
		return cache.get(region, key, field, option);
	}

	@Override
	public Map<String, String> getAll(String type) {
		return cache.getAll(region, type, option);
	}

	@Override
	public void remove(String key) {
		cache.remove(region, key, option);
	}

	@Override
	public void remove(String type, String key) {
		cache.remove(region, type, key, option);
	}

	@Override
	public void remove(String type, String[] keys) {
		cache.remove(region, type, keys, option);
	}

	@Override
	public boolean contains(String type) {
		return cache.contains(region, type, option);
	}

	@Override
	public boolean contains(String type, String key) {
		return cache.contains(region, type, key, option);
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		return cache.getKeysWithPrefix(region, type, prefix, option);
	}

	@Override
	public int resetList(String key, String[] values, int timeoutSeconds) {
		// Built from two calls: this class's remove on the whole key, then addList. The old list
		// is dropped before the new values are added, and the count returned is addList's.
		remove(key);
		return addList(key, values, timeoutSeconds);
	}

	@Override
	public int addList(String key, String[] values, int timeoutSeconds) {
		return cache.addList(region, key, values, timeoutSeconds, option);
	}

	@Override
	public void insertList(String key, int index, String[] values) {
		cache.insertList(region, key, index, values, option);
	}

	@Override
	public void setListObject(String key, int index, String value) {
		cache.setListObject(region, key, index, value, option);
	}

	@Override
	public String[] getList(String key) {
		return cache.getList(region, key, option);
	}

	@Override
	public String[] getList(String key, int index, int length) {
		return cache.getList(region, key, index, length, option);
	}

	@Override
	public String getListObject(String key, int index) {
		return cache.getListObject(region, key, index, option);
	}

	@Override
	public int getListLength(String key) {
		return cache.getListLength(region, key, option);
	}

	@Override
	public void removeListObject(String key, int index) {
		cache.removeListObject(region, key, index, option);
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		cache.removeListObjects(region, key, index, length, option);
	}

}
