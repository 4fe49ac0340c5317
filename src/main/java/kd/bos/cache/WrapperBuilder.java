/*
 * Lets pluggable creators wrap a region's cache in layers. The creators are loaded once, when the
 * class initializes, and kept in load order.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Wraps a region's cache with every registered creator that supports the region. Creators are
 * registered in META-INF/services/kd.bos.cache.WrapperBuilder$WrapperCreator.
 */
public class WrapperBuilder {

    public interface WrapperCreator {

        boolean isSupport(String region);

        DistributeSessionlessCache wrapper(String region, DistributeSessionlessCache cache);
    }

    private static final List<WrapperCreator> creators = new ArrayList<>(2);

    static {
        // Each creator listed in the services file is instantiated here through this class's
        // loader, before any call to wrap.
        ServiceLoader.load(WrapperCreator.class, WrapperBuilder.class.getClassLoader()).forEach(creators::add);
    }

    public static DistributeSessionlessCache wrap(String region, DistributeSessionlessCache cache) {
        // A creator wraps whatever the previous creator returned, so the last supporting creator's
        // wrapper is the outermost. With no supporting creator, the cache comes back unchanged.
        for (WrapperCreator creator : creators) {
            if (creator.isSupport(region)) {
                cache = creator.wrapper(region, cache);
            }
        }
        return cache;
    }
}
