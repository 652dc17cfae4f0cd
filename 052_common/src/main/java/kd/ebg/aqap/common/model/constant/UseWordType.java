/*
 * Two key-word sources, system default as 0 and user-defined as 1. Each one carries a
 * multi-language description that getDesc reads through loadKDString.
 */
package kd.ebg.aqap.common.model.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum UseWordType {

    SYSTEM(0,new MultiLangEnumBridge("系统默认关键字", "UseWordType_0", "ebg-aqap-common")),

    USER(1,new MultiLangEnumBridge("用户自定义关键字", "UseWordType_1", "ebg-aqap-common"));

    UseWordType(int value, MultiLangEnumBridge desc){
        this.value = value;
        this.desc = desc;
    }

    private int value;
    private MultiLangEnumBridge desc;

    public int getValue() {
        return value;
    }

    /**
     * Changes the number of the shared constant for every caller, so stored or compared values
     * would then follow the new number.
     */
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
