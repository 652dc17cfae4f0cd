package kd.ebg.aqap.common.framework.properties;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;

/**
 * 银行账户级参数
 * 账户类别由银行的 BankBusinessConfig 通过 specialAccNoTypeMl 声明，按账号保存
 */
public final class BankAcntPropertyConfig {

    /**
     * 账户类别配置项的键
     */
    static final String ACC_TYPE_KEY = "bank_accType";

    private BankAcntPropertyConfig() {
    }

    /**
     * 账号的账户类别，如 "normal"、"fixed"
     * The current bank version's account-type item is used when it declares one, so an account
     * with no saved type gets that item's default (its first value); otherwise the saved value, or
     * null.
     */
    public static String getAccType(String accNo) {
        // Without the item, a missing value stays null instead of taking a default.
        PropertyConfigItem item = findAccTypeItem();
        if (item != null) {
            return item.getCurrentValueWithObjectID(accNo);
        }
        EBContext context = EBContext.getContext();
        // With no context, only the value saved without a customer is read.
        String customID = context == null ? null : context.getCustomID();
        return PropertyConfigItem.readValue(customID, PropertyConfigItem.OBJECT_NAME, accNo, ACC_TYPE_KEY);
    }

    private static PropertyConfigItem findAccTypeItem() {
        EBContext context = EBContext.getContext();
        if (context == null || StringUtils.isEmpty(context.getBankVersionID())) {
            return null;
        }
        // An unknown version gives null here rather than an exception, so the direct read below is
        // used.
        BankVersion bankVersion = BankBundleManager.getInstance().getBankVersionInfo(context.getBankVersionID());
        if (bankVersion == null || bankVersion.getPropertyConfig() == null) {
            return null;
        }
        for (PropertyConfigItem item : bankVersion.getPropertyConfig().getAllPropertyConfigItems()) {
            // specialAccNoTypeMl keeps at most one item with this key.
            if (ACC_TYPE_KEY.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
