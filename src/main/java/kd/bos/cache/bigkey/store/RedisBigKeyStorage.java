/*
 * Binds AbstractReidsBigKeyStorage to a distributed cache for the "bigkeyRegion" region, created
 * with a DistributeCacheHAPolicy. Every key gets the prefix "#big#", so "order" is stored as
 * "#big#order".
 */
package kd.bos.cache.bigkey.store;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class RedisBigKeyStorage extends AbstractReidsBigKeyStorage {
	public static final String REGION = "bigkeyRegion";
	/**
	 * Only returned by getRegion; the cache is opened with the REGION constant.
	 */
	private final String region;
	private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy());

	@Override
	protected String transKey(String key) {
		return "#big#" + key;
	}

	public RedisBigKeyStorage(String region) {
		this.region = region;
	}

	@Override
	DistributeSessionlessCache getCache() {
		return cache;
	}

	public String getRegion() {
		return region;
	}

}
