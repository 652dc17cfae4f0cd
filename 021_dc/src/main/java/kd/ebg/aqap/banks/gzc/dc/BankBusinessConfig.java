/*
 * Declares the business parameters for bank version "GZC_DC" and hands them to the framework
 * through getAllPropertyConfigItems. Two items are built once as static constants. The first is a
 * required true/false switch, default false, for whether repeated payment instructions from one
 * payment order reuse one serial number. The second is a click-text input for choosing the source
 * of the transaction-detail summary. Both are appended after whatever the inherited additional
 * items are.
 */
package kd.ebg.aqap.banks.gzc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 功能：银行业务参数配置
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     支持同一笔付款单使用相同的流水号
     */
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.builder()
            .key("payment_fix_serial_num")
            .mlName(
                    new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号", "BankBusinessConfig_0", "ebg-aqap-banks-gzc-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("为了使用银行流水号加强重复付款检验，对于失败重新支付的场景，对于同一笔付款单提交给银行的多次付款指令使用相同流水号."
                            , "BankBusinessConfig_1", "ebg-aqap-banks-gzc-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true)
            .build();

    /**
     * Key "detail_note_select" reuses the resource key BankBusinessConfig_2 for both name and
     * description, and sets no default or mustInput, unlike the switch above.
     */
    private static final PropertyConfigItem GZC_DC_DetailDesc = PropertyConfigItem.builder().key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_2", "ebg-aqap-banks-gzc-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_2", "ebg-aqap-banks-gzc-dc")))
                    .inputType(
                                    ConfigInputType.CLICK_TEXT.getInputType())
                    .build();

    @Override
    public String getBankVersionID() {
        // Must equal the version ID set in GzcMetaDataImpl.metaDataInit, so the parameters and the
        // metadata describe the same version.
        return "GZC_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the inherited items, so these two bank-specific items always come after them
        // in the returned list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        list.addAll(Lists.newArrayList(
                PAYMENT_FIX_SERIAL_NUM, GZC_DC_DetailDesc

        ));
        return list;
    }

}
