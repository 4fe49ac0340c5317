/*
 * Checks that DBCacheManager hands out one shared DbCacheImpl and that expired rows are deleted on
 * a schedule rather than at expiry. The first deletion comes about a minute after start, and later
 * ones come each configured period. Every timing is measured from the same start time, taken
 * before the first getInstance call.
 */
package kd.bos.cache.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ha.db.dao.DbCacheImpl;
import kd.bos.cache.ha.db.dao.DbCacheImplTest;
import kd.bos.dataentity.OperateOption;

class DBCacheManagerTest {

    /**
     * The region is unique per test instance, so rows from other runs never count in the row
     * checks.
     */
    private final String region = "mgr" + System.nanoTime();

    /**
     * Polls every 200 ms until no row is left for key, giving up 75 s after start, then asserts
     * zero rows. Returns the milliseconds since start.
     */
    private long waitUntilCleared(String key, long start) throws Exception {
        while (DbCacheImplTest.rows(region, key) > 0 && System.currentTimeMillis() - start < 75_000) {
            Thread.sleep(200);
        }
        assertEquals(0, DbCacheImplTest.rows(region, key));
        return System.currentTimeMillis() - start;
    }

    @Test
    void electedNodeClearsOvertimeValuesFirstAfterAMinuteThenEveryPeriod() throws Exception {
        System.setProperty("bos.accounts", "acct1@tenant1");
        // The 4 s period is what the 63_900 bound below rests on.
        System.setProperty("bos.cache.dbcache.check.periodseconds", "4");
        long start = System.currentTimeMillis();
        DbCacheImpl db = DBCacheManager.getInstance();
        assertSame(db, DBCacheManager.getInstance());
        db.put(region, "first", "v", 1, OperateOption.create());
        Thread.sleep(3000);
        // The entry's 1 s has passed, yet its row is still there, because only the scheduled run
        // removes it.
        assertEquals(1, DbCacheImplTest.rows(region, "first"));
        long firstRun = waitUntilCleared("first", start);
        // With start at 0, the run must land between 60 000 and 61 000 ms.
        assertTrue(firstRun >= 60_000 && firstRun < 61_000, "first run after " + firstRun + " ms");

        // expired 1 s later, the next entry waits for the next run, a period (4 s) after the first
        db.put(region, "next", "v", 1, OperateOption.create());
        Thread.sleep(1800);
        assertEquals(1, DbCacheImplTest.rows(region, "next"));
        long nextRun = waitUntilCleared("next", start);
        // First run at about 60 000 ms, plus the 4 000 ms period, gives 64 000 ms; the bound
        // allows 100 ms of slack.
        assertTrue(nextRun >= 63_900, "next run after " + nextRun + " ms");
    }
}
