/*
 * Reads the comma-separated system property ebg.sit.tenants once, when the class initializes, into
 * an unmodifiable list of trimmed tenant names.
 */
package kd.ebg.aqap.formplugin.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 银企集成测试（SIT）列表插件
 * TENANT_LIST 为可维护银行接口的租户，取自系统参数 ebg.sit.tenants（逗号分隔）
 */
public class EBSITListPlugin extends AbstractFormPlugin {
    public static final List<String> TENANT_LIST = Collections.unmodifiableList(loadTenants());

    private static List<String> loadTenants() {
        List<String> tenants = new ArrayList<>(4);
        for (String tenant : System.getProperty("ebg.sit.tenants", "").split(",")) {
            // Blank entries are skipped, so "A, ,B" yields A and B.
            if (!tenant.trim().isEmpty()) {
                tenants.add(tenant.trim());
            }
        }
        return tenants;
    }
}
