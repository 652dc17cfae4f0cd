/*
 * Options for how a uniquetype field is formatted, each pairing a type string such as "BigDecimal"
 * with a localized description. The formatting rules live only in the description text; the enum
 * holds no formatting code.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 *
 * 提供格式化uniquetype字段的选项
 */
public enum DetailUniqueTypeEnum {

    STRING("String", new MultiLangEnumBridge("字符串类型，直接取值，不需格式化","DetailUniqueTypeEnum_0","ebg-aqap-common")),

    TIMESTAMP("TimeStamp", new MultiLangEnumBridge("时间戳，格式化时，直接替换-空格和.","DetailUniqueTypeEnum_1","ebg-aqap-common")),

    BIGDECIMAL("BigDecimal", new MultiLangEnumBridge("金额字段（收付金额，余额等），格式化时，乘以100然后去掉小数点","DetailUniqueTypeEnum_2","ebg-aqap-common"));

    private String type;
    private MultiLangEnumBridge desc;

    DetailUniqueTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() { return desc.loadKDString(); }
}
