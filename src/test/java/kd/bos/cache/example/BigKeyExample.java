package kd.bos.cache.example;

import java.util.Collections;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Plays a caller of the library: enables big keys for one region, puts a string longer than
 * bos.cache.bigkey.string.length and a small one, and reads both back.
 */
public class BigKeyExample {

    public static void main(String[] args) {
        String region = "example";
        System.setProperty("bos.cache.bigkey.allregions.enable", "false");
        System.setProperty("bos.cache.bigkey.regions", region);
        System.setProperty("bos.cache.bigkey.string.length", "64");

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(region, new DistributeCacheHAPolicy());
        cache.put("big", String.join("", Collections.nCopies(10, "0123456789")));
        cache.put("small", "hello");

        System.out.println("big:   " + cache.get("big"));
        System.out.println("small: " + cache.get("small"));
        System.out.println("the region holds for big: " + new RedisSessionlessCache(region).get("big"));
    }
}
