/*
 * Key, value and description of one bank-specific product attribute, collected in
 * FinancingProductDetail's bank field list.
 */
package kd.ebg.aqap.common.entity.biz.financing.query;

/**
 * 理财产品的一个银行特有字段：名称、值、说明
 */
public class FinancingBankField {
    /**
     * 字段名（银行报文中的名称）
     */
    private String key;
    /**
     * 字段值
     */
    private String value;
    /**
     * 字段说明
     */
    private String desc;

    /**
     * No no-arg constructor exists, so every instance is built with all three values, any of which
     * may be null.
     */
    public FinancingBankField(String key, String value, String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
