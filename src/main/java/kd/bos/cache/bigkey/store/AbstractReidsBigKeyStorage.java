/*
 * Adapts a DistributeSessionlessCache to BigKeyStorage. Each method passes its first key or type
 * argument through transKey and hands the call, with its other arguments unchanged, to the cache
 * returned by getCache(). Subclasses choose the cache and may override transKey to put every key
 * in a common namespace; RedisBigKeyStorage adds a prefix. No state is kept here apart from the
 * logger used for debug output in the whole-object reads.
 */
package kd.bos.cache.bigkey.store;

import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public abstract class AbstractReidsBigKeyStorage implements BigKeyStorage {

	/**
	 * Shared region name; RedisBigKeyStorage declares its own constant with the same value.
	 */
	public static final String REGION = "bigkeyRegion";
	private static Log log = LogFactory.getLog(AbstractReidsBigKeyStorage.class);

	/**
	 * This method is package-private, so only subclasses in this package can supply the cache. It
	 * is called once per operation and its result is not stored here.
	 */
	abstract DistributeSessionlessCache getCache();

	/**
	 * Identity by default. It is applied to the outer key only, never to fields, so a field name
	 * stays the same whatever namespace the key gets.
	 */
	protected String transKey(String key) {
		return key;
	}

	@Override
	public void put(String key, byte[] value, int timeoutSeconds) {
		getCache().put(transKey(key), value, timeoutSeconds);
	}

	@Override
	public String get(String key) {
		return getCache().get(transKey(key));
	}

	@Override
	public byte[] getByteValue(String key) {
		return getCache().getByteValue(transKey(key));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
		getCache().hset(transKey(key), field, value, timeoutSeconds);

	}

	@Override
	public List<String> getKeys(String type) {
		return getCache().getKeys(transKey(type));
	}

	@Override
	public void hmset(String type, Map<byte[], byte[]> cachedData, int timeoutSeconds) {
		getCache().hmset(transKey(type), cachedData, timeoutSeconds);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return getCache().hget(transKey(key), field);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		// The guard means the message and the Exception cost nothing unless debug logging is on.
		// The Exception is built only to capture the caller's stack trace and is never thrown, so
		// the log shows who loads a whole big object. The raw key is logged, before transKey is
		// applied.
		if (log.isDebugEnabled()) {
			log.debug("[bigkeystorage] hgetAll:" + key + ","
					+ ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
		}
		return getCache().hgetAll(transKey(key));
	}

	@Override
	public List<byte[]> hmget(String key, byte[][] fields) {
		return getCache().hmget(transKey(key), fields);
	}

	@Override
	public String get(String key, String field) {
		return getCache().get(transKey(key), field);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List get(String key, String[] field) {
		return getCache().get(transKey(key), field);
	}

	@Override
	public Map<String, String> getAll(String type) {
		if (log.isDebugEnabled()) {
			log.debug(
					"[bigkeystorage] getAll:" + type + "," + ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
		}
		return getCache().getAll(transKey(type));
	}

	@Override
	public void remove(String key) {
		getCache().remove(transKey(key));
	}

	@Override
	public void remove(String type, String key) {
		// Only the outer type is translated; key here is a field inside it. With
		// RedisBigKeyStorage, remove("order", "f1") removes field f1 from "#big#order".
		getCache().remove(transKey(type), key);
	}

	@Override
	public void remove(String type, String[] keys) {
		getCache().remove(transKey(type), keys);
	}

	@Override
	public boolean contains(String type) {
		return getCache().contains(transKey(type));
	}

	@Override
	public boolean contains(String type, String key) {
		return getCache().contains(transKey(type), key);
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		// prefix is passed as given, without transKey.
		return getCache().getKeysWithPrefix(transKey(type), prefix);
	}

	@Override
	public int resetList(String key, String[] values, int timeoutSeconds) {
		return getCache().resetList(transKey(key), values, timeoutSeconds);
	}

	@Override
	public int addList(String key, String[] values, int timeoutSeconds) {
		return getCache().addList(transKey(key), values, timeoutSeconds);
	}

	@Override
	public void insertList(String key, int index, String[] values) {
		getCache().insertList(transKey(key), index, values);
	}

	@Override
	public void setListObject(String key, int index, String value) {
		getCache().setListObject(transKey(key), index, value);
	}

	@Override
	public String[] getList(String key) {
		return getCache().getList(transKey(key));
	}

	@Override
	public String[] getList(String key, int index, int length) {
		return getCache().getList(transKey(key), index, length);
	}

	@Override
	public String getListObject(String key, int index) {
		return getCache().getListObject(transKey(key), index);
	}

	@Override
	public int getListLength(String key) {
		return getCache().getListLength(transKey(key));
	}

	@Override
	public void removeListObject(String key, int index) {
		getCache().removeListObject(transKey(key), index);
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		getCache().removeListObjects(transKey(key), index, length);
	}
}
