/*
 * Nine certificate categories numbered 1 through 9, each holding a multi-language bridge for its
 * display name. getNameByType resolves an Integer code to that name. These numeric codes form a
 * set of their own, separate from the string codes in CertType.
 */
package kd.ebg.aqap.common.model.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum CertTypeEnum {

    CA(1, new MultiLangEnumBridge("银企服务连接证书", "CertTypeEnum_0", "ebg-aqap-common")),

    PLATEFORM(2, new MultiLangEnumBridge("开放银行证书", "CertTypeEnum_1", "ebg-aqap-common")),

    ALIPAY(3, new MultiLangEnumBridge("支付宝证书", "CertTypeEnum_2", "ebg-aqap-common")),

    WECHAT(4, new MultiLangEnumBridge("微信证书", "CertTypeEnum_3", "ebg-aqap-common")),

    OVERSEAS(5, new MultiLangEnumBridge("外资银行证书", "CertTypeEnum_4", "ebg-aqap-common")),

    PROXY(6, new MultiLangEnumBridge("网络代理证书", "CertTypeEnum_5", "ebg-aqap-common")),

    BANKLOGIN(7, new MultiLangEnumBridge("银行前置机证书", "CertTypeEnum_6", "ebg-aqap-common")),

    OTHER(8, new MultiLangEnumBridge("其他证书", "CertTypeEnum_7", "ebg-aqap-common")),

    CHN(9, new MultiLangEnumBridge("国内银行证书", "CertTypeEnum_8", "ebg-aqap-common"));

    CertTypeEnum(Integer type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }
    /**
     * Because the code is a boxed Integer, comparisons must use equals; with ==, values outside
     * the small-integer cache would fail to match.
     */
    private Integer type;
    private MultiLangEnumBridge name;

    public Integer getType() {
        return type;
    }

    /**
     * Setting a type here changes the shared constant for every caller, and getNameByType then
     * matches on the new number.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * The scan runs in declaration order and returns the first constant whose code equals the
     * argument, so 5 yields the OVERSEAS name. A null argument, or an unknown code such as 0 or
     * 10, falls through the loop and returns an empty string.
     */
    public static String getNameByType(Integer type) {
        for (CertTypeEnum certType : CertTypeEnum.values()) {
            if (certType.getType().equals(type)) {
                return certType.getName();
            }
        }
        return "";
    }

}
