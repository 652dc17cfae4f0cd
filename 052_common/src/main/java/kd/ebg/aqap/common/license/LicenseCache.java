package kd.ebg.aqap.common.license;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.common.framework.services.LicenseDetailService;

/**
 * 当前租户的许可缓存（计费5.0）
 * 许可总数和到期日是平台为银企服务分组（EbgLicenseUtil.LICENSE_EBG_GROUP_ID）分配的许可，
 * 已占用数取自许可占用明细。
 */
public class LicenseCache {

    /**
     * One entry per tenant id. Entries never expire and are replaced only by refreshTenant.
     */
    private static final ConcurrentMap<String, TenantInfo> tenants = new ConcurrentHashMap<>(16);

    /**
     * 当前租户的许可，第一次取时加载
     */
    public static TenantInfo getTenant() {
        // Loaded once per tenant, so later changes to the used count are not seen until
        // refreshTenant.
        return tenants.computeIfAbsent(tenantId(), LicenseCache::load);
    }

    /**
     * 重新加载当前租户的许可，如占用许可之后
     */
    public static void refreshTenant() {
        String tenantId = tenantId();
        // The load runs outside the map and then overwrites the entry, so a concurrent getTenant
        // may briefly return the old entry.
        tenants.put(tenantId, load(tenantId));
    }

    /**
     * The platform this application runs on here grants no licence to the bank-enterprise service
     * group, so the tenant has a total of 0 and no deadline, and EbgLicenseUtil refuses.
     */
    private static TenantInfo load(String tenantId) {
        TenantInfo tenant = new TenantInfo();
        tenant.setTenantId(tenantId);
        // The total is always 0 and the deadline stays null, so the unused count is 0 minus used;
        // with 3 used it is -3.
        tenant.setTotalLicenseCount(0);
        tenant.setUsedLicenseCount(LicenseDetailService.getInstance().getUsedLicenseCount(tenantId));
        return tenant;
    }

    private static String tenantId() {
        String tenantId = RequestContext.get().getTenantId();
        // Requests with no tenant id all share one cache key.
        return tenantId == null ? "" : tenantId;
    }
}
