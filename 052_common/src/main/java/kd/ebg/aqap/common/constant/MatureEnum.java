/*
 * Verification maturity states with codes 0 to 2, running from awaiting online verification
 * through partly verified to complete. getDesc resolves the localized label on each call. The
 * setters change the shared constant for every user.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum MatureEnum {
    UN_CHECK(0, new MultiLangEnumBridge("待线上验证","MatureEnum_0","ebg-aqap-common")),

    CHECKING(1, new MultiLangEnumBridge("部分已验证","MatureEnum_1","ebg-aqap-common")),

    SUCCESS(2, new MultiLangEnumBridge("验证完成","MatureEnum_2","ebg-aqap-common")),
    ;

    private int value;
    private MultiLangEnumBridge desc;

    MatureEnum(int value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

}
