package kd.bos.cache.redis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeSessionlessCache;
import redis.clients.jedis.Jedis;

class RedisSessionlessCacheTest {

    /**
     * JUnit makes a new instance per test method by default, so each test gets its own region and
     * sees none of the others' keys.
     */
    private final String region = "rt" + System.nanoTime();
    private final DistributeSessionlessCache cache = new RedisSessionlessCache(region);

    /**
     * Opens a fresh connection per call. Redis answers -1 for a key with no expiry and -2 for a
     * missing key.
     */
    private static long pttl(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            return jedis.pttl(key);
        }
    }

    @Test
    void stringsBytesAndCounters() {
        cache.put("s", "v");
        assertEquals("v", cache.get("s"));
        assertEquals(-1, pttl(region + ":s"));
        cache.put("t", "v", 2, TimeUnit.MINUTES);
        assertTrue(pttl(region + ":t") > 60_000);
        cache.put("b", "x".getBytes(StandardCharsets.UTF_8), 30);
        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), cache.getByteValue("b"));
        // Bytes put in are readable back as a string.
        assertEquals("x", cache.get("b"));
        assertEquals(1, cache.inc("c"));
        assertEquals(6, cache.incrBy("c", 5));
        assertEquals(5, cache.decr("c"));
        // A missing counter starts at 0, so decrementing it gives -1, and the call also gives the
        // key an expiry.
        assertEquals(-1, cache.decr("d", 10, TimeUnit.SECONDS));
        assertTrue(pttl(region + ":d") > 0);
        assertNull(cache.get("missing"));
    }

    @Test
    void maps() {
        cache.put("m", "a", "1");
        Map<String, String> values = new HashMap<>();
        values.put("ab", "2");
        values.put("b", "3");
        cache.put("m", values, 1, TimeUnit.HOURS);
        assertTrue(pttl(region + ":m") > 0);
        assertEquals("2", cache.get("m", "ab"));
        // Values come back in request order, with null for the missing field zz.
        assertEquals(Arrays.asList("3", null, "1"), cache.get("m", new String[]{"b", "zz", "a"}));
        List<byte[]> bytes = cache.hmget("m", "zz".getBytes(StandardCharsets.UTF_8), "a".getBytes(StandardCharsets.UTF_8));
        assertNull(bytes.get(0));
        assertArrayEquals("1".getBytes(StandardCharsets.UTF_8), bytes.get(1));
        assertEquals(3, cache.getAll("m").size());
        // The prefix "a" matches fields a and ab but not b.
        assertEquals(new HashSet<>(Arrays.asList("a", "ab")), new HashSet<>(cache.getKeysWithPrefix("m", "a")));
        assertTrue(cache.contains("m") && cache.contains("m", "b"));
        cache.remove("m", new String[]{"a", "b"});
        assertEquals(Collections.singletonList("ab"), cache.getKeys("m"));
        cache.remove("m", "ab");
        // Removing the last field removes the whole hash key.
        assertFalse(cache.contains("m"));
        byte[] field = "f".getBytes(StandardCharsets.UTF_8);
        // An expiry of 0 leaves the hash without one, so pttl is -1.
        cache.hset("h", field, field, 0);
        assertEquals(-1, pttl(region + ":h"));
        cache.hmset("h", Collections.singletonMap(field, "g".getBytes(StandardCharsets.UTF_8)), 20);
        assertTrue(pttl(region + ":h") > 0);
        assertArrayEquals("g".getBytes(StandardCharsets.UTF_8), cache.hget("h", field));
        // hmset overwrote field f, so there is still one field.
        assertEquals(1, cache.hgetAll("h").size());
    }

    @Test
    void lists() {
        assertEquals(3, cache.addList("l", new String[]{"a", "b", "c"}));
        // Inserting at index 1 gives a, x, y, b, c.
        assertEquals(5, cache.insertList("l", 1, new String[]{"x", "y"}));
        assertEquals(6, cache.insertList("l", 0, new String[]{"s"}));
        assertArrayEquals(new String[]{"s", "a", "x", "y", "b", "c"}, cache.getList("l"));
        // The last argument is a count: 3 elements from index 2, which are x, y and b.
        assertArrayEquals(new String[]{"x", "y", "b"}, cache.getList("l", 2, 3));
        // Removes 2 elements from index 1, which are a and x.
        cache.removeListObjects("l", 1, 2);
        assertArrayEquals(new String[]{"s", "y", "b", "c"}, cache.getList("l"));
        cache.removeListObjects("l", 0, 1);
        // Goes from y, b, c to y, c, and then setListObject turns c into z.
        cache.removeListObject("l", 1);
        cache.setListObject("l", 1, "z");
        assertArrayEquals(new String[]{"y", "z"}, cache.getList("l"));
        assertEquals("z", cache.getListObject("l", 1));
        // Replaces the whole list with r, returns the new length 1 and sets an expiry.
        assertEquals(1, cache.resetList("l", new String[]{"r"}, 10));
        assertTrue(pttl(region + ":l") > 0);
        assertEquals(1, cache.getListLength("l"));
        // The 0 appends q after r, so the length is 2.
        assertEquals(2, cache.addList("l", new String[]{"q"}, 0));
    }

    @Test
    void sets() {
        assertEquals(2, cache.addToSet("set", new String[]{"a", "b"}));
        // b is already present, so only c counts as added.
        assertEquals(1, cache.addToSet("set", new String[]{"b", "c"}, 1, TimeUnit.MINUTES));
        cache.removeSetValues("set", new String[]{"a"});
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), new HashSet<>(Arrays.asList(cache.getSetValues("set"))));
        assertEquals(2, cache.getSetLength("set"));
    }

    @Test
    void keysExpiryAndRegions() {
        DistributeSessionlessCache other = new RedisSessionlessCache(region + "x");
        cache.put("k*1", "a");
        cache.put("k2", "b");
        cache.put("j", "c");
        other.put("k3", "d");
        // j does not match, and k3 lies in the other region.
        assertEquals(new HashSet<>(Arrays.asList("k*1", "k2")), new HashSet<>(cache.getKeysWithPrefix("k")));
        // The * is matched literally, not as a wildcard; otherwise k2 would match too.
        assertEquals(Collections.singletonList("k*1"), cache.getKeysWithPrefix("k*"));
        assertNull(other.get("j"));
        cache.expireAfter("j", 5);
        assertTrue(pttl(region + ":j") > 0);
        cache.expireAfterImmediateEffect("j", 0, TimeUnit.SECONDS);
        // A time of 0 leaves the key with no expiry.
        assertEquals(-1, pttl(region + ":j"));
        cache.remove(new String[]{"k*1", "k2"});
        cache.remove("j");
        // An empty prefix lists every key in this region, and the other region's k3 is not among
        // them.
        assertTrue(cache.getKeysWithPrefix("").isEmpty());
    }

    @Test
    void pipelineAndEval() {
        cache.pipelinedMode();
        cache.put("p", "1");
        // In pipelined mode, commands are only queued, so get gives null and inc gives 0 until
        // sync.
        assertNull(cache.get("p"));
        assertEquals(0, cache.inc("p"));
        // Replies come in queue order: SET's OK, GET's "1", then INCR's 2.
        assertEquals(Arrays.asList("OK", "1", 2L), cache.syncAndReturn());
        cache.singleMode();
        assertEquals("2", cache.get("p"));
        // "p" is stored as region:p, and the script read 2, so the key reaches the script with its
        // region prefix.
        assertEquals("2!", cache.eval("return redis.call('GET', KEYS[1]) .. ARGV[1]", "p", Collections.singletonList("!")));
    }
}
