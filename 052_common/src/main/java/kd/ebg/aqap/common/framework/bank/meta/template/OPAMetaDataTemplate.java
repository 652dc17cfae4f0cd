/*
 * Post-processes the login configuration list from FBEMetaDataTemplate so that the open-platform
 * version's IP, exchange port and exchange protocol entries become read-only.
 */
package kd.ebg.aqap.common.framework.bank.meta.template;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Title:OPA元数据模板
 * 银行开放平台版本：地址、端口、协议由银行固定，只读
 */
public abstract class OPAMetaDataTemplate extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // The list from super is changed in place and returned. Entries are matched by bank config
        // id; other entries, and any ids that are absent, are left as they are.
        List<BankLoginConfig> configs = super.getBankLoginConfig();
        for (BankLoginConfig config : configs) {
            String id = config.getKey().getBankConfigId();
            if ("ip".equals(id) || "exchangePort".equals(id) || "exchangeProtocol".equals(id)) {
                config.set2ReadOnly();
            }
        }
        return configs;
    }
}
