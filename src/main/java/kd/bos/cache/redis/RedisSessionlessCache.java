/*
 * Implements the region cache on Redis through Jedis, prefixing every key with the region name.
 * Every operation goes through call(), which either runs the command on a pooled connection at
 * once or, after pipelinedMode(), queues it on the calling thread's pipeline. Queued commands run
 * when syncAndReturn() is called, and singleMode() releases the thread's connection. Writes that
 * take a timeout queue a PEXPIRE after the main command, so both travel in the same round trip.
 * List insertions and removals in the middle of a list run as Lua scripts, so each one is a single
 * server-side step.
 */
package kd.bos.cache.redis;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.params.SetParams;

/**
 * A region's cache on a Redis server whose URL is the setting redis.url (e.g.
 * redis://host:port/db). Keys are stored as "region:key", so regions sharing a server stay apart;
 * keys are returned as the caller wrote them. The server is first reached by the first command.
 */
public class RedisSessionlessCache implements DistributeSessionlessCache {

    /**
     * Pools are keyed by URL, so regions reading the same setting value share one pool.
     */
    private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>(2);

    // Inserts ARGV[2..] before position ARGV[1]
    private static final String INSERT_LIST_LUA = "local k, i = KEYS[1], tonumber(ARGV[1]) "
            + "if i == 0 then for j = #ARGV, 2, -1 do redis.call('LPUSH', k, ARGV[j]) end "
            + "else local tail = redis.call('LRANGE', k, i, -1) redis.call('LTRIM', k, 0, i - 1) "
            + "for j = 2, #ARGV do redis.call('RPUSH', k, ARGV[j]) end "
            + "for j = 1, #tail do redis.call('RPUSH', k, tail[j]) end end "
            + "return redis.call('LLEN', k)";

    // Removes ARGV[2] elements from position ARGV[1]
    private static final String REMOVE_LIST_LUA = "local k, i, n = KEYS[1], tonumber(ARGV[1]), tonumber(ARGV[2]) "
            + "if i == 0 then redis.call('LTRIM', k, n, -1) "
            + "else local tail = redis.call('LRANGE', k, i + n, -1) redis.call('LTRIM', k, 0, i - 1) "
            + "for j = 1, #tail do redis.call('RPUSH', k, tail[j]) end end "
            + "return redis.call('LLEN', k)";

    /**
     * The name of the setting to read, not the URL itself. The protected constructor lets a
     * subclass point at a different setting.
     */
    private final String urlKey;

    private final String keyPrefix;

    /**
     * Set only between pipelinedMode() and singleMode() on a thread. Each thread gets its own
     * connection and queue.
     */
    private final ThreadLocal<Queue> queue = new ThreadLocal<>();

    /**
     * The connection and pipeline of a thread in pipelined mode, with one reply per queued call.
     */
    private static class Queue {
        private final Jedis jedis;
        private final Pipeline pipeline;
        /**
         * Holds one reply per call() made while queued. PEXPIRE commands added by first() are not
         * recorded, so replies line up with the caller's calls.
         */
        private final List<Response<?>> replies = new ArrayList<>();

        private Queue(Jedis jedis) {
            this.jedis = jedis;
            this.pipeline = new Pipeline(jedis);
        }
    }

    public RedisSessionlessCache(String region) {
        this(region, "redis.url");
    }

    protected RedisSessionlessCache(String region, String urlKey) {
        this.urlKey = urlKey;
        this.keyPrefix = region + ":";
    }

    private JedisPool pool() {
        // The setting is read on every call, so an unset URL fails with a KDException at the first
        // command rather than at construction.
        String url = System.getProperty(urlKey);
        if (url == null) {
            throw new KDException(BosErrorCode.systemError, urlKey + " is not set");
        }
        return pools.computeIfAbsent(url, u -> new JedisPool(URI.create(u)));
    }

