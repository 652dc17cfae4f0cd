/*
 * Lists six certificate kinds, each pairing an upper-case code string with a multi-language bridge
 * that yields its display name. getNameByType turns a code back into that display name by scanning
 * the constants in declaration order.
 */
package kd.ebg.aqap.common.model.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum CertType {
    /**
     * 银行证书
     */
    PLATEFORM_CER("PLATEFORM_CER", new MultiLangEnumBridge("银行证书", "CertType_0", "ebg-aqap-common")),

    /**
     * 前置机证书
     */
    BANKLOGIN_CER("BANKLOGIN_CER", new MultiLangEnumBridge("前置机证书", "CertType_1", "ebg-aqap-common")),

    /**
     * CA证书
     */
    CA_CER("CA_CER", new MultiLangEnumBridge("CA证书", "CertType_2", "ebg-aqap-common")),

    /**
     * 网络代理证书
     */
    PROXY_CER("PROXY_CER", new MultiLangEnumBridge("网络代理证书", "CertType_3", "ebg-aqap-common")),

    /**
     * 账号证书
     */
    ACNT_CER("ACNT_CER", new MultiLangEnumBridge("账号证书", "CertType_4", "ebg-aqap-common")),

    /**
     * 第三方证书
     */
    OTHER_CER("OTHER_CER", new MultiLangEnumBridge("第三方证书", "CertType_5", "ebg-aqap-common"));

    CertType(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }
    private String type;
    private MultiLangEnumBridge name;

    public String getType() {
        return type;
    }

    /**
     * The setters change the shared enum constant itself, so every user of that constant sees the
     * new value, and getNameByType matches against it from then on.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }


    /**
     * The match ignores case, so "proxy_cer" finds PROXY_CER. A null argument matches nothing,
     * because equalsIgnoreCase returns false for null. An unknown or null code returns an empty
     * string, not null.
     */
    public static String getNameByType(String type) {
        for (CertType certType : CertType.values()) {
            if (certType.getType().equalsIgnoreCase(type)) {
                return certType.getName();
            }
        }
        return "";
    }
}
