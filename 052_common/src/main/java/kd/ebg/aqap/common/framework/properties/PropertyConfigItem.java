/*
 * Defines one configurable business parameter and reads its value at run time. Items are put
 * together with the nested Builder, whose list setters copy their input, and PropertyConfig
 * subclasses keep them as constants. The getCurrentValue family takes IDs from the request context
 * or a given object ID, turns them into an ObjectPropertiesKey through readValue or readValues,
 * and falls back to defaultValues when nothing is saved. SystemPropertyConfig also calls readValue
 * directly with its own object name. Each read fetches ObjectPropertyService from the Spring
 * context and queries it anew, and this class caches nothing.
 */
package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.services.ObjectPropertyService;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.ObjectPropertiesKey;
import kd.ebg.aqap.common.utils.SpringContextUtil;

/**
 * 参数配置项
 * 描述一个业务参数（名称、说明、候选值、默认值、录入方式），并读取它的当前值
 * Values live in the business property table (ObjectPropertyService) under the object name
 * "BANK_BUSINESS", keyed by the item key: a bank-level value under the bank login or the bank
 * version of the current request, an account-level value under the account number. A value saved
 * for the customer of the request comes first, then one saved without a customer; with no saved
 * value the item's default applies.
 */
public class PropertyConfigItem {

    /**
     * 业务参数在业务属性表中的对象类型
     */
    static final String OBJECT_NAME = "BANK_BUSINESS";

    /**
     * The attribute key under which values are saved and looked up; getKey exposes it within the
     * package.
     */
    private final String key;
    private final MultiLangEnumBridge mlName;
    private final List<MultiLangEnumBridge> mlDesc;
    /**
     * These are the candidate values and their texts; the display-name lists are matched to
     * sourceValues by position, as with PropertyConfig's paired true/false lists.
     */
    private final List<String> sourceNames;
    private final List<MultiLangEnumBridge> mlSourceNames;
    private final List<String> sourceValues;
    /**
     * This is never null: the builder starts with an empty list and copy turns a null argument
     * into an empty one, so readers call isEmpty and get(0) without a null check.
     */
    private final List<String> defaultValues;
    private final List<PropertyChecker> checkers;
    private final boolean mustInput;
    private final boolean readonly;
    private final boolean hide;
    private final boolean accNo;
    private final String type;
    private final String inputType;
    /**
     * These are bounds on how many values may be entered; both are 0 unless set.
     */
    private final int minValueNum;
    private final int maxValueNum;

    /**
     * Takes the builder's lists as they are. Every list setter already replaced them with a fresh
     * copy, so later builder calls swap in new lists rather than changing this item's.
     */
    private PropertyConfigItem(Builder builder) {
        this.key = builder.key;
        this.mlName = builder.mlName;
        this.mlDesc = builder.mlDesc;
        this.sourceNames = builder.sourceNames;
        this.mlSourceNames = builder.mlSourceNames;
        this.sourceValues = builder.sourceValues;
        this.defaultValues = builder.defaultValues;
        this.checkers = builder.checkers;
        this.mustInput = builder.mustInput;
        this.readonly = builder.readonly;
        this.hide = builder.hide;
        this.accNo = builder.accNo;
        this.type = builder.type;
        this.inputType = builder.inputType;
        this.minValueNum = builder.minValueNum;
        this.maxValueNum = builder.maxValueNum;
    }

    /**
     * The type argument only documents the kind of value the item holds; values are always read
     * as text.
     */
    public static <T> Builder builder() {
        return new Builder();
    }

    /**
     * 当前值：先取当前前置机的值，再取当前银行版本的值，都没有时取第一个默认值（没有默认值为null）
     */
    public String getCurrentValue() {
        // The context is dereferenced without a null check, so this needs an active request
        // context. Its customer ID selects customer-specific values in readValue.
        EBContext context = RequestContextUtils.getRequestContext();
        String value = null;
        if (StringUtils.isNotEmpty(context.getBankLoginID())) {
            value = readValue(context.getCustomID(), OBJECT_NAME, context.getBankLoginID(), key);
        }
        // This is consulted only when the bank login gave no value, so a login-level setting
        // overrides the version-level one. For example, with the login unset and the version saved
        // as "false", the result is "false".
        if (value == null && StringUtils.isNotEmpty(context.getBankVersionID())) {
            value = readValue(context.getCustomID(), OBJECT_NAME, context.getBankVersionID(), key);
        }
        return value != null ? value : getFirstDefaultValue();
    }