    /**
     * Runs the command at once, or queues it in pipelined mode and returns whenQueued.
     */
    private <T> T call(Function<Pipeline, Response<T>> command, T whenQueued) {
        // In pipelined mode, the command is only queued. The placeholder returned (null, 0L or
        // false) is not the real result, which arrives from syncAndReturn().
        Queue q = queue.get();
        if (q != null) {
            q.replies.add(command.apply(q.pipeline));
            return whenQueued;
        }
        // Outside pipelined mode, each call borrows a connection and returns it to the pool when
        // the try block closes it.
        try (Jedis jedis = pool().getResource()) {
            // A one-off pipeline lets a main command and its PEXPIRE go out in one round trip,
            // with the reply read after the sync.
            Pipeline pipeline = new Pipeline(jedis);
            Response<T> reply = command.apply(pipeline);
            pipeline.sync();
            return reply.get();
        }
    }

    private String k(String key) {
        return keyPrefix + key;
    }

    private byte[] b(String key) {
        return k(key).getBytes(StandardCharsets.UTF_8);
    }

    private static void expire(Pipeline p, String key, long timeout, TimeUnit timeUnit) {
        // A timeout of zero or less queues nothing, so any expiry the key already has stays in
        // place.
        if (timeout > 0) {
            p.pexpire(key, timeUnit.toMillis(timeout));
        }
    }

    private static void expire(Pipeline p, byte[] key, int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            p.pexpire(key, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }
    }

    /**
     * Queues then after the command whose reply is the call's reply.
     */
    private static <T> Response<T> first(Response<T> reply, Runnable then) {
        // Java evaluates arguments first, so the main command is already queued when then.run()
        // queues its follow-up. The reply that comes back belongs to the main command.
        then.run();
        return reply;
    }

    private static String[] toArray(Collection<String> values) {
        return values == null ? null : values.toArray(new String[0]);
    }

    private static int toInt(Long value) {
        // Unboxing means the placeholder 0L returned in pipelined mode becomes 0.
        return value.intValue();
    }

    @Override
    public void put(String key, String value) {
        put(key, value, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        // A timeout of zero or less sends a plain SET. Redis then stores the value without expiry
        // and drops any earlier TTL on the key.
        call(p -> timeout > 0 ? p.set(k(key), value, SetParams.setParams().px(timeUnit.toMillis(timeout)))
                : p.set(k(key), value), null);
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        // This byte variant sets its expiry in whole seconds (EX), while the String variant
        // converts to milliseconds (PX).
        call(p -> timeoutSeconds > 0 ? p.set(b(key), value, SetParams.setParams().ex(timeoutSeconds))
                : p.set(b(key), value), null);
    }

    @Override
    public String get(String key) {
        return call(p -> p.get(k(key)), null);
    }

    @Override
    public byte[] getByteValue(String key) {
        return call(p -> p.get(b(key)), null);
    }

    @Override
    public long inc(String key) {
        return call(p -> p.incr(k(key)), 0L);
    }

    @Override
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        // INCR creates a missing key starting from 0. The expiry is refreshed on every call that
        // has a timeout.
        return call(p -> first(p.incr(k(key)), () -> expire(p, k(key), timeout, timeUnit)), 0L);
    }

    @Override
    public long incrBy(String key, int step) {
        return call(p -> p.incrBy(k(key), step), 0L);
    }

    @Override
    public long decr(String key) {
        return call(p -> p.decr(k(key)), 0L);
    }

    @Override
    public long decr(String key, int timeout, TimeUnit timeUnit) {
        return call(p -> first(p.decr(k(key)), () -> expire(p, k(key), timeout, timeUnit)), 0L);
    }

