/*
 * Declares the per-account settings that the WeChat bill-download connector needs, and static
 * getters that read them back by account number. getAllPropertyConfigItems starts from the
 * framework's additional items and appends the five items defined here. DetailImpl reads these
 * values while packing a request. It treats app ID, merchant ID and sign key as required and
 * rejects empty values. It sends the two sub-merchant values only when they are set.
 */
package kd.ebg.aqap.banks.wechat.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 *
 * 银行属性配置类
 *
 *
 */
public class BankBusinessConfig extends BankPropertyConfig
{

    @Override
    public String getBankVersionID()
    {
        return "WECHAT_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems()
    {
        // The list returned here is extended in place by addAll, so it has to be a mutable list.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(false, false);
        propertyConfigItems.addAll(Lists.newArrayList(
                wechat_dc_appId,
                wechat_dc_businessId,
                wechat_dc_sign_key,
                wechat_dc_subBusinessId,
                wechat_dc_subAppId
        ));
        return propertyConfigItems;
    }


    /**
     * Each item below is built with isAccNo(true), so its value is kept per bank account and
     * looked up by account number through the getters at the end of the class.
     */
    public static final PropertyConfigItem wechat_dc_appId = PropertyConfigItem.builder()
            .key("wechat_dc_appId")
            .mlName(new MultiLangEnumBridge("服务商的APPID", "BankBusinessConfig_0", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("服务商商户的APPID", "BankBusinessConfig_1", "ebg-aqap-banks-wechat-dc")
                    ))
            .isAccNo(true)
            .build();


    public static final PropertyConfigItem wechat_dc_businessId = PropertyConfigItem.builder()
            .key("wechat_dc_businessId")
            .mlName(new MultiLangEnumBridge("微信商户号", "BankBusinessConfig_2", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信支付分配的商户号", "BankBusinessConfig_3", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();

    public static final PropertyConfigItem wechat_dc_subAppId = PropertyConfigItem.builder()
            .key("wechat_dc_subAppId")
            .mlName(new MultiLangEnumBridge("微信子商户公众帐号ID", "BankBusinessConfig_4", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信分配的子商户公众帐号ID", "BankBusinessConfig_5", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();

    /**
     * Optional: DetailImpl adds sub_mch_id to the request and to the signed fields only when this
     * value is non-empty.
     */
    public static final PropertyConfigItem wechat_dc_subBusinessId = PropertyConfigItem.builder()
            .key("wechat_dc_subBusinessId")
            .mlName(new MultiLangEnumBridge("微信支付分配的子商户号", "BankBusinessConfig_6", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信支付分配的子商户号，如需下载指定的子商户号对账单，则此参数必传", "BankBusinessConfig_7", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();


    /**
     * RequestUtil.sign uses this key in DetailImpl to produce the request's sign field; pack never
     * adds the key itself as a request field.
     */
    public static final PropertyConfigItem wechat_dc_sign_key = PropertyConfigItem.builder()
            .key("wechat_dc_sign_key")
            .mlName(new MultiLangEnumBridge("请求微信接口签名密钥key", "BankBusinessConfig_8", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("商户平台设置的密钥key", "BankBusinessConfig_9", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();


    /**
     * Each getter returns the value stored for the given account number through
     * getCurrentValueWithObjectID; DetailImpl tests the result with StringUtils.isEmpty before
     * using it.
     */
    public static String getAppId(String accNO){
        return wechat_dc_appId.getCurrentValueWithObjectID(accNO);
    }

    public static String getBusinessId(String accNO){
        return wechat_dc_businessId.getCurrentValueWithObjectID(accNO);
    }

    public static String getSubAppId(String accNO){
        return wechat_dc_subAppId.getCurrentValueWithObjectID(accNO);
    }

    public static String getSubBusinessId(String accNO){
        return wechat_dc_subBusinessId.getCurrentValueWithObjectID(accNO);
    }

    public static String getSignKey(String accNO){
        return wechat_dc_sign_key.getCurrentValueWithObjectID(accNO);
    }
}
