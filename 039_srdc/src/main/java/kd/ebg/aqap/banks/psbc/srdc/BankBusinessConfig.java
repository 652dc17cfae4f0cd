/*
 * Declares the user-settable business options for the PSBC_SRDC bank version: the payment mode,
 * whether payment summaries carry a KD mark, and where the detail summary comes from.
 * getAllPropertyConfigItems puts these items, the inherited extra items and an account-type choice
 * into one list. The two static helpers read the current value of the same static item objects, so
 * payment code can branch on what the user picked. Because the items are static, every instance of
 * this class and both helpers share one set of items.
 */
package kd.ebg.aqap.banks.psbc.srdc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    public BankBusinessConfig() {
    }

    @Override
    public String getBankVersionID() {
        // The same string is set as the bank version ID in PsbcSrdcMetaDateImpl.metaDataInit,
        // which ties this config to that bank version.
        return "PSBC_SRDC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list order is payment-mark flag, payment mode, then detail summary. The third item
        // is stored under the key "detail_note_select", not under its field name. It is a
        // click-text input with no source values and no default.
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(
                psbc_srdc_isAddKDFlagToPay,
                psbc_srdc_payment_model,
                psbc_srdc_detail_choose
        );
        // The inherited extra items go after this version's three items, so the version's own
        // options come first.
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems());
        // The labels and values are paired by position: "普通类" with "normal" and "定期户" with
        // "fixed". Both lists must keep the same length and order.
        specialAccNoTypeMl(propertyConfigItems,
                Lists.newArrayList(new MultiLangEnumBridge("普通类","BankBusinessConfig_0","ebg-aqap-banks-psbc-srdc"),
                        new MultiLangEnumBridge("定期户","BankBusinessConfig_1","ebg-aqap-banks-psbc-srdc")),
                Lists.newArrayList("normal", "fixed"));
        return propertyConfigItems;
    }

    /**
     * 支付方式：普通转账、网银授权（未测试）
     */
    private final static PropertyConfigItem psbc_srdc_payment_model = PropertyConfigItem.builder()
            .key("psbc_srdc_payment_model")
            .mlName(new MultiLangEnumBridge("付款方式","BankBusinessConfig_2","ebg-aqap-banks-psbc-srdc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("付款方式分为两类：","BankBusinessConfig_15","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("1)普通转账：普通对公对私支付[转账支付C001]，默认方式；","BankBusinessConfig_16","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("2)网银授权：支付交易时，需要在网银端进行二次审核。","BankBusinessConfig_17","ebg-aqap-banks-psbc-srdc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("普通转账","BankBusinessConfig_6","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("网银授权(未测试)","BankBusinessConfig_7","ebg-aqap-banks-psbc-srdc")
            ))
            .sourceValues(Lists.newArrayList("payment_normal", "payment_authorized"))
            .defaultValues(Lists.newArrayList("payment_normal"))
            .mustInput(true)
            .build();

    /**
     * 付款摘要是否带标记
     */
    private final static PropertyConfigItem psbc_srdc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("psbc_srdc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记","BankBusinessConfig_8","ebg-aqap-banks-psbc-srdc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起，影响:电子回单摘要会附带KD标记，付款摘要长度增加):","BankBusinessConfig_18","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("1)是 ：摘要加入KD标记","BankBusinessConfig_19","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("2)否 ：摘要不加入KD标记，默认方式","BankBusinessConfig_20","ebg-aqap-banks-psbc-srdc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是","BankBusinessConfig_12","ebg-aqap-banks-psbc-srdc"),
                    new MultiLangEnumBridge("否","BankBusinessConfig_13","ebg-aqap-banks-psbc-srdc")
            ))
            .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
            .defaultValues(Lists.newArrayList("normal"))
            .mustInput(true)
            .build();

    /**
     * 交易明细摘要取值
     */
    private final static PropertyConfigItem psbc_srdc_detail_choose = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_14","ebg-aqap-banks-psbc-srdc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_14","ebg-aqap-banks-psbc-srdc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    /**
     * The literal is on the left, so a null current value gives false instead of throwing. The
     * default "normal" also gives false, while "addKDFlag" gives true in any letter case, for
     * example "ADDKDFLAG".
     */
    public static boolean isAddKDFlagToPay() {
        return "addKDFlag".equalsIgnoreCase(psbc_srdc_isAddKDFlagToPay.getCurrentValue());
    }

    /**
     * Only "payment_authorized", in any letter case, gives true. The default "payment_normal", any
     * other value, and null all give false, which means normal transfer.
     */
    public static boolean isPaymetByAuthorized() {
        return "payment_authorized".equalsIgnoreCase(psbc_srdc_payment_model.getCurrentValue());
    }
}
