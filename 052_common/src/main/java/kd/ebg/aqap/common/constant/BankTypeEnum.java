/*
 * Enumerates bank categories, each with a fixed integer code from 1 to 12 and a localized label.
 * The label is read through MultiLangEnumBridge each time getDesc is called, so it follows the
 * current language. The setters change the constant itself.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum BankTypeEnum {
    zhongyang(1, new MultiLangEnumBridge("中央银行","BankTypeEnum_0","ebg-aqap-common")),

    zhengce(2, new MultiLangEnumBridge("政策性银行","BankTypeEnum_1","ebg-aqap-common")),

    guoyou(3, new MultiLangEnumBridge("国有大型股份制商业银行","BankTypeEnum_2","ebg-aqap-common")),

    quanguo(4, new MultiLangEnumBridge("全国性股份制商业银行","BankTypeEnum_3","ebg-aqap-common")),

    zhufang(5, new MultiLangEnumBridge("住房储蓄银行","BankTypeEnum_4","ebg-aqap-common")),

    waizi(6, new MultiLangEnumBridge("外资银行","BankTypeEnum_5","ebg-aqap-common")),

    minying(7, new MultiLangEnumBridge("民营银行","BankTypeEnum_6","ebg-aqap-common")),

    chengshi(8, new MultiLangEnumBridge("城市商业银行","BankTypeEnum_7","ebg-aqap-common")),

    taiwanbendu(9, new MultiLangEnumBridge("台湾本土银行","BankTypeEnum_8","ebg-aqap-common")),

    nongcunshangye(10, new MultiLangEnumBridge("农村商业银行","BankTypeEnum_9","ebg-aqap-common")),

    cunzhen(11, new MultiLangEnumBridge("村镇银行","BankTypeEnum_10","ebg-aqap-common")),

    /**
     * Code 12 is the last category and covers third-party payment rather than a bank.
     */
    three_pay(12, new MultiLangEnumBridge("第三方支付","BankTypeEnum_11","ebg-aqap-common")),
    ;

    private int value;
    private MultiLangEnumBridge desc;

    BankTypeEnum(int value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Enum constants are single shared instances, so setValue changes the code for every user of
     * this constant for the rest of the run.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Resolves the label at call time rather than once at load.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

}