    @Override
    public void put(String type, String key, String value) {
        put(type, key, value, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        // HSET writes the field. The whole hash's expiry changes only when the timeout is
        // positive.
        call(p -> first(p.hset(k(type), key, value), () -> expire(p, k(type), timeout, timeUnit)), 0L);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        call(p -> first(p.hset(k(type), keyValues), () -> expire(p, k(type), timeout, timeUnit)), 0L);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        call(p -> first(p.hset(b(key), field, value), () -> expire(p, b(key), timeoutSeconds)), 0L);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
        call(p -> first(p.hset(b(key), hash), () -> expire(p, b(key), timeoutSeconds)), 0L);
    }

    @Override
    public String get(String type, String key) {
        return call(p -> p.hget(k(type), key), null);
    }

    @Override
    public List<String> get(String type, String[] keys) {
        // HMGET gives one value per asked field, in order, with null for missing fields.
        return call(p -> p.hmget(k(type), keys), null);
    }

    @Override
    public Map<String, String> getAll(String type) {
        return call(p -> p.hgetAll(k(type)), null);
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return call(p -> p.hget(b(key), field), null);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return call(p -> p.hgetAll(b(key)), null);
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        return call(p -> p.hmget(b(key), fields), null);
    }

    @Override
    public void remove(String type, String key) {
        call(p -> p.hdel(k(type), key), 0L);
    }

    @Override
    public void remove(String type, String[] keys) {
        call(p -> p.hdel(k(type), keys), 0L);
    }

    @Override
    public boolean contains(String type) {
        // Any shape of value stored under the key counts.
        return call(p -> p.exists(k(type)), false);
    }

    @Override
    public boolean contains(String type, String key) {
        return call(p -> p.hexists(k(type), key), false);
    }

    @Override
    public List<String> getKeys(String type) {
        // Every field starts with the empty prefix, so all field names are returned.
        return getKeysWithPrefix(type, "");
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        Collection<String> fields = call(p -> p.hkeys(k(type)), null);
        // In pipelined mode the fields are not available yet, so the result is null.
        return fields == null ? null
                : fields.stream().filter(f -> f.startsWith(prefix)).collect(Collectors.toList());
    }

    @Override
    public int addList(String key, String[] values) {
        return addList(key, values, 0, TimeUnit.SECONDS);
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        // RPUSH appends and returns the new length. In pipelined mode this method returns 0.
        return toInt(call(p -> first(p.rpush(k(key), values), () -> expire(p, k(key), timeout, timeUnit)), 0L));
    }

    @Override
    public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return toInt(call(p -> {
            // The DEL is queued before the RPUSH, so they run in order on the same connection. Its
            // reply is not recorded, so the call still yields a single reply.
            p.del(k(key));
            return first(p.rpush(k(key), values), () -> expire(p, k(key), timeout, timeUnit));
        }, 0L));
    }

    @Override
    public int insertList(String key, int index, String[] values) {
        List<String> args = new ArrayList<>(values.length + 1);
        // The script reads the position from ARGV[1] and the values from ARGV[2] on.
        args.add(String.valueOf(index));
        args.addAll(Arrays.asList(values));
        // Index 0 pushes the values to the head in reverse, so they keep their order. Any other
        // index cuts the tail off and re-appends the values followed by the tail. For example, [a,
        // b, c] with index 1 and [x, y] gives tail [b, c], then [a], then [a, x, y, b, c], and the
        // call returns 5.
        return toInt((Long) call(p -> p.eval(INSERT_LIST_LUA, Collections.singletonList(k(key)), args), 0L));
    }

    @Override
    public void setListObject(String key, int index, String value) {
        call(p -> p.lset(k(key), index, value), null);
    }

    @Override
    public String[] getList(String key) {
        return toArray(call(p -> p.lrange(k(key), 0, -1), null));
    }

    @Override
    public String[] getList(String key, int index, int length) {
        // LRANGE's end index is inclusive, hence the - 1. For example, index 2 with length 3 reads
        // elements 2 to 4.
        return toArray(call(p -> p.lrange(k(key), index, index + length - 1L), null));
    }

    @Override
    public String getListObject(String key, int index) {
        return call(p -> p.lindex(k(key), index), null);
    }

