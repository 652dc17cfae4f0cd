/*
 * Base class for a bank version's business settings. A subclass usually builds its item list by
 * calling one of the getBankAddtionalPropertyConfigItems overloads, which returns a fresh list
 * holding some of three predefined items. It then appends its own items and may call
 * specialAccNoTypeMl to add a per-account type item. isFixedAcnt reads that type back through
 * BankAcntPropertyConfig, which finds the item via BankBundleManager using the current thread's
 * bank version.
 */
package kd.ebg.aqap.common.framework.properties;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 银行业务参数配置
 * 每个银行版本一份（银行的 BankBusinessConfig），由银行元数据的 getPropertyConfig() 交给框架
 */
public abstract class BankPropertyConfig extends PropertyConfig {

    /**
     * 是否开放代发工资（银行版本级）
     */
    private static final PropertyConfigItem IS_OPEN_PAY_FOR_SALARY = PropertyConfigItem.builder()
            .key("IS_OPEN_PAY_FOR_SALARY")
            .mlName(new MultiLangEnumBridge("是否开放代发工资", "BankPropertyConfig_0", "ebg-aqap-common"))
            .mlDesc(Collections.singletonList(new MultiLangEnumBridge("银行集成是否支持薪酬业务，是否开放代发工资功能", "BankPropertyConfig_1", "ebg-aqap-common")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .checkers(Collections.singletonList(notNull))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * 交易明细查询日期（银行版本级）
     */
    private static final PropertyConfigItem DETAIL_SEARCH_DATE = PropertyConfigItem.builder()
            .key("detail_search_date")
            .mlName(new MultiLangEnumBridge("交易明细查询日期", "BankPropertyConfig_2", "ebg-aqap-common"))
            .mlDesc(Collections.singletonList(new MultiLangEnumBridge("查询交易明细的起始日期", "BankPropertyConfig_3", "ebg-aqap-common")))
            .inputType(ConfigInputType.DATE.getInputType())
            .build();

    /**
     * 账号查询限制（按账号设置）
     */
    private static final PropertyConfigItem ACCNO_SEARCH_LIMIT = PropertyConfigItem.builder()
            .key("accno_search_limit")
            .mlName(new MultiLangEnumBridge("账号查询限制", "BankPropertyConfig_4", "ebg-aqap-common"))
            .mlDesc(Collections.singletonList(new MultiLangEnumBridge("银行账号的查询限制", "BankPropertyConfig_5", "ebg-aqap-common")))
            .set2Integer()
            .isAccNo(true)
            .build();

    /**
     * 银行版本ID，与银行元数据中的版本一致；未声明时为null（版本以银行元数据为准）
     */
    public String getBankVersionID() {
        return null;
    }

    /**
     * 银行支持的联动支付方式，默认不支持
     */
    public List<LinkPayConfig> getLinkPayConfigs() {
        // A new empty list on each call; subclasses override it to declare their payment modes.
        return new ArrayList<>(0);
    }

    /**
     * 是否境外银行，默认否
     */
    public boolean isForeignBank() {
        return false;
    }

    /**
     * 框架提供的附加配置项：代发工资开关和交易明细查询日期
     */
    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems() {
        // Same as passing true, true, false: the salary switch and the detail date, with no search
        // limit.
        return getBankAddtionalPropertyConfigItems(true, true);
    }

    /**
     * 框架提供的附加配置项，不含账号查询限制
     *
     * @param isOpenPayForSalary 是否提供代发工资开关
     * @param isDetailSearchDate 是否提供交易明细查询日期
     */
    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean isOpenPayForSalary, boolean isDetailSearchDate) {
        // Never adds the account search limit item.
        return getBankAddtionalPropertyConfigItems(isOpenPayForSalary, isDetailSearchDate, false);
    }

    /**
     * 框架提供的附加配置项；返回新建的可修改列表，银行在其后追加自己的配置项
     *
     * @param isOpenPayForSalary 是否提供代发工资开关
     * @param isDetailSearchDate 是否提供交易明细查询日期
     * @param isAccnoSearchLimit 是否提供账号查询限制
     */
    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean isOpenPayForSalary, boolean isDetailSearchDate, boolean isAccnoSearchLimit) {
        // The order is fixed whatever the flags are: salary switch, detail date, search limit. The
        // items are shared static objects, so every bank's list holds the same instances.
        List<PropertyConfigItem> items = new ArrayList<>(16);
        if (isOpenPayForSalary) {
            items.add(IS_OPEN_PAY_FOR_SALARY);
        }
        if (isDetailSearchDate) {
            items.add(DETAIL_SEARCH_DATE);
        }
        if (isAccnoSearchLimit) {
            items.add(ACCNO_SEARCH_LIMIT);
        }
        return items;
    }

    /**
     * 账户类别：按账号设置，候选值的显示名与值按位置对应，第一个值为默认值
     * An account-type item already in the list is replaced; the new one is added at the end. The
     * value is read through BankAcntPropertyConfig.getAccType.
     */
    protected void specialAccNoTypeMl(List<PropertyConfigItem> items, List<MultiLangEnumBridge> mlSourceNames, List<String> sourceValues) {
        // Rejects null lists, an empty value list and lists of different sizes with
        // IllegalArgumentException, because names and values pair by position and the first value
        // becomes the default.
        Preconditions.checkArgument(mlSourceNames != null && sourceValues != null && !sourceValues.isEmpty()
                        && mlSourceNames.size() == sourceValues.size(),
                ResManager.loadKDString("账户类别的显示名与值须一一对应", "BankPropertyConfig_6", "ebg-aqap-common", new Object[0]));
        // Iterator removal avoids ConcurrentModificationException; items must be a modifiable
        // list, such as the one getBankAddtionalPropertyConfigItems returns, and every existing
        // account-type item is removed.
        Iterator<PropertyConfigItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (BankAcntPropertyConfig.ACC_TYPE_KEY.equals(iterator.next().getKey())) {
                iterator.remove();
            }
        }
        // Added at the end; isAccNo stores it per account, and the default is the first value, so
        // values [normal, fixed] default to normal.
        items.add(PropertyConfigItem.builder()
                .key(BankAcntPropertyConfig.ACC_TYPE_KEY)
                .mlName(new MultiLangEnumBridge("账户类别", "BankPropertyConfig_7", "ebg-aqap-common"))
                .mlDesc(Collections.singletonList(new MultiLangEnumBridge("银行账户类别", "BankPropertyConfig_8", "ebg-aqap-common")))
                .mlSourceNames(mlSourceNames)
                .sourceValues(sourceValues)
                .defaultValues(Collections.singletonList(sourceValues.get(0)))
                .isAccNo(true)
                .mustInput(true)
                .build());
    }

    /**
     * 账号是否为定期户（账户类别为 "fixed"，不区分大小写）
     */
    public static boolean isFixedAcnt(String accNo) {
        // equalsIgnoreCase is null-safe: no type gives false, and "FIXED" gives true.
        return "fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }
}
