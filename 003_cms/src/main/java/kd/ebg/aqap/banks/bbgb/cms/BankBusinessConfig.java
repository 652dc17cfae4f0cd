/*
 * Extends the framework's additional bank properties with two items: a required choice of the
 * interface used for allocation payments, and a click-text setting for how the detail summary is
 * taken. isCommonInterface reads the current value of the first item, so other code can route a
 * payment without handling the config object.
 */
package kd.ebg.aqap.banks.bbgb.cms;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BankBusinessConfig extends BankPropertyConfig {


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The two items are appended after the framework's additional items, so they appear at the
        // end of the property list.
        List<PropertyConfigItem> bankProps = getBankAddtionalPropertyConfigItems(false, false);
        bankProps.addAll(Lists.newArrayList(bbgb_dc_pay_way_interface,
                BBGB_CMS_SUMMARY_FORMART
        ));
        return bankProps;
    }

    // The source names and values pair up by position: the first is ordinary external payment
    // (300001) and the second is collected-fund allocation (300216). The item must be filled in,
    // and 300216 is the default.
    private static final PropertyConfigItem bbgb_dc_pay_way_interface = PropertyConfigItem.builder()
            .key("bbgb_dc_pay_way_interface")
            .mlName(new MultiLangEnumBridge("划拨支付接口选择","BankBusinessConfig_0", "ebg-aqap-banks-bbgb-cms"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("划拨支付接口选择：","BankBusinessConfig_12", "ebg-aqap-banks-bbgb-cms"),
                    new MultiLangEnumBridge("1)[对外支付300001]：划拨走普通对外支付300001","BankBusinessConfig_13", "ebg-aqap-banks-bbgb-cms"),
                    new MultiLangEnumBridge("2)[归集资金划拨300216]：划拨走归集资金划拨接口300216，默认方式","BankBusinessConfig_3", "ebg-aqap-banks-bbgb-cms")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("对外支付300001","BankBusinessConfig_4", "ebg-aqap-banks-bbgb-cms")
                    , new MultiLangEnumBridge("归集资金划拨300216","BankBusinessConfig_5", "ebg-aqap-banks-bbgb-cms")))
            .sourceValues(Lists.newArrayList("300001",
                    "300216"))
            .defaultValues(Lists.newArrayList("300216"))
            .mustInput(true)
            .build();

    // The stored key is "detail_note_select", not the field name. The item has no source values or
    // default, only a click-text input.
    private static final PropertyConfigItem BBGB_CMS_SUMMARY_FORMART = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_16", "ebg-aqap-banks-bbgb-cms"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_16", "ebg-aqap-banks-bbgb-cms")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();
    // Returns true only when the current value is "300001", ignoring case. The default 300216, any
    // other value or null gives false, which selects the allocation interface.
    public static boolean isCommonInterface(){
        return "300001".equalsIgnoreCase(bbgb_dc_pay_way_interface.getCurrentValue());
    }

}
