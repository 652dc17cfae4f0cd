/*
 * Declares three boolean switches as static PropertyConfigItem constants, each defaulting to
 * false, and exposes them to the framework after its general items. Two switches are read globally
 * through isTrans2Batch and isAllocationToCompanyPay. The third is flagged per account and is read
 * with an account number as the object ID, so isGroupAcntPoolTransfer checks payer and payee
 * separately. Because the items are static, every instance and the static helpers read the same
 * definitions.
 */
package kd.ebg.aqap.banks.abc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 农行直联的业务参数：付款路由（PretreatmentImpl）用到的三个开关，加在框架通用附加参数之后。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Resource project used to look up the multilingual labels and descriptions below.
     */
    private static final String PROJECT = "ebg-aqap-banks-abc-dc";

    /**
     * 一个付款包有多笔付款时是否走批量接口（同行走行内批量，跨行走批量转账），默认否（逐笔走单笔接口）
     */
    public static final PropertyConfigItem abc_dc_isTrans2Batch = PropertyConfigItem.builder()
            .key("abc_dc_isTrans2Batch")
            .mlName(new MultiLangEnumBridge("多笔付款是否转批量付款", "BankBusinessConfig_0", PROJECT))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("多笔付款是否转批量付款:", "BankBusinessConfig_1", PROJECT),
                    new MultiLangEnumBridge("1)否 ：逐笔走单笔付款接口，默认方式;", "BankBusinessConfig_2", PROJECT),
                    new MultiLangEnumBridge("2)是 ：同行走行内批量，跨行走批量转账.", "BankBusinessConfig_3", PROJECT)))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .build();

    /**
     * 资金调拨是否走公对公标准模式（对公、对私单笔付款），默认否（同行调拨走资金调拨接口）
     */
    public static final PropertyConfigItem abc_dc_isAllocationToCompanyPay = PropertyConfigItem.builder()
            .key("abc_dc_isAllocationToCompanyPay")
            .mlName(new MultiLangEnumBridge("资金调拨是否走公对公标准模式", "BankBusinessConfig_4", PROJECT))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("资金调拨是否走公对公标准模式:", "BankBusinessConfig_5", PROJECT),
                    new MultiLangEnumBridge("1)否 ：同行资金调拨走资金调拨接口，默认方式;", "BankBusinessConfig_6", PROJECT),
                    new MultiLangEnumBridge("2)是 ：资金调拨按普通对公、对私付款处理.", "BankBusinessConfig_7", PROJECT)))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .build();

    /**
     * 按账号设置：账户是否属于集团公户池；付款方与收款方都属于公户池时，付款走集团公户池归集
     */
    public static final PropertyConfigItem abc_dc_isGroupAcntPool = PropertyConfigItem.builder()
            .key("abc_dc_isGroupAcntPool")
            .mlName(new MultiLangEnumBridge("是否集团公户池账户", "BankBusinessConfig_8", PROJECT))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("账户是否属于集团公户池，付款方和收款方都属于公户池时走集团公户池归集（公转公）", "BankBusinessConfig_9", PROJECT)))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .isAccNo(true)
            .build();

    @Override
    public String getBankVersionID() {
        // Must match setBankVersionID in AbcDcMetaDataImpl.
        return "ABC_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The bank switches are appended to the framework's list in place, so that list must be
        // mutable, and the three switches come after the general items.
        List<PropertyConfigItem> items = getBankAddtionalPropertyConfigItems(false, false);
        items.addAll(Lists.newArrayList(abc_dc_isTrans2Batch, abc_dc_isAllocationToCompanyPay, abc_dc_isGroupAcntPool));
        return items;
    }

    public static boolean isTrans2Batch() {
        return abc_dc_isTrans2Batch.getCurrentValueAsBoolean();
    }

    public static boolean isAllocationToCompanyPay() {
        return abc_dc_isAllocationToCompanyPay.getCurrentValueAsBoolean();
    }

    /**
     * 付款账户和收款账户是否都属于集团公户池
     */
    public static boolean isGroupAcntPoolTransfer(String accNo, String incomeAccNo) {
        // Both sides must be flagged. The && stops early, so the payee is not looked up when the
        // payer is outside the pool. For example, a payer flagged true with a blank payee gives
        // false.
        return isGroupAcntPool(accNo) && isGroupAcntPool(incomeAccNo);
    }

    private static boolean isGroupAcntPool(String accNo) {
        // A null or blank number is never in the pool, so no lookup is made with an empty object
        // ID.
        if (accNo == null || accNo.trim().isEmpty()) {
            return false;
        }
        // The number is trimmed, so a padded number looks up the same account as an unpadded one.
        // The comparison ignores case, so "TRUE" counts, and an unset value (null) compares false,
        // which leaves unconfigured accounts outside the pool.
        return "true".equalsIgnoreCase(abc_dc_isGroupAcntPool.getCurrentValueWithObjectID(accNo.trim()));
    }
}