    @Override
    public void removeListObject(String key, int index) {
        removeListObjects(key, index, 1);
    }

    @Override
    public void removeListObjects(String key, int index, int length) {
        // The script keeps the head up to index - 1 and re-appends everything from index + length
        // onward. For example, [a, b, c, d, e] with index 1 and length 2 keeps [a], then appends
        // [d, e], giving [a, d, e]. Index 0 just trims the first length elements.
        call(p -> p.eval(REMOVE_LIST_LUA, Collections.singletonList(k(key)),
                Arrays.asList(String.valueOf(index), String.valueOf(length))), null);
    }

    @Override
    public int getListLength(String key) {
        return toInt(call(p -> p.llen(k(key)), 0L));
    }

    @Override
    public int addToSet(String key, String[] members) {
        return addToSet(key, members, 0, TimeUnit.SECONDS);
    }

    @Override
    public int addToSet(String key, String[] members, int timeout, TimeUnit timeUnit) {
        return toInt(call(p -> first(p.sadd(k(key), members), () -> expire(p, k(key), timeout, timeUnit)), 0L));
    }

    @Override
    public void removeSetValues(String key, String[] members) {
        call(p -> p.srem(k(key), members), 0L);
    }

    @Override
    public String[] getSetValues(String key) {
        return toArray(call(p -> p.smembers(k(key)), null));
    }

    @Override
    public int getSetLength(String key) {
        return toInt(call(p -> p.scard(k(key)), 0L));
    }

    @Override
    public void remove(String key) {
        call(p -> p.del(k(key)), 0L);
    }

    @Override
    public void remove(String[] keys) {
        call(p -> p.del(Arrays.stream(keys).map(this::k).toArray(String[]::new)), 0L);
    }

    @Override
    public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
        // A timeout of zero or less sends PERSIST, which removes the key's expiry, in line with
        // "zero means no expiry".
        call(p -> timeout > 0 ? p.pexpire(k(keyOrType), timeUnit.toMillis(timeout)) : p.persist(k(keyOrType)), 0L);
    }

    @Override
    public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
        // Behaves exactly as expireAfter, since PEXPIRE and PERSIST already take effect as soon as
        // they run.
        expireAfter(keyOrType, timeout, timeUnit);
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        // Backslash, *, ? and the square brackets in the region and prefix are escaped so KEYS
        // matches them literally, and the appended "*" matches the rest. For example, region "r"
        // with prefix "a*" gives the pattern "r:a\**".
        Collection<String> keys = call(p -> p.keys(k(prefix).replaceAll("([\\\\*?\\[\\]])", "\\\\$1") + "*"), null);
        return keys == null ? null
                : keys.stream().map(key -> key.substring(keyPrefix.length())).collect(Collectors.toList());
    }

    @Override
    public Object eval(String lua, String key, List<String> args) {
        return call(p -> p.eval(lua, Collections.singletonList(k(key)), args), null);
    }

    @Override
    public void pipelinedMode() {
        // A second call while already pipelined keeps the existing queue and connection.
        if (queue.get() == null) {
            queue.set(new Queue(pool().getResource()));
        }
    }

    @Override
    public List<Object> syncAndReturn() {
        Queue q = queue.get();
        if (q == null) {
            return Collections.emptyList();
        }
        // Replies come back in the order the calls were made. Clearing the list afterwards leaves
        // the thread pipelined for a fresh batch.
        q.pipeline.sync();
        List<Object> replies = q.replies.stream().map(Response::get).collect(Collectors.toList());
        q.replies.clear();
        return replies;
    }

    @Override
    public void singleMode() {
        Queue q = queue.get();
        if (q != null) {
            // The thread-local is cleared first, so later calls run at once even if closing fails.
            // Closing the pooled Jedis returns it to its pool.
            queue.remove();
            q.pipeline.close();
            q.jedis.close();
        }
    }
}
