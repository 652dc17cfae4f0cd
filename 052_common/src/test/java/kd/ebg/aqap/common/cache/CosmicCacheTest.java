/*
 * Checks that the cache keys each entry by the account id in the thread's RequestContext, so a key
 * written under one account is invisible under another. It also checks that putIfAbsent and its
 * expiring variant keep the first value. Each test switches account through useAccount before
 * touching the cache, because the cache takes the account from the current thread's context.
 */
package kd.ebg.aqap.common.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

import org.junit.Test;

public class CosmicCacheTest {

    @Test
    public void storesValuesPerAccount() {
        useAccount("acct-1");
        // The full key is the account id, a dot, then the short key: acct-1 and eb_queryPay give
        // acct-1.eb_queryPay.
        assertEquals("acct-1.eb_queryPay", CosmicCache.getParentKey("eb_queryPay"));
        CosmicCache.put("eb_queryPay", "paid");
        assertNull(CosmicCache.putIfAbsent("eb_priority", "first"));
        // putIfAbsent returns the value already held and leaves it in place; a null result means
        // this call stored its own value.
        assertEquals("first", CosmicCache.putIfAbsent("eb_priority", "second"));
        CosmicCache.addList("eb_DetailCache_", new String[] {"d1", "d2"});
        // A second addList appends to the same list rather than replacing it, so getList later
        // yields d1, d2, d3.
        CosmicCache.addList("eb_DetailCache_", new String[] {"d3"});

        useAccount("acct-2");
        assertFalse(CosmicCache.contains("eb_queryPay"));
        assertNull(CosmicCache.get("eb_priority"));

        useAccount("acct-1");
        assertEquals("paid", CosmicCache.get("eb_queryPay"));
        assertEquals("first", CosmicCache.get("eb_priority"));
        assertArrayEquals(new String[] {"d1", "d2", "d3"}, CosmicCache.getList("eb_DetailCache_"));
        CosmicCache.delete("eb_queryPay");
        // Deleting a key that is already gone is expected not to throw.
        CosmicCache.delete("eb_queryPay");
        assertFalse(CosmicCache.contains("eb_queryPay"));
    }

    @Test
    public void expiresOnlyWhatItStored() throws InterruptedException {
        useAccount("acct-3");
        assertNull(CosmicCache.putIfAbsentWithExpire("eb_detailFlag_1", "running", 200, TimeUnit.MILLISECONDS));
        assertEquals("running", CosmicCache.putIfAbsentWithExpire("eb_detailFlag_1", "again", 1, TimeUnit.HOURS));
        // 400 ms is twice the 200 ms lifetime, and the refused one-hour call did not extend the
        // first entry, so it has expired by now.
        Thread.sleep(400);
        assertFalse(CosmicCache.contains("eb_detailFlag_1"));
        assertNull(CosmicCache.putIfAbsentWithExpire("eb_detailFlag_1", "again", 1, TimeUnit.HOURS));
        assertTrue(CosmicCache.contains("eb_detailFlag_1"));
    }

    private static void useAccount(String accountId) {
        RequestContext context = new RequestContext();
        context.setAccountId(accountId);
        RequestContext.set(context);
    }
}
