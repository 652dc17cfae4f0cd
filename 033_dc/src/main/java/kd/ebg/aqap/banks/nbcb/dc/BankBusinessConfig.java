/*
 * Declares the bank-specific settings for this direct-connect channel: whether payment summaries
 * carry a marker, whether login is skipped, and whether payment requests are signed. Each setting
 * is a static PropertyConfigItem built once when the class loads. Static getters read a setting's
 * current value so other code can branch on it. getAllPropertyConfigItems adds the three items to
 * the list that the parent class supplies, then adds the account-type choices.
 */
package kd.ebg.aqap.banks.nbcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    public BankBusinessConfig() {
    }

    @Override
    public String getBankVersionID() {
        // Same version ID that NbcbDcMetaDataImpl sets in metaDataInit, so the two classes report
        // the same channel.
        return "NBCB_DC";
    }

    /**
     * Unlike the other two items, this one has its own two stored values, "addKDFlag" and
     * "normal", rather than the shared yes/no lists. Its default is "normal", so summaries get no
     * marker unless a user picks the first choice.
     */
    private static final PropertyConfigItem nbcb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
        .key("nbcb_dc_isAddKDFlagToPay")
        .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_0", "ebg-aqap-banks-nbcb-dc"))
        .mlDesc(Lists.newArrayList(
            new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):", "BankBusinessConfig_1", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("1)是 ：支付时在付款摘要属性中加入KD标记，摘要中将显示KD标记字符串；业务系统将通过KD标记将付款单据与交易明细关联", "BankBusinessConfig_2", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("2)否 ：在支付时不加入KD标记，默认方式", "BankBusinessConfig_3", "ebg-aqap-banks-nbcb-dc")
            )
        )
        .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_4", "ebg-aqap-banks-nbcb-dc"), new MultiLangEnumBridge("否", "BankBusinessConfig_5", "ebg-aqap-banks-nbcb-dc")))
        .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
        .defaultValues(Lists.newArrayList("normal"))
        .mustInput(true)
        .build();

    /**
     * The yes/no labels, values and defaults come from the parent class, since they are not
     * declared here and there are no static imports. The default is false, so the standard login
     * step runs first.
     */
    private static final PropertyConfigItem nbcb_dc_isLoginFree = PropertyConfigItem.builder()
        .key("nbcb_dc_isLoginFree")
        .mlName(new MultiLangEnumBridge("是否采用免登录模式", "BankBusinessConfig_10", "ebg-aqap-banks-nbcb-dc"))
        .mlDesc(Lists.newArrayList(
            new MultiLangEnumBridge("是否采用免登陆模式:", "BankBusinessConfig_11", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("1)是 ：免登录模式，发生业务前不需要请求登录接口，直接进行业务请求；", "BankBusinessConfig_12", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("2)否 ：标准模式，发生业务前需要请求银行登录接口获取授权校验；默认选项；", "BankBusinessConfig_13", "ebg-aqap-banks-nbcb-dc")
            )
        )
        .mlSourceNames(mlTrueFalseCN)
        .sourceValues(trueFalseEN)
        .defaultValues(defaultFalse)
        .mustInput(true)
        .build();

    /**
     * Uses the same shared yes/no lists, but defaults to true, so payment requests are signed
     * unless this is turned off.
     */
    private static final PropertyConfigItem nbcb_dc_isSig = PropertyConfigItem.builder()
        .key("nbcb_dc_isSig")
        .mlName(new MultiLangEnumBridge("付款是否需要签名", "BankBusinessConfig_14", "ebg-aqap-banks-nbcb-dc"))
        .mlDesc(Lists.newArrayList(
            new MultiLangEnumBridge("付款是否需要签名:", "BankBusinessConfig_15", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("1)是 ：将对付款请求报文进行签名，默认选项；", "BankBusinessConfig_16", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("2)否 ：免签名，直接发送业务请求；", "BankBusinessConfig_17", "ebg-aqap-banks-nbcb-dc")
            )
        )
        .mlSourceNames(mlTrueFalseCN)
        .sourceValues(trueFalseEN)
        .defaultValues(defaultTrue)
        .mustInput(true)
        .build();

    /**
     * Compares against the stored value, not the display label, and ignores case. A current value
     * of "normal", any other text, or null gives false, because equalsIgnoreCase(null) returns
     * false.
     */
    public static boolean isAddKDFlagToPay() {
        return "addKDFlag".equalsIgnoreCase(nbcb_dc_isAddKDFlagToPay.getCurrentValue());
    }

    public static boolean isLoginFree() {
        return nbcb_dc_isLoginFree.getCurrentValueAsBoolean();
    }

    public static boolean isSig() {
        return nbcb_dc_isSig.getCurrentValueAsBoolean();
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The parent's list must accept add, because the three items below are appended to it in
        // place.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false);
        list.add(nbcb_dc_isAddKDFlagToPay);
        list.add(nbcb_dc_isLoginFree);
        list.add(nbcb_dc_isSig);
        // The labels pair with the values below by position: the first label maps to "normal" and
        // the second to "fixed".
        List<MultiLangEnumBridge> accNoTypes = Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankBusinessConfig_6", "ebg-aqap-banks-nbcb-dc"),
            new MultiLangEnumBridge("定期户", "BankBusinessConfig_7", "ebg-aqap-banks-nbcb-dc"));
        List<String> values = Lists.newArrayList("normal", "fixed");
        this.specialAccNoTypeMl(list, accNoTypes, values);
        return list;
    }
}
