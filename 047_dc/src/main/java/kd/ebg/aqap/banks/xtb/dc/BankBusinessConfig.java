/*
 * Supplies this connector's bank-specific configuration properties by taking the framework's
 * standard additional properties and appending one mandatory click-text item keyed
 * "detail_note_select". Each call to getAllPropertyConfigItems builds its list fresh from the
 * parent, so the custom item always comes last.
 */
package kd.ebg.aqap.banks.xtb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    private static final PropertyConfigItem XTB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-xtb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-xtb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .mustInput(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Both false arguments go straight to the parent's choice of standard items; the returned
        // list has to be mutable because the next line adds to it.
        List<PropertyConfigItem> list = super.getBankAddtionalPropertyConfigItems(false, false);
        list.addAll(Lists.newArrayList(XTB_DC_DetailDesc));
        return list;
    }
}