    /**
     * 多值配置项的当前值（保存时以分号或换行分隔），顺序同 getCurrentValue，都没有时取默认值；不会返回null
     */
    public List<String> getCurrentValues() {
        EBContext context = RequestContextUtils.getRequestContext();
        List<String> values = Collections.emptyList();
        if (StringUtils.isNotEmpty(context.getBankLoginID())) {
            values = readValues(context.getCustomID(), OBJECT_NAME, context.getBankLoginID(), key);
        }
        // An empty list counts as not set, the same way null does for the single value.
        if (values.isEmpty() && StringUtils.isNotEmpty(context.getBankVersionID())) {
            values = readValues(context.getCustomID(), OBJECT_NAME, context.getBankVersionID(), key);
        }
        // The defaults are copied so that a caller who edits the returned list cannot change this
        // item's defaults.
        return values.isEmpty() ? new ArrayList<>(defaultValues) : values;
    }

    /**
     * 当前值按布尔值读取：只有 "true"（不区分大小写）为真，null 为假
     */
    public boolean getCurrentValueAsBoolean() {
        // For example, "TRUE" gives true, while "yes", "1" and a missing value give false.
        return Boolean.parseBoolean(getCurrentValue());
    }

    /**
     * 当前值按整数读取；没有值或不是整数时抛出 NumberFormatException
     */
    public int getCurrentValueAsInt() {
        String value = getCurrentValue();
        // This check comes before trim, which would otherwise throw NullPointerException instead
        // of NumberFormatException.
        if (value == null) {
            throw new NumberFormatException("null");
        }
        // trim lets a saved " 30 " read as 30. Values outside int range also throw
        // NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    /**
     * 按对象（如银行账号）保存的当前值，没有时取第一个默认值
     */
    public String getCurrentValueWithObjectID(String objectID) {
        // Uses EBContext and allows it to be absent. With no context the customer ID is null, and
        // readValue makes a single lookup for values saved without a customer.
        EBContext context = EBContext.getContext();
        String customID = context == null ? null : context.getCustomID();
        String value = readValue(customID, OBJECT_NAME, objectID, key);
        return value != null ? value : getFirstDefaultValue();
    }

    String getKey() {
        return key;
    }

    /**
     * Only the first default is used by the single-value readers; with no defaults the result is
     * null.
     */
    private String getFirstDefaultValue() {
        return defaultValues.isEmpty() ? null : defaultValues.get(0);
    }

    /**
     * 业务属性表中的值：先取该客户的，再取不属于某个客户的；都没有时为null
     */
    static String readValue(String customID, String objectName, String objectID, String attrKey) {
        ObjectPropertyService service = getObjectPropertyService();
        String value = service.getPropertyValue(newKey(customID, objectName, objectID, attrKey));
        // The fallback is skipped when customID is already null, since it would repeat the same
        // key.
        if (value == null && customID != null) {
            value = service.getPropertyValue(newKey(null, objectName, objectID, attrKey));
        }
        return value;
    }

    private static List<String> readValues(String customID, String objectName, String objectID, String attrKey) {
        ObjectPropertyService service = getObjectPropertyService();
        List<String> values = service.getPropertyValues(newKey(customID, objectName, objectID, attrKey));
        // Same two-step lookup as readValue, with an empty list standing for no value.
        if (values.isEmpty() && customID != null) {
            values = service.getPropertyValues(newKey(null, objectName, objectID, attrKey));
        }
        return values;
    }

    /**
     * A null customID builds the key for values not tied to any customer.
     */
    private static ObjectPropertiesKey newKey(String customID, String objectName, String objectID, String attrKey) {
        ObjectPropertiesKey propertiesKey = new ObjectPropertiesKey();
        propertiesKey.setCustomID(customID);
        propertiesKey.setObjectName(objectName);
        propertiesKey.setObjectID(objectID);
        propertiesKey.setAttrKey(attrKey);
        return propertiesKey;
    }

    private static ObjectPropertyService getObjectPropertyService() {
        // The bean is fetched on every read, so this works only once the Spring context is
        // available. A missing bean becomes a localized service exception here rather than a
        // NullPointerException later.
        ObjectPropertyService service = SpringContextUtil.getBean(ObjectPropertyService.class);
        if (service == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("业务属性服务不可用，无法读取参数配置。", "PropertyConfigItem_0", "ebg-aqap-common", new Object[0]));
        }
        return service;
    }

