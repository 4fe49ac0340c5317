package kd.bos.cache.bigkey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDException;
import redis.clients.jedis.Jedis;

class DistributeCacheBigKeyWrapperTest {

    /**
     * The nanoTime suffix gives each run its own region names, so keys left on the shared Redis by
     * earlier runs cannot satisfy or break assertions.
     */
    private static final String RUN = "w" + System.nanoTime();
    /**
     * Thirty copies of the 9-character "big-value" make 270 bytes. That is above the 100-byte
     * string threshold set below and above the 150-byte value limit used in
     * valuesOverTheLimitAreRefused.
     */
    private static final String BIG = String.join("", Collections.nCopies(30, "big-value"));

    static {
        System.setProperty("bos.cache.bigkey.allregions.enable", "false");
        // Region names are joined with both ';' and ','. wrapsOnlyEnabledRegions expects RUN+"a"
        // to be wrapped, while RUN+"off", imc and bigkeyRegion stay unwrapped although they are
        // listed.
        System.setProperty("bos.cache.bigkey.regions", RUN + "a;" + RUN + "b," + RUN + "off,imc,bigkeyRegion");
        System.setProperty("bos.cache.bigkey.disableregion." + RUN + "off", "true");
        System.setProperty("bos.cache.bigkey.string.length", "100");
        System.setProperty("bos.cache.bigkey.collections.length", "200");
        // A batch size of 3 is smaller than the 10 to 20 entry collections built below, so their
        // migrations cover more than one batch.
        System.setProperty("bos.cache.bigkey.migration.collection.batchsize", "3");
    }

    /**
     * Keys under bigkeyRegion carry no RUN prefix, for example bigkeyRegion:#big#s. They are
     * deleted in db 0 and db 1 so that values from an earlier run cannot pass the direct Jedis
     * checks.
     */
    @BeforeAll
    static void clearBigKeyRegion() {
        for (int db = 0; db < 2; db++) {
            try (Jedis jedis = jedis(db)) {
                jedis.keys("bigkeyRegion:*").forEach(jedis::del);
            }
        }
    }

