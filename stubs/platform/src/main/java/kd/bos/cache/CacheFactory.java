// Stand-in for the hosting platform's class kd.bos.cache.CacheFactory,
// written for this project (not the platform's code).
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out in-memory caches, one per region name, shared by the whole JVM.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentMap<String, DistributeSessionlessCache> regions =
            new ConcurrentHashMap<String, DistributeSessionlessCache>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache cache = regions.get(region);
        if (cache == null) {
            DistributeSessionlessCache created = new DistributeSessionlessCache();
            cache = regions.putIfAbsent(region, created);
            if (cache == null) {
                cache = created;
            }
        }
        return cache;
    }
}
