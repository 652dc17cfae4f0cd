package kd.ebg.aqap.common.framework.properties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 参数配置
 * 一组配置项，以及各组配置共用的候选值、默认值和校验规则
 * The shared lists are unmodifiable; the item builder copies what it is given.
 */
public abstract class PropertyConfig {

    /**
     * 候选值 "true"、"false"，与 mlTrueFalseCN 按位置对应
     */
    public static final List<String> trueFalseEN = Collections.unmodifiableList(Arrays.asList("true", "false"));

    /**
     * 候选值 "false"、"true"，与 mlFalseTrueCN 按位置对应
     */
    public static final List<String> falseTrueEN = Collections.unmodifiableList(Arrays.asList("false", "true"));

    /**
     * 显示名 是、否
     */
    public static final List<MultiLangEnumBridge> mlTrueFalseCN = Collections.unmodifiableList(Arrays.asList(
            new MultiLangEnumBridge("是", "PropertyConfig_0", "ebg-aqap-common"),
            new MultiLangEnumBridge("否", "PropertyConfig_1", "ebg-aqap-common")));

    /**
     * 显示名 否、是
     */
    public static final List<MultiLangEnumBridge> mlFalseTrueCN = Collections.unmodifiableList(Arrays.asList(
            new MultiLangEnumBridge("否", "PropertyConfig_1", "ebg-aqap-common"),
            new MultiLangEnumBridge("是", "PropertyConfig_0", "ebg-aqap-common")));

    /**
     * 默认值 "true"
     */
    public static final List<String> defaultTrue = Collections.singletonList("true");

    /**
     * 默认值 "false"
     */
    public static final List<String> defaultFalse = Collections.singletonList("false");

    /**
     * 非空校验：值不能为null
     */
    public static final PropertyChecker notNull = value -> value != null;

    /**
     * 本组的全部配置项，按显示顺序
     */
    public abstract List<PropertyConfigItem> getAllPropertyConfigItems();
}