    public static class Builder {
        private String key;
        private MultiLangEnumBridge mlName;
        /**
         * Lists start empty rather than null, so an item built without setting them still has
         * empty lists.
         */
        private List<MultiLangEnumBridge> mlDesc = new ArrayList<>(1);
        private List<String> sourceNames = new ArrayList<>(1);
        private List<MultiLangEnumBridge> mlSourceNames = new ArrayList<>(1);
        private List<String> sourceValues = new ArrayList<>(1);
        private List<String> defaultValues = new ArrayList<>(1);
        private List<PropertyChecker> checkers = new ArrayList<>(1);
        /**
         * Unset flags stay false, unset numbers stay 0, and unset strings such as type and
         * inputType stay null.
         */
        private boolean mustInput;
        private boolean readonly;
        private boolean hide;
        private boolean accNo;
        private String type;
        private String inputType;
        private int minValueNum;
        private int maxValueNum;

        /**
         * 配置项的键，保存的值按它查找
         */
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder mlName(MultiLangEnumBridge mlName) {
            this.mlName = mlName;
            return this;
        }

        public Builder mlDesc(List<MultiLangEnumBridge> mlDesc) {
            // The list is copied so that later changes to the caller's list do not reach the
            // builder or built items.
            this.mlDesc = copy(mlDesc);
            return this;
        }

        public Builder mlDesc(MultiLangEnumBridge mlDesc) {
            // Wraps the single description in a one-element list, which the list overload then
            // copies into a modifiable one.
            return mlDesc(Collections.singletonList(mlDesc));
        }

        public Builder sourceNames(List<String> sourceNames) {
            this.sourceNames = copy(sourceNames);
            return this;
        }

        /**
         * 候选值的显示名，与 sourceValues 按位置对应
         */
        public Builder mlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
            this.mlSourceNames = copy(mlSourceNames);
            return this;
        }

        public Builder sourceValues(List<String> sourceValues) {
            this.sourceValues = copy(sourceValues);
            return this;
        }

        /**
         * 默认值，没有保存值时使用
         */
        public Builder defaultValues(List<String> defaultValues) {
            this.defaultValues = copy(defaultValues);
            return this;
        }

        public Builder checkers(List<PropertyChecker> checkers) {
            this.checkers = copy(checkers);
            return this;
        }

        public Builder mustInput(boolean mustInput) {
            this.mustInput = mustInput;
            return this;
        }

        public Builder readonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        /**
         * 为true时不在配置页面显示，仍按默认值或保存的值生效
         */
        public Builder isHide(boolean hide) {
            this.hide = hide;
            return this;
        }

        /**
         * 为true时按银行账号分别设置
         */
        public Builder isAccNo(boolean accNo) {
            this.accNo = accNo;
            return this;
        }

        /**
         * 分类，取 BankPropertyConfigType 的名称
         */
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * 录入方式，取 ConfigInputType 的值
         */
        public Builder inputType(String inputType) {
            this.inputType = inputType;
            return this;
        }

        /**
         * 按整数录入
         */
        public Builder set2Integer() {
            // Overwrites inputType; whichever of inputType and set2Integer is called last wins.
            this.inputType = ConfigInputType.INTEGER.getInputType();
            return this;
        }

        /**
         * 最少录入几个值
         */
        public Builder minValueNum(int minValueNum) {
            this.minValueNum = minValueNum;
            return this;
        }

        /**
         * 最多录入几个值
         */
        public Builder maxValueNum(int maxValueNum) {
            this.maxValueNum = maxValueNum;
            return this;
        }

        public PropertyConfigItem build() {
            return new PropertyConfigItem(this);
        }

        private static <E> List<E> copy(List<E> list) {
            // A null argument yields a fresh empty list instead of null, so passing null resets
            // the setting to empty. Otherwise the elements are copied into a new ArrayList.
            return list == null ? new ArrayList<>(1) : new ArrayList<>(list);
        }
    }
}
