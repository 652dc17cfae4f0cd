/*
 * Caches one TenantInfo for each tenant id, using the current request's tenant. Each entry is
 * built from the tenant's licence file plus the count of occupied licences. getTenant loads an
 * entry once and then keeps returning the same object, and refreshTenant replaces it with a fresh
 * load so a later getTenant sees the new counts. The map is shared by all threads and tenants, and
 * entries are never removed.
 */
package kd.ebg.aqap.common.license.old;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.common.framework.services.LicenseDetailService;
import kd.ebg.aqap.common.license.TenantInfo;
import kd.ebg.aqap.common.model.LicenseFile;
import kd.ebg.aqap.common.model.repository.LicenseFileRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;

/**
 * 当前租户的许可缓存（计费4.0）
 * 许可数量和到期时间取自租户上传的许可文件，已占用数取自许可占用明细。
 */
public class OldLicenseCache {

    /**
     * Keyed by tenant id. A null tenant id is stored as the empty string, because
     * ConcurrentHashMap rejects null keys.
     */
    private static final ConcurrentMap<String, TenantInfo> tenants = new ConcurrentHashMap<>(16);

    /**
     * 当前租户的许可，第一次取时加载
     */
    public static TenantInfo getTenant() {
        // computeIfAbsent applies load at most once per absent key, and other updates of the same
        // key wait while it runs.
        return tenants.computeIfAbsent(tenantId(), OldLicenseCache::load);
    }

    /**
     * 重新加载当前租户的许可，如占用许可之后
     */
    public static void refreshTenant() {
        String tenantId = tenantId();
        // put swaps in the new object, but callers that already hold the old TenantInfo keep
        // reading the old counts.
        tenants.put(tenantId, load(tenantId));
    }

    /**
     * A tenant without a licence file has a total of 0 and no expiry time.
     */
    private static TenantInfo load(String tenantId) {
        TenantInfo tenant = new TenantInfo();
        tenant.setTenantId(tenantId);
        // The tenant id is used as the customer id in the licence-file lookup.
        LicenseFile licenseFile = SpringContextUtil.getBean(LicenseFileRepository.class).findByCustomId(tenantId);
        if (licenseFile != null) {
            tenant.setTotalLicenseCount(licenseFile.getLicenseCount());
            tenant.setExpiredDate(licenseFile.getExpiredDate());
        }
        tenant.setUsedLicenseCount(LicenseDetailService.getInstance().getUsedLicenseCount(tenantId));
        return tenant;
    }

    private static String tenantId() {
        String tenantId = RequestContext.get().getTenantId();
        return tenantId == null ? "" : tenantId;
    }
}
