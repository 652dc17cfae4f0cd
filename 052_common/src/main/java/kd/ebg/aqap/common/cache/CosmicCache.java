/*
 * Static wrapper over one distributed sessionless cache region that scopes every key by the
 * current account id. Callers pass bare keys, and entries of different accounts do not collide.
 * Each method first builds the scoped key with getParentKey, then runs the matching cache
 * operation on the shared region.
 */
package kd.ebg.aqap.common.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class CosmicCache {

    /**
     * Created once when the class loads; every method works on this single region.
     */
    public static DistributeSessionlessCache cosmicCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

    /**
     * Builds the scoped key as account id, a dot, then the key; for example, account 100 and key
     * "eb_priority" give "100.eb_priority".
     */
    public static String getParentKey(String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(CacheKeyUtil.getAcctId());
        sb.append('.');
        sb.append(key);
        return sb.toString();
    }

    public static Map<String, String> getAll(String key) {
        return cosmicCache.getAll(getParentKey(key));
    }

    public static void put(String key, String value) {
        key = getParentKey(key);
        cosmicCache.put(key, value);
    }

    /**
     * When the key exists, returns the stored value and leaves it unchanged; otherwise stores
     * value and returns null, so a null result means this call wrote the entry.
     */
    public static String putIfAbsent(String key, String value) {
        key = getParentKey(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        } else {
            cosmicCache.put(key, value);
            return null;
        }
    }

    /**
     * Works like putIfAbsent, but a new entry expires after num units of timeUnit; an existing
     * entry keeps its own expiry.
     */
    public static String putIfAbsentWithExpire(String key, String value, int num, TimeUnit timeUnit) {
        key = getParentKey(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        } else {
            cosmicCache.put(key, value, num, timeUnit);
            return null;
        }
    }

    public static void addList(String key, String[] object) {
        cosmicCache.addList(getParentKey(key), object);
    }

    public static String[] getList(String key) {
        return cosmicCache.getList(getParentKey(key));
    }

    public static boolean contains(String key) {
        return cosmicCache.contains(getParentKey(key));
    }

    public static String get(String key) {
        return (String) cosmicCache.get(getParentKey(key));
    }

    /**
     * Removes the entry only when present, so deleting a missing key does nothing.
     */
    public static void delete(String key) {
        key = getParentKey(key);
        if (cosmicCache.contains(key)) {
            cosmicCache.remove(key);
        }
    }
}
