/*
 * Exercises the standby big key store with a throwaway redis-server as the xcache master and the
 * Redis at 6379 as the standby. One test walks through four phases: no master, master up, master
 * lost, and empty master restored. Each phase polls with await, because switching between them
 * happens within the dbcache check period, which is set to 1 second. The static block points
 * xcache.url at the chosen port and turns big keys on for every region before the cache is built.
 */
package kd.bos.cache.bigkey.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bigkey.BigKeyStorageFactory;
import redis.clients.jedis.Jedis;

class StandbyBigKeyStorageTest {

    private static final String RUN = "sb" + System.nanoTime();
    private static final String BIG = String.join("", Collections.nCopies(30, "big-value"));
    /**
     * Binds port 0 so the operating system picks an unused port, then releases it for redis-server
     * to bind.
     */
    private static final int PORT = freePort();
    private static Process master;

    static {
        System.setProperty("xcache.url", "redis://127.0.0.1:" + PORT);
        System.setProperty("bos.cluster.name", RUN);
        System.setProperty("bos.cache.bigkey.storetype", "standby");
        System.setProperty("bos.cache.dbcache.check.periodseconds", "1");
        System.setProperty("bos.cache.bigkey.allregions.enable", "true");
        System.setProperty("bos.cache.bigkey.string.length", "100");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void startMaster() throws Exception {
        // Saving and the append-only file are switched off, so a restarted master comes up empty.
        // The restore phase depends on this. The method returns only after the server answers
        // PING.
        master = new ProcessBuilder("redis-server", "--port", String.valueOf(PORT), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--logfile", "/dev/null").start();
        await(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
                return "PONG".equals(jedis.ping());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Stops a master that is still running when the test fails midway.
     */
    @AfterAll
    static void stopMaster() throws Exception {
        if (master != null) {
            master.destroy();
            master.waitFor();
        }
    }

    /**
     * Checks up to 100 times with 100 ms sleeps, about 10 seconds, then asserts once more so that
     * a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Any connection error counts as null, so polling keeps waiting while the master is down.
     */
    private static String getFromMaster(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
            return jedis.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed read counts as null, so await retries during the switch to the standby.
     */
    private static String read(DistributeSessionlessCache cache, String key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void followsTheMasterAndRestoresItFromTheStandby() throws Exception {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(RUN, new DistributeCacheHAPolicy());
        try (Jedis standby = new Jedis("127.0.0.1", 6379)) {
            // no master: reads and writes go to the standby
            cache.put(RUN + "down", BIG);
            assertEquals(BIG, cache.get(RUN + "down"));
            assertEquals(BIG, standby.get("bigkeyRegion:#big#" + RUN + "down"));

            // a master comes up: within a check period it is marked working and takes the writes
            startMaster();
            // The master counts as working once bigkeyRegion:RUN_ISBIGKEYWORKING holds "true". The
            // value written while it was down then shows up on the master without the #big# part
            // in its key.
            await(() -> "true".equals(getFromMaster("bigkeyRegion:" + RUN + "_ISBIGKEYWORKING")));
            await(() -> BIG.equals(getFromMaster("bigkeyRegion:" + RUN + "down")));
            cache.put(RUN + "up", BIG);
            cache.put(RUN + "gone", BIG);
            assertEquals(BIG, getFromMaster("bigkeyRegion:" + RUN + "up"));
            await(() -> BIG.equals(standby.get("bigkeyRegion:#big#" + RUN + "up")));
            // Besides the value, the standby records each key as a field of the _skeysbackstore_
            // hash.
            await(() -> standby.hexists("bigkeyRegion:#big#" + RUN + "_skeysbackstore_", RUN + "up"));

            // the master is lost: reads turn to the standby
            stopMaster();
            await(() -> BIG.equals(read(cache, RUN + "up")));
            BigKeyStorageFactory.getStorage(RUN).remove(RUN + "gone");

            // an empty master comes back: it is restored from the standby and read again
            startMaster();
            await(() -> BIG.equals(getFromMaster("bigkeyRegion:" + RUN + "up")));
            // The standby copy is deleted, so the successful read must come from the restored
            // master.
            standby.del("bigkeyRegion:#big#" + RUN + "up");
            await(() -> BIG.equals(read(cache, RUN + "up")));

            // the marker nears its end on a healthy master: it is renewed and the master stays in use
            try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
                jedis.expire("bigkeyRegion:" + RUN + "_ISBIGKEYWORKING", 2);
            }
            // Forty reads at 100 ms intervals span about 4 seconds, twice the shortened 2-second
            // marker TTL.
            for (int i = 0; i < 40; i++) {
                assertEquals(BIG, read(cache, RUN + "up"));
                Thread.sleep(100);
            }
        }
    }
}
