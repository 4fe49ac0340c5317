/*
 * Decides which cache regions get the big key wrapper and builds it: only regions that
 * configuration enables, excluding the big key storage's own region.
 */
package kd.bos.cache.bigkey;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.WrapperBuilder;
import kd.bos.cache.bigkey.store.RedisBigKeyStorage;

public class DistributeCacheBigKeyWrapperCreator implements WrapperBuilder.WrapperCreator {

    @Override
    public boolean isSupport(String region) {
        // The big key storage region itself is never wrapped
        if (RedisBigKeyStorage.REGION.equals(region)) {
            return false;
        }
        return Configs.isEnableBigKeyManager(region);
    }

    @Override
    public DistributeSessionlessCache wrapper(String region, DistributeSessionlessCache distributeSessionlessCache) {
        return new DistributeCacheBigKeyWrapper(region, distributeSessionlessCache);
    }
}
