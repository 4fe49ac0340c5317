/*
 * Runs the database-backed cache against the database named by bos.cache.db.url and counts rows in
 * t_bos_dbcache directly through JDBC. It covers the db big key store type through the regular
 * cache, DBBigKeyStorage with and without a region, and expiry in DbCacheImpl. Row counts show one
 * row per string, per hash field and per list element. Expired rows read as absent but stay in the
 * table until clearOvertimeValues deletes them.
 */
package kd.bos.cache.ha.db.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bigkey.store.DBBigKeyStorage;
import kd.bos.dataentity.OperateOption;

public class DbCacheImplTest {

    private static final String RUN = "db" + System.nanoTime();
    private static final String BIG = String.join("", Collections.nCopies(30, "big-value"));

    /**
     * Counts rows for one region and key. Other tests call it directly, and the connection uses no
     * password.
     */
    public static int rows(String region, String key) throws Exception {
        try (Connection conn = DriverManager.getConnection(System.getProperty("bos.cache.db.url"),
                System.getProperty("bos.cache.db.user"), null);
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM t_bos_dbcache WHERE fregion = ? AND fkey = ?")) {
            ps.setString(1, region);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void storeTypeDbKeepsBigValuesInTheTable() throws Exception {
        System.setProperty("bos.cache.bigkey.storetype", "db");
        System.setProperty("bos.cache.bigkey.allregions.enable", "true");
        System.setProperty("bos.cache.bigkey.string.length", "100");
        System.setProperty("bos.cache.bigkey.collections.length", "200");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(RUN, new DistributeCacheHAPolicy());
        cache.put("s", BIG);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            map.put("g" + i, "value-of-twenty-char");
        }
        cache.put("m", map, 60, TimeUnit.SECONDS);
        cache.put("m", "a", "1");
        cache.addList("l", new String[]{"first"});
        cache.addList("l", Collections.nCopies(12, "twenty-chars-element").toArray(new String[0]));
        cache.insertList("l", 1, new String[]{"second"});

        // Big values are stored under the region "BigKey_" plus the cache region. The map has 12
        // fields plus "a", giving 13 rows. The list has "first", 12 elements and "second", giving
        // 14 rows.
        String region = "BigKey_" + RUN;
        assertEquals(1, rows(region, "s"));
        assertEquals(13, rows(region, "m"));
        assertEquals(14, rows(region, "l"));
        assertEquals(BIG, cache.get("s"));
        assertEquals(13, cache.getAll("m").size());
        assertEquals(Arrays.asList("1", null), cache.get("m", new String[]{"a", "zz"}));
        assertArrayEquals("1".getBytes(), cache.hget("m", "a".getBytes()));
        // Inserting at index 1 puts "second" right after "first".
        assertArrayEquals(new String[]{"first", "second"}, cache.getList("l", 0, 2));
        assertEquals(14, cache.getListLength("l"));
        cache.remove("l");
        // Removing the list through the cache deletes all 14 of its rows.
        assertEquals(0, rows(region, "l"));
    }

    @Test
    void storageWithoutRegionKeepsItsOwnEntries() {
        // This storage is built without a region. A storage built with region RUN does not see its
        // entry under the same key.
        DBBigKeyStorage storage = new DBBigKeyStorage();
        storage.put(RUN, "value".getBytes(), 60);
        storage.addList(RUN, new String[]{"a", "b"}, 60);
        assertEquals("value", storage.get(RUN));
        assertArrayEquals(new String[]{"a", "b"}, storage.getList(RUN));
        assertNull(new DBBigKeyStorage(RUN).get(RUN));
        storage.remove(RUN);
        // A single remove clears both the string value and the list kept under that key.
        assertNull(storage.get(RUN));
        assertEquals(0, storage.getListLength(RUN));
    }

    @Test
    void expiredEntriesReadAsAbsentAndAreCleared() throws Exception {
        DbCacheImpl db = new DbCacheImpl();
        OperateOption option = OperateOption.create();
        // Entries with a timeout of 1 second expire. The entry with a timeout of 0 is still
        // readable after both clearOvertimeValues calls.
        db.put(RUN, "k", "v", 1, option);
        db.put(RUN, "forever", "v", 0, option);
        db.hset(RUN, "m", "old", "v", 1, option);
        db.addList(RUN, "l", new String[]{"a", "b"}, 1, option);
        assertEquals("v", db.get(RUN, "k", option));
        Thread.sleep(1200);
        assertNull(db.get(RUN, "k", option));
        assertFalse(db.contains(RUN, "m", option));
        assertEquals(0, db.getListLength(RUN, "l", option));
        // a later write starts from an empty key: expired entries neither return nor take positions
        db.hset(RUN, "m", "new", "v", 60, option);
        // The expired field "old" and the expired elements a and b are not carried over. The hash
        // lists only "new", and addList returns 1 rather than 3.
        assertEquals(Collections.singletonList("new"), db.getKeys(RUN, "m", option));
        assertEquals(1, db.addList(RUN, "l", new String[]{"c"}, option));
        // The expired row for k stays in the table until clearOvertimeValues deletes it.
        assertEquals(1, rows(RUN, "k"));
        db.clearOvertimeValues();
        assertEquals(0, rows(RUN, "k"));
        assertEquals("v", db.get(RUN, "forever", option));
        // Giving "forever" a 1-second expiry makes it subject to the next clearOvertimeValues,
        // while field "new", with 60 seconds left, survives.
        db.expireAfter(RUN, "forever", 1, option);
        Thread.sleep(1200);
        db.clearOvertimeValues();
        assertEquals(0, rows(RUN, "forever"));
        assertTrue(db.contains(RUN, "m", "new", option));
    }
}
