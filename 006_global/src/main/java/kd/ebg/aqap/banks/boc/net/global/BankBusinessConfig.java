/*
 * Declares the configurable business properties for the BOCNET_GLOBAL bank version: a per-account
 * fee mode, a KD-flag switch for payment summaries, a switch for a 5-second interval between
 * calls, and a click-text setting for how detail summaries are taken. Each item is built once as a
 * static PropertyConfigItem. getAllPropertyConfigItems exposes the items to the framework, while
 * the static accessors read their current values at run time.
 */
package kd.ebg.aqap.banks.boc.net.global;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // Matches the version ID that BocGlobalMetaDataImpl.metaDataInit sets, which ties these
        // properties to that bank version.
        return "BOCNET_GLOBAL";
    }

    //中行境内外币汇款外币中间费用方式

    private final static PropertyConfigItem BOC_NET_B2e0062_FeeMode
            = PropertyConfigItem.builder().key("BOC_NET_B2e0062_FeeMode").mlName(new MultiLangEnumBridge("中行境内外币汇款外币中间费用方式", "BankBusinessConfig_0", "ebg-aqap-banks-boc-net-global"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("中行境内外币汇款外币中间费用方式从汇款人、收款人、共同承担中选择其一", "BankBusinessConfig_1", "ebg-aqap-banks-boc-net-global")))
            .isAccNo(true)
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("汇款人承担", "BankBusinessConfig_2", "ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("收款人承担", "BankBusinessConfig_3", "ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("共同承担", "BankBusinessConfig_4", "ebg-aqap-banks-boc-net-global")))
            .sourceValues(Lists.newArrayList("OUR", "BEN", "SHA"))
            .defaultValues(Lists.newArrayList("OUR"))
            .build();

    //支付是否需要进行KD标记

    private final static PropertyConfigItem BOC_NET_isAddKDFlagToPay
            = PropertyConfigItem.builder().key("BOC_NET_isAddKDFlagToPay").mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_5", "ebg-aqap-banks-boc-net-global"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_14", "ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记,默认方式;", "BankBusinessConfig_15", "ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_16", "ebg-aqap-banks-boc-net-global")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .checkers(Lists.newArrayList(notNull))
            .build();

    /**
     * Its default is true, and its display names and values use the true-first lists. This is the
     * reverse of the KD-flag item, which defaults to false.
     */
    private final static PropertyConfigItem BOC_NET_has_5s_interval
            = PropertyConfigItem.builder().key("BOC_NET_has_5s_interval").mlName(new MultiLangEnumBridge("接口调用是否有5秒间隔","BankBusinessConfig_9","ebg-aqap-banks-boc-net-global"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("接口调用是否有5秒间隔:","BankBusinessConfig_17","ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("1)是 ：默认方式，银行的限制;","BankBusinessConfig_18","ebg-aqap-banks-boc-net-global"),
                    new MultiLangEnumBridge("2)否 ：可以跟银行沟通取消限制;","BankBusinessConfig_19","ebg-aqap-banks-boc-net-global")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .checkers(Lists.newArrayList(notNull))
            .build();

    /**
     * Its stored key is detail_note_select, not the field name. No accessor in this class reads
     * it, and it is declared only with a click-text input type.
     */
    private final static PropertyConfigItem BOC_NET_GLOBLE_SUMMARY_FORMART
            = PropertyConfigItem.builder().key("detail_note_select").mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_13","ebg-aqap-banks-boc-net-global"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_13","ebg-aqap-banks-boc-net-global") ))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base additional items, with both flags passed as false, and then appends
        // this bank's own items.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false);

        // The four items are appended in a fixed order, KD flag, interval, fee mode, summary,
        // after the base items.
        list.addAll(Lists.newArrayList(
                BOC_NET_isAddKDFlagToPay, BOC_NET_has_5s_interval, BOC_NET_B2e0062_FeeMode, BOC_NET_GLOBLE_SUMMARY_FORMART
        ));
        return list;
    }

    /**
     * The fee mode is declared with isAccNo(true), so its value is stored per account and looked
     * up here by account number. The possible values are OUR, BEN and SHA, which pair by position
     * with the display names payer bears, payee bears and shared. The default is OUR.
     */
    public static String getBocNetB2e0062FeeMode(String accNo) {
        return BOC_NET_B2e0062_FeeMode.getCurrentValueWithObjectID(accNo);
    }

    /**
     * The item has a notNull checker and defaults to false, so a summary carries the KD mark only
     * when it is explicitly switched on.
     */
    public static boolean isAddKDFlagToPay() {
        return BOC_NET_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * Returns true unless the setting has been changed. The item's description says the interval
     * is the bank's restriction and can be lifted by agreement with the bank.
     */
    public static boolean has5sInterval() {
        return BOC_NET_has_5s_interval.getCurrentValueAsBoolean();
    }

}
