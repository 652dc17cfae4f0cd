/*
 * String constants naming the caches used in this module. Some values end with an underscore and
 * some do not, so appending a suffix gives a separated key only for the former. For example,
 * DETAIL_CACHE plus "X" gives "eb_DetailCache_X", while IP_CONFIG_CACHE plus "X" gives
 * "eb_IPConfigCacheX".
 */
package kd.ebg.aqap.common.cache;

public interface CacheNames {
    String ENCRYPT_CACHE_NAME = "eb_encryptCache_";
    String CUSTOMER_TOKEN_REF_CACHE = "eb_tokenRefCache_";
    String DETAIL_CACHE = "eb_DetailCache_";
    String IP_CONFIG_CACHE = "eb_IPConfigCache";
    String CUTOMER_KEY_PROVIDER_CACHE = "eb_keyProvider";
    String DETAIL_PAGING_CACHE = "eb_detailPagingCache_";
    String DETAIL_SYNC_PERIOD_CACHE = "eb_detailSysncPeroid_";
    String BALANCE_SYNC_PERIOD_CACHE = "eb_balanceSyncPeriod";
    String BANK_CURRENCY_CACHE = "eb_currencyCache";
    String ISO_CURRENCY_CACHE = "eb_isoCurrencyCache";
    String BANK_RELATED_CACHE = "eb_bankRelatedCache";
    String PROXY_MONITOR_CACHE = "eb_proxyMonitor";
    String QUERY_PAY_CACHE = "eb_queryPay";
    String DETAIL_QUERY_FLAG = "eb_detailFlag_";
    String BANK_FRONT_PRIORITY = "eb_priority";

}
