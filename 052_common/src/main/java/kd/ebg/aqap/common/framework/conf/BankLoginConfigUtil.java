/*
 * A factory for BankLoginConfig entries, each describing one bank connection parameter. Every
 * public overload forwards to the single private eleven-argument method, filling omitted arguments
 * with fixed defaults. Those defaults are: description equal to the name, no source names or
 * values, and a default value of "" where one is omitted. The flags read-only, nullable, password
 * and hidden all default to false, and the input type is null. The String overloads first wrap
 * plain text through text() and then reuse the Ml overloads.
 */
package kd.ebg.aqap.common.framework.conf;

import java.util.List;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 构造银企连接参数元数据
 * 参数依次为：参数ID、名称、说明、可选值名称、可选值、默认值、只读、可为空、密码、隐藏、录入类型，省略的取默认
 */
public class BankLoginConfigUtil {

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name) {
        // The name is also used as the description, and the default value is empty.
        return getMlBankLoginConfig(id, name, name, null, null, "", false, false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String defaultValue) {
        return getMlBankLoginConfig(id, name, name, null, null, defaultValue, false, false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String defaultValue, boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(id, name, name, null, null, defaultValue, readOnly, nullable, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String defaultValue, boolean readOnly, boolean nullable, boolean password) {
        return getMlBankLoginConfig(id, name, name, null, null, defaultValue, readOnly, nullable, password, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String defaultValue, boolean readOnly, boolean nullable, boolean password, boolean hide) {
        return getMlBankLoginConfig(id, name, name, null, null, defaultValue, readOnly, nullable, password, hide, null);
    }

    /**
     * Sets the input type without the password or hidden flags, which stay false.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, String defaultValue, boolean readOnly, boolean nullable, String inputType) {
        return getMlBankLoginConfig(id, name, name, null, null, defaultValue, readOnly, nullable, false, false, inputType);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String defaultValue) {
        return getMlBankLoginConfig(id, name, desc, null, null, defaultValue, false, false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String defaultValue, boolean readOnly) {
        return getMlBankLoginConfig(id, name, desc, null, null, defaultValue, readOnly, false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String defaultValue, boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(id, name, desc, null, null, defaultValue, readOnly, nullable, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String defaultValue, boolean readOnly, boolean nullable, boolean password) {
        return getMlBankLoginConfig(id, name, desc, null, null, defaultValue, readOnly, nullable, password, false, null);
    }

    /**
     * Gives choice names without values; sourceValues stays null.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, List<MultiLangEnumBridge> sourceNames, String defaultValue, boolean readOnly, boolean nullable, boolean password) {
        return getMlBankLoginConfig(id, name, desc, sourceNames, null, defaultValue, readOnly, nullable, password, false, null);
    }

    /**
     * Both lists are stored as given; nothing here checks that they pair up.
     */
    public static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, List<MultiLangEnumBridge> sourceNames, List<String> sourceValues, String defaultValue, boolean readOnly, boolean nullable, boolean password) {
        return getMlBankLoginConfig(id, name, desc, sourceNames, sourceValues, defaultValue, readOnly, nullable, password, false, null);
    }

    /**
     * Every field is set explicitly, so each overload fully determines the result.
     */
    private static BankLoginConfig getMlBankLoginConfig(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, List<MultiLangEnumBridge> sourceNames, List<String> sourceValues,
                                                        String defaultValue, boolean readOnly, boolean nullable, boolean password, boolean hide, String inputType) {
        BankLoginConfig config = new BankLoginConfig();
        config.getKey().setBankConfigId(id);
        config.setName(name);
        config.setDesc(desc);
        config.setSourceNames(sourceNames);
        config.setSourceValues(sourceValues);
        config.setDefaultValue(defaultValue);
        config.setReadOnly(readOnly);
        config.setNullable(nullable);
        config.setPassword(password);
        config.setHide(hide);
        config.set2InputType(inputType);
        return config;
    }

    /**
     * 名称、说明为普通文本的写法
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name) {
        // Same as getBankLoginConfig(id, name, "").
        return getBankLoginConfig(id, name, "");
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String defaultValue) {
        return getMlBankLoginConfig(id, text(name), defaultValue);
    }

    /**
     * The description repeats the name.
     */
    public static BankLoginConfig getBankLoginConfig(String id, String name, String defaultValue, boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(id, text(name), defaultValue, readOnly, nullable);
    }

    public static BankLoginConfig getBankLoginConfig(String id, String name, String desc, String defaultValue, boolean readOnly, boolean nullable) {
        // Resolves to the Ml overload with separate name and description, readOnly and nullable.
        return getMlBankLoginConfig(id, text(name), text(desc), defaultValue, readOnly, nullable);
    }

    /**
     * Wraps plain text with an empty resource key and no project, the same form
     * BankMetaDataInfo.Builder uses.
     */
    private static MultiLangEnumBridge text(String text) {
        return new MultiLangEnumBridge(text, "", null);
    }
}
