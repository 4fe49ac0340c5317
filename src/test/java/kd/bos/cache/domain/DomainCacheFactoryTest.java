/*
 * For each store type (redis, xcache, db), drives the page and model caches from
 * DomainCacheFactory through puts, reads, removes, list edits and expiry, and expects the same
 * results. The store type comes from a system property set before the cache is fetched, and
 * @AfterEach clears it. With the xcache type, keys land in db 1 of the local Redis, which onXCache
 * checks. The boolean argument selects a separate cache that does not see the other's entries.
 */
package kd.bos.cache.domain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.exception.KDException;
import redis.clients.jedis.Jedis;

class DomainCacheFactoryTest {

    /**
     * An instance field, so each test invocation under JUnit's default per-method lifecycle uses
     * its own id.
     */
    private final String id = "d" + System.nanoTime();

    @AfterEach
    void clearStoreTypes() {
        System.clearProperty("bos.pageCache.storeType");
        System.clearProperty("bos.modelCache.storeType");
    }

    private static boolean onXCache(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(1);
            return jedis.exists(key);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"redis", "xcache", "db"})
    void pageStorage(String storeType) throws InterruptedException {
        System.setProperty("bos.pageCache.storeType", storeType);
        PageCacheStorage page = DomainCacheFactory.getPageCache(false);
        page.put(id, "a", "1", 1, TimeUnit.MINUTES);
        Map<String, String> values = new HashMap<>();
        values.put("b", "2");
        values.put("c", "3");
        page.put(id, values, 60);
        assertEquals("1", page.get(id, "a"));
        assertEquals(3, page.getAll(id).size());
        assertTrue(page.contains(id));
        // The key form-pagecache:id exists in db 1 only when the store type is xcache.
        assertEquals("xcache".equals(storeType), onXCache("form-pagecache:" + id));
        assertFalse(DomainCacheFactory.getPageCache(true).contains(id));
        page.remove(id, "a", "b");
        assertEquals(Collections.singletonMap("c", "3"), page.getAll(id));
        page.remove(id);
        assertFalse(page.contains(id));
        page.put(id, "a", "1", 60, TimeUnit.SECONDS);
        // The expiry is cut to 1 second, and the 1.2-second sleep passes it, so both the field and
        // the key are gone.
        page.expireAfter(id, 1);
        Thread.sleep(1200);
        assertNull(page.get(id, "a"));
        assertFalse(page.contains(id));
    }

    @ParameterizedTest
    @ValueSource(strings = {"redis", "xcache", "db"})
    void modelStorage(String storeType) throws InterruptedException {
        System.setProperty("bos.modelCache.storeType", storeType);
        ModelCacheStorage model = DomainCacheFactory.getModelCache(false);
        String list = id + "l";
        model.put(id, "v", 60);
        assertEquals("v", model.get(id));
        assertEquals("xcache".equals(storeType), onXCache("formmodel:" + id));
        assertNull(DomainCacheFactory.getModelCache(true).get(id));
        // Trace: a,b,c then d gives a,b,c,d. Inserting at 1 gives a,x,b,c,d. Setting index 0 gives
        // A,x,b,c,d. Elements 1 and 2 are x and b. Removing index 1, then two elements from index
        // 1, leaves A and d.
        model.addList(list, new String[]{"a", "b", "c"}, 60);
        model.addList(list, new String[]{"d"});
        model.insertList(list, 1, new String[]{"x"});
        model.setListObject(list, 0, "A");
        assertArrayEquals(new String[]{"x", "b"}, model.getList(list, 1, 2));
        model.removeListObject(list, 1);
        model.removeListObjects(list, 1, 2);
        assertArrayEquals(new String[]{"A", "d"}, model.getList(list));
        assertEquals("d", model.getListObject(list, 1));
        model.resetList(list, new String[]{"r"}, 60);
        assertArrayEquals(new String[]{"r"}, model.getList(list));
        // One call removes both the value key and the list key, after which the list length reads
        // 0.
        model.remove(id, list);
        assertNull(model.get(id));
        assertEquals(0, model.getListLength(list));
        model.put(id, "v", 60);
        model.expireAfter(id, 1);
        Thread.sleep(1200);
        assertNull(model.get(id));
    }

    @Test
    void unknownStoreTypeIsRefused() {
        // "mongo" is not a known type, so both factories throw KDException.
        System.setProperty("bos.pageCache.storeType", "mongo");
        System.setProperty("bos.modelCache.storeType", "mongo");
        assertThrows(KDException.class, () -> DomainCacheFactory.getPageCache(false));
        assertThrows(KDException.class, () -> DomainCacheFactory.getModelCache(true));
    }
}
