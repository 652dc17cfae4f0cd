// Stand-in for the hosting platform's class kd.bos.entity.cache.CacheKeyUtil,
// written for this project (not the platform's code).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys taken from the current request context.
 */
public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** The account id of the current RequestContext. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