    /**
     * Each call goes back to the factory, and wrapsOnlyEnabledRegions relies on that: it flips
     * allregions.enable between calls and expects a different result.
     */
    private static DistributeSessionlessCache cache(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region, new DistributeCacheHAPolicy());
    }

    /**
     * Opens a new connection and selects the given db. Callers close it with try-with-resources.
     */
    private static Jedis jedis(int db) {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(db);
        return jedis;
    }

    @Test
    void wrapsOnlyEnabledRegions() {
        assertInstanceOf(DistributeCacheBigKeyWrapper.class, cache(RUN + "a"));
        assertFalse(cache(RUN + "off") instanceof DistributeCacheBigKeyWrapper);
        assertFalse(cache("imc") instanceof DistributeCacheBigKeyWrapper);
        assertFalse(cache("bigkeyRegion") instanceof DistributeCacheBigKeyWrapper);
        assertFalse(cache(RUN + "unlisted") instanceof DistributeCacheBigKeyWrapper);
        // With allregions enabled, an unlisted region is wrapped. The finally block sets the
        // property back to false so that other tests are not wrapped by accident.
        System.setProperty("bos.cache.bigkey.allregions.enable", "true");
        try {
            assertInstanceOf(DistributeCacheBigKeyWrapper.class, cache(RUN + "any"));
        } finally {
            System.setProperty("bos.cache.bigkey.allregions.enable", "false");
        }
    }

    @Test
    void untimedPutsTakeDefaultTimeout() {
        DistributeSessionlessCache cache = cache(RUN + "a");
        try (Jedis jedis = jedis(0)) {
            // The padded " 100 " still gives a TTL between 90 and 100 seconds, and a fractional
            // "1.5" is also accepted, giving a TTL above 3500 seconds.
            System.setProperty("redis.defaulttimeout", " 100 ");
            cache.put("d1", "v");
            long ttl = jedis.ttl(RUN + "a:d1");
            assertTrue(ttl > 90 && ttl <= 100, "ttl " + ttl);
            System.setProperty("redis.defaulttimeout", "1.5");
            cache.put("d2", "v");
            assertTrue(jedis.ttl(RUN + "a:d2") > 3500);
        } finally {
            System.clearProperty("redis.defaulttimeout");
        }
    }

    @Test
    void bigStringsMoveToBigKeyStorage() {
        DistributeSessionlessCache cache = cache(RUN + "a");
        cache.put("s", BIG);
        cache.put("small", "v");
        cache.put("bytes", BIG.getBytes(), 60);
        assertEquals(BIG, cache.get("s"));
        assertEquals("v", cache.get("small"));
        assertArrayEquals(BIG.getBytes(), cache.getByteValue("bytes"));
        try (Jedis jedis = jedis(0)) {
            // The region key keeps only the "ref:db" marker, while the 270-byte value lives under
            // bigkeyRegion:#big#s. The small value stays inline.
            assertEquals("ref:db", jedis.get(RUN + "a:s"));
            assertEquals(BIG, jedis.get("bigkeyRegion:#big#s"));
            assertEquals("v", jedis.get(RUN + "a:small"));
        }
    }

    @Test
    void mapsMigrateAndReadsFollow() {
        DistributeSessionlessCache cache = cache(RUN + "a");
        // Ten puts of a two-character field with a 20-byte value push m1 over the 200-byte
        // collection threshold at some point. m2 arrives over the threshold in a single put of 12
        // entries.
        for (int i = 0; i < 10; i++) {
            cache.put("m1", "f" + i, "value-of-twenty-char");
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            map.put("g" + i, "value-of-twenty-char");
        }
        cache.put("m2", map, 60, java.util.concurrent.TimeUnit.SECONDS);
        try (Jedis jedis = jedis(0)) {
            for (String type : new String[]{"m1", "m2"}) {
                // After migration the hash key itself is gone. A separate "::key-ref-map:" key
                // holds "ref:Idx", and the fields sit under bigkeyRegion:#big#.
                assertFalse(jedis.exists(RUN + "a:" + type));
                assertEquals("ref:Idx", jedis.get(RUN + "a::key-ref-map:" + type));
            }
            assertEquals(10, jedis.hlen("bigkeyRegion:#big#m1"));
            assertEquals(12, jedis.hlen("bigkeyRegion:#big#m2"));
        }
        // A field written after migration goes to the big storage, which raises m1 to 11 fields
        // for getAll, getKeys and hgetAll.
        cache.put("m1", "new", "n");
        assertEquals("n", cache.get("m1", "new"));
        assertEquals(Arrays.asList("value-of-twenty-char", null), cache.get("m1", new String[]{"f3", "zz"}));
        assertEquals(11, cache.getAll("m1").size());
        assertEquals(11, cache.getKeys("m1").size());
        // Of g0 to g11, only g1, g10 and g11 start with "g1".
        assertEquals(new HashSet<>(Arrays.asList("g1", "g10", "g11")), new HashSet<>(cache.getKeysWithPrefix("m2", "g1")));
        assertTrue(cache.contains("m1") && cache.contains("m1", "f9"));
        assertArrayEquals("n".getBytes(), cache.hget("m1", "new".getBytes()));
        assertEquals(1, cache.hmget("m1", "new".getBytes()).size());
        assertEquals(11, cache.hgetAll("m1").size());
        cache.remove("m1", "new");
        cache.remove("m1", new String[]{"f0", "f1"});
        // Removing one field and then two more takes m1 from 11 fields to 8.
        assertEquals(8, cache.getKeys("m1").size());
    }

    @Test
    void listsMigrateAndReadsFollow() {
        DistributeSessionlessCache cache = cache(RUN + "a");
        // Ten calls with two items each build a 20-element list ordered item-0, x0, item-1, x1 and
        // so on. Index 1 is x0 and index 2 is item-1.
        for (int i = 0; i < 10; i++) {
            cache.addList("l", new String[]{"item-" + i + "-of-twenty-chars-", "x" + i});
        }
        try (Jedis jedis = jedis(0)) {
            assertEquals("ref:Idx", jedis.get(RUN + "a::key-ref-list:l"));
            assertFalse(jedis.exists(RUN + "a:l"));
            assertEquals(20, jedis.llen("bigkeyRegion:#big#l"));
        }
        assertEquals(20, cache.getListLength("l"));
        assertArrayEquals(new String[]{"x0", "item-1-of-twenty-chars-"}, cache.getList("l", 1, 2));
        // Trace: inserting at 1 gives [item-0,i1,i2,x0,...] with 22 elements. The set makes index
        // 0 "first". Removing index 3 drops x0, leaving 21 elements. removeListObjects(4,16) drops
        // 16 elements from index 4, which leaves first, i1, i2, item-1 and x9.
        assertEquals(2, cache.insertList("l", 1, new String[]{"i1", "i2"}));
        cache.setListObject("l", 0, "first");
        cache.removeListObject("l", 3);
        cache.removeListObjects("l", 4, 16);
        assertArrayEquals(new String[]{"first", "i1", "i2", "item-1-of-twenty-chars-", "x9"}, cache.getList("l"));
        assertEquals("i2", cache.getListObject("l", 2));

        String[] many = Collections.nCopies(12, "twenty-chars-element").toArray(new String[0]);
        assertEquals(12, cache.resetList("r", many, 60));
        cache.addList("i", new String[]{"a", "b"});
        // Inserting 12 elements between a and b makes 14 elements with b last at index 13. The
        // direct lindex shows that "a" keeps index 0 in the big storage.
        cache.insertList("i", 1, many);
        assertEquals(14, cache.getListLength("i"));
        assertEquals("b", cache.getListObject("i", 13));
        cache.addList("o", new String[]{"small"});
        // A small list holding one element receives a 270-byte element through setListObject and
        // reads it back whole.
        cache.setListObject("o", 0, BIG);
        assertEquals(BIG, cache.getListObject("o", 0));
        try (Jedis jedis = jedis(0)) {
            assertEquals(12, jedis.llen("bigkeyRegion:#big#r"));
            assertEquals("a", jedis.lindex("bigkeyRegion:#big#i", 0));
        }
    }

    @Test
    void removeAndPrefixCoverMigratedKeys() {
        DistributeSessionlessCache cache = cache(RUN + "b");
        cache.put("pm", Collections.singletonMap("f", BIG), 60, java.util.concurrent.TimeUnit.SECONDS);
        cache.addList("pl", new String[]{BIG});
        cache.put("ps", "v");
        cache.put("q", "v");
        // The prefix search finds the migrated map pm, the migrated list pl and the inline string
        // ps, but not q.
        assertEquals(new HashSet<>(Arrays.asList("pm", "pl", "ps")), new HashSet<>(cache.getKeysWithPrefix("p")));
        cache.remove(new String[]{"pm", "pl", "ps"});
        assertTrue(cache.getKeysWithPrefix("p").isEmpty());
        assertNull(cache.getAll("pm").get("f"));
        try (Jedis jedis = jedis(0)) {
            // Removing the region keys also deletes their big storage entries.
            assertFalse(jedis.exists("bigkeyRegion:#big#pm") || jedis.exists("bigkeyRegion:#big#pl"));
        }
    }

    @Test
    void storeTypeXCacheKeepsBigValuesOnXCache() {
        // The xcache store type is set only while the value is written. The later read with the
        // property cleared still returns BIG, and db 1 holds it as bigkeyRegion:xs, without the
        // #big# part.
        System.setProperty("bos.cache.bigkey.storetype", "xcache");
        try {
            System.setProperty("bos.cache.bigkey.allregions.enable", "true");
            cache(RUN + "x").put("xs", BIG);
        } finally {
            System.setProperty("bos.cache.bigkey.allregions.enable", "false");
            System.clearProperty("bos.cache.bigkey.storetype");
        }
        assertEquals(BIG, cache(RUN + "x").get("xs"));
        try (Jedis jedis = jedis(1)) {
            assertEquals(BIG, jedis.get("bigkeyRegion:xs"));
        }
    }

    @Test
    void valuesOverTheLimitAreRefused() {
        // A per-region limit of 150 bytes refuses the 270-byte BIG. The exception message names
        // both region and key, and the key reads back null.
        System.setProperty("bos.cache.value.limit." + RUN + "b", "150");
        try {
            KDException e = assertThrows(KDException.class, () -> cache(RUN + "b").put("huge", BIG));
            assertTrue(e.getMessage().contains(RUN + "b") && e.getMessage().contains("huge"));
            assertNull(cache(RUN + "b").get("huge"));
        } finally {
            System.clearProperty("bos.cache.value.limit." + RUN + "b");
        }
    }
}
