/*
 * Describes one connection parameter so that a form can render and validate it. It is built by
 * chaining the set2* methods, each of which changes one field and returns this. The key starts as
 * an empty BankLoginConfigKey rather than null, dataType starts as "string", and the flags and
 * numeric limits start as false or 0. Display texts are MultiLangEnumBridge objects, resolved in
 * the reader's language when shown. Option labels and option values are kept in two separate
 * lists, and nothing checks that their sizes match.
 */
package kd.ebg.aqap.common.model;

import java.util.List;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 银企连接参数的元数据：名称、说明、可选值、默认值及录入约束
 */
public class BankLoginConfig {
    /**
     * dataType only ever holds these two values here: it starts as DATA_TYPE_STRING, set2Integer
     * switches it to DATA_TYPE_INTEGER, and no method switches it back.
     */
    public static final String DATA_TYPE_STRING = "string";
    public static final String DATA_TYPE_INTEGER = "integer";

    private BankLoginConfigKey key = new BankLoginConfigKey();
    private MultiLangEnumBridge name;
    private MultiLangEnumBridge desc;
    private List<MultiLangEnumBridge> sourceNames;
    private List<String> sourceValues;
    private String defaultValue;
    private boolean readOnly;
    private boolean nullable;
    private boolean password;
    private boolean hide;
    private String inputType;
    private String dataType = DATA_TYPE_STRING;
    /**
     * Stays 0 unless set2MaxValueNum is called, for example by set2IntegerPort.
     */
    private long maxValueNum;
    /**
     * Stays 0 unless set2MaxLength is called.
     */
    private int maxLength;
    private String type;

    public BankLoginConfig set2Integer() {
        this.dataType = DATA_TYPE_INTEGER;
        return this;
    }

    /**
     * 端口：整数，最大65535
     */
    public BankLoginConfig set2IntegerPort() {
        // The two calls change different fields, so their order does not matter. The result has
        // dataType "integer" and maxValueNum 65535.
        return set2Integer().set2MaxValueNum(65535);
    }

    public BankLoginConfig set2MaxValueNum(long maxValueNum) {
        this.maxValueNum = maxValueNum;
        return this;
    }

    public BankLoginConfig set2MaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /**
     * Sets only a flag; nothing in this class transforms the value.
     */
    public BankLoginConfig set2password() {
        this.password = true;
        return this;
    }

    public BankLoginConfig set2Nullable() {
        // The no-argument form always enables the flag; pass false to the overload to turn it off
        // again.
        return set2Nullable(true);
    }

    public BankLoginConfig set2Nullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public BankLoginConfig set2ReadOnly() {
        this.readOnly = true;
        return this;
    }

    public BankLoginConfig set2InputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    /**
     * 设置多语言说明，返回自身以便链式调用
     */
    public BankLoginConfig setMlDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
        return this;
    }

    public BankLoginConfigKey getKey() {
        return key;
    }

    /**
     * Replaces the default empty key. A null is accepted, after which getKey returns null.
     */
    public void setKey(BankLoginConfigKey key) {
        this.key = key;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public List<MultiLangEnumBridge> getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(List<MultiLangEnumBridge> sourceNames) {
        this.sourceNames = sourceNames;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * Has no plain setter; only set2Integer changes it.
     */
    public String getDataType() {
        return dataType;
    }

    public long getMaxValueNum() {
        return maxValueNum;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
