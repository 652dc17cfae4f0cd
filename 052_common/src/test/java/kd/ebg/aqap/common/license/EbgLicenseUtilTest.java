/*
 * Calls EbgLicenseUtil.checkLicenseValid for two tenants on one request context, asserts the exact
 * refusal message returned in each case, and checks that no licence detail rows were created.
 */
package kd.ebg.aqap.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

public class EbgLicenseUtilTest {

    /**
     * The platform grants no licence, so both billing generations refuse and nothing is occupied.
     */
    @Test
    public void refusesWithoutLicence() {
        // The tenant id is set on the thread's RequestContext as well as passed to the call, and
        // the two are kept equal.
        RequestContext requestContext = new RequestContext();
        requestContext.setTenantId("tenant-new");
        RequestContext.set(requestContext);
        assertEquals("检测到平台返回的银企服务分组数量为0，请确认许可上传后，再点击查询与支付-许可信息页面的同步许可按钮",
                EbgLicenseUtil.checkLicenseValid("tenant-new", "pay", "login-1"));

        requestContext.setTenantId("tenant-old");
        // With a licence file row of count 0 saved for tenant-old, the call answers with a
        // different message than for tenant-new, which has no such row.
        DynamicObject licenseFile = BusinessDataServiceHelper.newDynamicObject("aqap_license_file");
        licenseFile.set("custom_id", "tenant-old");
        licenseFile.set("file_name", "ebg.license");
        licenseFile.set("license_count", 0);
        SaveServiceHelper.save(new DynamicObject[] {licenseFile});
        assertEquals("检测到4.0银企云分组数量为0，请确认许可上传后重试",
                EbgLicenseUtil.checkLicenseValid("tenant-old", "receipt", "login-1"));

        // The like filter tenant-% covers both tenants, so neither call left a module occupied.
        assertTrue(QueryServiceHelper.query("aqap_license_detail", "module_code",
                QFilter.of("custom_id like ?", "tenant-%").toArray()).isEmpty());
    }
}
