/*
 * Defines the bank-specific settings for the "BCS_DC" bank version as static, immutable-once-built
 * PropertyConfigItem definitions. getAllPropertyConfigItems takes the list from the parent's
 * getBankAddtionalPropertyConfigItems and appends the transaction-detail summary item and four
 * salary-payment items to it. Because the items are static, every instance of this class shares
 * them. isPostscript2Exp lets other code read the current value of the summary item without
 * holding an instance.
 */
package kd.ebg.aqap.banks.bcs.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 配置项
 * 
 */
public class BankBusinessConfig extends BankPropertyConfig {

	public BankBusinessConfig() {
	}

	/**
	 * Returns the same version string that BcsDcMetaDataImpl.metaDataInit sets, which ties this
	 * configuration to that bank version.
	 */
	@Override
	public String getBankVersionID() {
		return "BCS_DC";
	}

	/**
	 * Free-text, click-to-edit item with no source or default values, so its value is whatever the
	 * user types; isPostscript2Exp is the only reader shown.
	 */
	private static final PropertyConfigItem HRXJB_CMP_DETAIL_EXP = PropertyConfigItem.builder()
			.key("detail_note_select").mlName(new MultiLangEnumBridge("交易明细摘要取值",
					"BankBusinessConfig_0", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0",
					"ebg-aqap-banks-bcs-dc")))
			.inputType(ConfigInputType.CLICK_TEXT.getInputType()).build();

	/**
	 * Mandatory salary item that offers a single choice, "(300002)", which is also its default;
	 * the PAY_FOR_SALARY_PARAM type groups it with the other salary parameters.
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_SELECT = PropertyConfigItem.builder()
			.key("SALARY_SELECT")
			.mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_1", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(
					new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_18", "ebg-aqap-banks-bcs-dc"),
					new MultiLangEnumBridge("代发工资(300002);", "BankBusinessConfig_19", "ebg-aqap-banks-bcs-dc")))
			.mlSourceNames(Lists.newArrayList(
					new MultiLangEnumBridge("代发工资(300002)", "BankBusinessConfig_4", "ebg-aqap-banks-bcs-dc")
			))
			.sourceValues(Lists.newArrayList("(300002)"
					)).defaultValues(Lists.newArrayList("(300002)"))
			.mustInput(true).type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * Read-only yes/no item whose option names, values and default come from inherited static
	 * lists, so users see it fixed at its default.
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_SAME_BANK = PropertyConfigItem.builder()
			.key("SALARY_SAME_BANK")
			.mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_5", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(
					new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_20", "ebg-aqap-banks-bcs-dc"),
					new MultiLangEnumBridge("1)是;", "BankBusinessConfig_21", "ebg-aqap-banks-bcs-dc"),
					new MultiLangEnumBridge("2)否;", "BankBusinessConfig_22", "ebg-aqap-banks-bcs-dc")
			))
			.mlSourceNames(BankBusinessConfig.mlTrueFalseCN).sourceValues(BankBusinessConfig.trueFalseEN)
			.defaultValues(BankBusinessConfig.defaultTrue).readonly(true)
			.type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * Same read-only yes/no shape as the same-bank item, but it covers cross-bank salary payments.
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_OTHER_BANK = PropertyConfigItem.builder()
			.key("SALARY_OTHER_BANK")
			.mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_9", "ebg-aqap-banks-bcs-dc"))

			.mlDesc(Lists.newArrayList(
					new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_23", "ebg-aqap-banks-bcs-dc"),
					new MultiLangEnumBridge("1)是;", "BankBusinessConfig_21", "ebg-aqap-banks-bcs-dc"),
					new MultiLangEnumBridge("2)否;", "BankBusinessConfig_22", "ebg-aqap-banks-bcs-dc")
			))
			.mlSourceNames(BankBusinessConfig.mlTrueFalseCN).sourceValues(BankBusinessConfig.trueFalseEN)
			.defaultValues(BankBusinessConfig.defaultTrue).readonly(true)
			.type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * Batch size is pinned to 500: the only source value and the default are both "500", and the
	 * item is read-only, so it cannot be changed from the UI.
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
			.key("SALARY_BATCH_SIZE")
			.mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_11", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_12",
					"ebg-aqap-banks-bcs-dc")))
			.sourceNames(Lists.newArrayList("500")).sourceValues(Lists.newArrayList("500"))
			.defaultValues(Lists.newArrayList("500")).readonly(true)
			.type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * Read-only item whose only option and default are the value "tobeADD".
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_DETAIL = PropertyConfigItem.builder()
			.key("SALARY_DETAIL")
			.mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_13", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(
					new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_14", "ebg-aqap-banks-bcs-dc")))
			.mlSourceNames(Lists.newArrayList(
					new MultiLangEnumBridge("待补充", "BankBusinessConfig_15", "ebg-aqap-banks-bcs-dc")))
			.sourceValues(Lists.newArrayList("tobeADD")).
			defaultValues(Lists.newArrayList("tobeADD")).readonly(true)
			.type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * Same placeholder shape as SALARY_DETAIL, here for the online-banking detail summary.
	 */
	private static final PropertyConfigItem HRXJB_CMP_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
			.key("SALARY_DETAIL_BANK")
			.mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_16", "ebg-aqap-banks-bcs-dc"))
			.mlDesc(Lists.newArrayList(
					new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_17", "ebg-aqap-banks-bcs-dc")))
			.mlSourceNames(Lists.newArrayList(
					new MultiLangEnumBridge("待补充", "BankBusinessConfig_15", "ebg-aqap-banks-bcs-dc")))
			.sourceValues(Lists.newArrayList("tobeADD")).
			defaultValues(Lists.newArrayList("tobeADD")).readonly(true)
			.type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName()).build();

	/**
	 * The order of the appended items is the order in which they are added to the parent's list.
	 */
	@Override
	public List<PropertyConfigItem> getAllPropertyConfigItems() {
		// The parent's list is extended in place rather than copied, so it must accept addAll.
		List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
		list.addAll(Lists.newArrayList(HRXJB_CMP_DETAIL_EXP, HRXJB_CMP_SALARY_SELECT, HRXJB_CMP_SALARY_SAME_BANK,
				HRXJB_CMP_SALARY_OTHER_BANK, HRXJB_CMP_SALARY_BATCH_SIZE));
		return list;
	}

	/**
	 * The comparison ignores case, so "PostScript" gives true. Because the call is made on the
	 * literal, a null current value gives false instead of throwing.
	 */
	public static boolean isPostscript2Exp() {
		return "postscript".equalsIgnoreCase(HRXJB_CMP_DETAIL_EXP.getCurrentValue());
	}
}
