/*
 * Declares the per-account business settings for the CDB CCIP connector, plus the static lookups
 * that read them for a payer account. getAllPropertyConfigItems starts from the inherited
 * additional items, appends the four account-keyed items defined below and registers one special
 * account type. Each lookup passes the payer account number to getCurrentValueWithObjectID to get
 * that account's stored value. The product contract number and handling institution number are
 * mandatory and throw a localized service exception when empty, while the contract number under
 * the item is optional.
 */
package kd.ebg.aqap.banks.cdb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig
{
    /**
     * 所有配置项
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The CDB items are added after whatever the inherited helper returns, so they appear
        // after the base items in the resulting list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false);
        list.addAll(Lists.newArrayList(CDB_CCIP_JGAC,
                CDB_CCIP_CPHYH, CDB_CCIP_XXHTBH, CDB_CCIP_JBJGBH));
        // Both the display-name list and the value list hold one element, which matches the single
        // label to the stored value normal.
        specialAccNoTypeMl(list, Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankBusinessConfig_0", "ebg-aqap-banks-cdb-ccip")), Lists.newArrayList("normal"));
        return list;
    }

    /**
     * Per-account yes/no flag using the inherited true/false name and value lists with a false
     * default; isJGAcc is the reader.
     */
    public static final PropertyConfigItem CDB_CCIP_JGAC = PropertyConfigItem.builder()
            .key("CDB_CCIP_JGAC")
            .mlName(new MultiLangEnumBridge("是否监管账户", "BankBusinessConfig_1", "ebg-aqap-banks-cdb-ccip"))
            .mlDesc(Lists.newArrayList(
                new MultiLangEnumBridge("是否监管账户(监管账户支付走信贷接口)：", "BankBusinessConfig_13", "ebg-aqap-banks-cdb-ccip"),
                new MultiLangEnumBridge("1)是", "BankBusinessConfig_14", "ebg-aqap-banks-cdb-ccip"), 
                new MultiLangEnumBridge("2)否 ", "BankBusinessConfig_4", "ebg-aqap-banks-cdb-ccip")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .isAccNo(true)
            .build();
    
    /**
     * Free-text item stored per payer account; getCPHYHFromAccNo rejects it when it is empty.
     */
    public static final PropertyConfigItem CDB_CCIP_CPHYH = PropertyConfigItem.builder()
            .key("CDB_CCIP_CPHYH")
            .mlName(new MultiLangEnumBridge("产品合约号", "BankBusinessConfig_5",  "ebg-aqap-banks-cdb-ccip"))
            .mlDesc(new MultiLangEnumBridge("产品合约号:", "BankBusinessConfig_6",  "ebg-aqap-banks-cdb-ccip"))
            .inputType(ConfigInputType.TEXT.getInputType())
            .isAccNo(true)
            .build();
    
    /**
     * Free-text item stored per payer account; unlike its neighbours, it has a reader that accepts
     * an empty value.
     */
    public static final PropertyConfigItem CDB_CCIP_XXHTBH = PropertyConfigItem.builder()
            .key("CDB_CCIP_XXHTBH")
            .mlName(new MultiLangEnumBridge("项下合同编号", "BankBusinessConfig_7",  "ebg-aqap-banks-cdb-ccip"))
            .mlDesc(new MultiLangEnumBridge("项下合同编号:", "BankBusinessConfig_8",  "ebg-aqap-banks-cdb-ccip"))
            .inputType(ConfigInputType.TEXT.getInputType())
            .isAccNo(true)
            .build();
    
    /**
     * Free-text item stored per payer account; getJBJGBHFromAcntNo rejects it when it is empty.
     */
    public static final PropertyConfigItem CDB_CCIP_JBJGBH = PropertyConfigItem.builder()
            .key("CDB_CCIP_JBJGBH")
            .mlName(new MultiLangEnumBridge("经办机构编号", "BankBusinessConfig_9",  "ebg-aqap-banks-cdb-ccip"))
            .mlDesc(new MultiLangEnumBridge("经办机构编号:", "BankBusinessConfig_10",  "ebg-aqap-banks-cdb-ccip"))
            .inputType(ConfigInputType.TEXT.getInputType())
            .isAccNo(true)
            .build();
    
    /**
     * Boolean.parseBoolean yields true only for the text true in any letter case, so an unset
     * value or any other text means the account is not a regulated account.
     */
    public static Boolean isJGAcc(String payAccNo) {
    	return Boolean.parseBoolean(CDB_CCIP_JGAC.getCurrentValueWithObjectID(payAccNo));
    }

    /**
     * Callers get either a non-empty product contract number or an exception whose message points
     * the user to account management.
     */
    public static String getCPHYHFromAccNo(String payAccNo) {
    	String cphyh = CDB_CCIP_CPHYH.getCurrentValueWithObjectID(payAccNo);
        if (StringUtils.isEmpty(cphyh)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("产品合约号为空，无法完成支付，请到'账号管理-->产品合约号'中维护.", "BankBusinessConfig_11",  "ebg-aqap-banks-cdb-ccip"));
        }
        return cphyh;
    }
    
    public static String getXXHTBHFromAcntNo(String payAccNo) {  //项下合同编号不是必输
    	// The value is returned unchecked, so callers must handle an empty result.
    	return CDB_CCIP_XXHTBH.getCurrentValueWithObjectID(payAccNo);
    }
    

    /**
     * Same rule as getCPHYHFromAccNo, with its own message key, applied to the handling
     * institution number.
     */
    public static String getJBJGBHFromAcntNo(String payAccNo) {
    	String jbjgbh = CDB_CCIP_JBJGBH.getCurrentValueWithObjectID(payAccNo);
        if (StringUtils.isEmpty(jbjgbh)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("经办机构编号为空，无法完成支付.请到'账号管理-->经办机构编号'中维护.", "BankBusinessConfig_12",  "ebg-aqap-banks-cdb-ccip"));
        }
        return jbjgbh;
    }
    
}
