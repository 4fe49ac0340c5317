/*
 * Wraps another DistributeSessionlessCache and forwards list, set, counter, script, pipeline and
 * expiry calls to the instance returned by getOriginCache(). The overloads that take no timeout
 * (put of bytes, strings and maps, hset, hmset) go instead to this object's own timed overloads
 * with getDefaultTimeout(), so a subclass or the interface decides how those timed calls are
 * served. The default timeout comes from the redis.defaulttimeout system property, read again on
 * each call, and falls back to 3600.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.util.SafeLogUtils;

/**
 * 分布式无会话缓存包装器，采用门面模式，将调用委托给原始缓存
 */
public abstract class AbstractDistributeCacheWrapper implements DistributeSessionlessCache {

	/**
	 * System property read by getDefaultTimeout; its value is trimmed and then parsed as an int.
	 */
	private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";
	/**
	 * Fallback used when the property is absent or cannot be parsed; the String put overloads pair
	 * it with TimeUnit.SECONDS, so there it means one hour.
	 */
	private static final int DEFAULT_TIMEOUT = 3600;

    /**
     * Called again for every forwarded operation rather than kept in a field, so the subclass
     * chooses which underlying cache receives each call; returning this wrapper would make each
     * forwarded call recurse into itself.
     */
    protected abstract DistributeSessionlessCache getOriginCache();

    /**
     * Mode switches and syncAndReturn go to the origin cache, and the wrapper holds no pipelining
     * state of its own.
     */
    @Override
    public void pipelinedMode() {
        getOriginCache().pipelinedMode();
    }

    @Override
    public void singleMode() {
        getOriginCache().singleMode();
    }

    @Override
    public List<Object> syncAndReturn() {
        return getOriginCache().syncAndReturn();
    }

    @Override
    public int addList(String keyStr, String[] valueList) {
        return getOriginCache().addList(keyStr, valueList);
    }

    @Override
    public int addList(String keyStr, String[] valueList, int timeout, TimeUnit timeunit) {
        return getOriginCache().addList(keyStr, valueList, timeout, timeunit);
    }

    @Override
    public int resetList(String keyStr, String[] valueList, int timeout, TimeUnit timeunit) {
        return getOriginCache().resetList(keyStr, valueList, timeout, timeunit);
    }

    @Override
    public int insertList(String keyStr, int index, String[] valueList) {
        return getOriginCache().insertList(keyStr, index, valueList);
    }

    @Override
    public void setListObject(String keyStr, int index, String value) {
        getOriginCache().setListObject(keyStr, index, value);
    }

    @Override
    public String[] getList(String keyStr) {
        return getOriginCache().getList(keyStr);
    }

    @Override
    public String[] getList(String keyStr, int start, int length) {
        return getOriginCache().getList(keyStr, start, length);
    }

    @Override
    public String getListObject(String keyStr, int index) {
        return getOriginCache().getListObject(keyStr, index);
    }

    @Override
    public void removeListObject(String keyStr, int index) {
        getOriginCache().removeListObject(keyStr, index);
    }

    @Override
    public void removeListObjects(String keyStr, int start, int length) {
        getOriginCache().removeListObjects(keyStr, start, length);
    }

    @Override
    public int getListLength(String keyStr) {
        return getOriginCache().getListLength(keyStr);
    }

    @Override
    public int addToSet(String keyStr, String[] members) {
        return getOriginCache().addToSet(keyStr, members);
    }

    @Override
    public int addToSet(String keyStr, String[] members, int timeout, TimeUnit timeunit) {
        return getOriginCache().addToSet(keyStr, members, timeout, timeunit);
    }

    @Override
    public void removeSetValues(String keyStr, String[] members) {
        getOriginCache().removeSetValues(keyStr, members);
    }

    @Override
    public String[] getSetValues(String keyStr) {
        return getOriginCache().getSetValues(keyStr);
    }

    @Override
    public int getSetLength(String keyStr) {
        return getOriginCache().getSetLength(keyStr);
    }


    public void put(String key, byte[] value) {
        // Goes to the three-argument overload with the current default; unlike the String
        // overloads below, no TimeUnit is passed, so the unit is whatever that overload assumes.
        this.put(key, value, getDefaultTimeout());
    }

    /**
     * Same pattern as put of bytes: the default timeout is attached before dispatch to the timed
     * hset and hmset.
     */
    public void hset(String key, byte[] objKey, byte[] objValue) {
        this.hset(key, objKey, objValue, getDefaultTimeout());
    }

    public void hmset(String key, Map<byte[], byte[]> hash) {
        this.hmset(key, hash, getDefaultTimeout());
    }

    @Override
    public Object eval(String lua, String keyStr, List<String> argvs) {
        return getOriginCache().eval(lua, keyStr, argvs);
    }

    @Override
    public void put(String key, String value) {
        // Expands to put(key, value, default, SECONDS); with no property set, the entry is written
        // with a 3600-second timeout.
        this.put(key, value, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public long decr(String key, int timeout, TimeUnit unit) {
        return getOriginCache().decr(key, timeout, unit);
    }

    @Override
    public long inc(String key, int timeout, TimeUnit unit) {
        return getOriginCache().inc(key, timeout, unit);
    }

    @Override
    public long inc(String key) {
        return getOriginCache().inc(key);
    }

    @Override
    public long incrBy(String key, int step) {
        return getOriginCache().incrBy(key, step);
    }

    @Override
    public long decr(String key) {
        return getOriginCache().decr(key);
    }

    /**
     * Map puts and single-field puts on a type name also take the default in seconds, e.g.
     * redis.defaulttimeout=600 gives a 10-minute expiry.
     */
    public void put(String type, Map<String, String> keyValues) {
        this.put(type, keyValues, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public void put(String type, String key, String val) {
        this.put(type, key, val, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
        getOriginCache().expireAfter(keyOrType, timeout, timeUnit);
    }

    @Override
    public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
        getOriginCache().expireAfterImmediateEffect(keyOrType, timeout, timeUnit);
    }


    /**
     * Looked up on each call, so changing the system property at runtime takes effect on the next
     * write.
     */
    protected int getDefaultTimeout() {
        int  defaultTimeout = DEFAULT_TIMEOUT;
        String sDefaultTimeout = System.getProperty(DEFAULT_TIMEOUT_KEY);
        if (sDefaultTimeout != null) {
            try {
                // Trimming first means " 600 " yields 600; a non-numeric value such as "1h"
                // throws, is logged with the raw text, and the 3600 fallback stays in effect.
                defaultTimeout = Integer.parseInt(sDefaultTimeout.trim());
            } catch (Exception t) {
                SafeLogUtils.error(this.getClass(), DEFAULT_TIMEOUT_KEY + " is not legal integer: " + sDefaultTimeout, t);
            }
        }
        return defaultTimeout;
    }
}
