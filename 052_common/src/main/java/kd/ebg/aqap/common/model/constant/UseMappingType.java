/*
 * Three usage-mapping kinds numbered 0 to 2, each with a multi-language bridge. getDesc returns
 * the result of loadKDString on that bridge.
 */
package kd.ebg.aqap.common.model.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum UseMappingType {

    DEFAULT(0, new MultiLangEnumBridge("默认用途", "UseMappingType_0", "ebg-aqap-common")),

    FIX(1, new MultiLangEnumBridge("固定用途", "UseMappingType_1", "ebg-aqap-common")),

    BASE(2, new MultiLangEnumBridge("基础用途", "UseMappingType_2", "ebg-aqap-common"));

    UseMappingType(int value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Nothing in this enum maps a number back to a constant, so callers that hold only an int must
     * scan values themselves.
     */
    private int value;
    private MultiLangEnumBridge desc;

    public int getValue() {
        return value;
    }

    /**
     * Changes the number of the shared constant for every caller.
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
