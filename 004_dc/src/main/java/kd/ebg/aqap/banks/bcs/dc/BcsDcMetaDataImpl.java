/*
 * Describes the "BCS_DC" bank version to the framework. baseConfigInit sets the transport
 * settings, and metaDataInit sets the names and version ID, which match BankBusinessConfig. The
 * remaining methods supply the front-proxy and extra login settings, the seven service
 * implementation classes, a fresh BankBusinessConfig, and the rules used to deduplicate and number
 * transaction details. No custom sequence-ID creators or bank login items are declared.
 */
package kd.ebg.aqap.banks.bcs.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.bcs.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.bcs.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.bcs.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.bcs.dc.service.payment.salary.BCSSalaryPayImpl;
import kd.ebg.aqap.banks.bcs.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.bcs.dc.service.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * MetaDataCollector，银行元数据采集器 主要用于采集该银行的具体信息（银行名称，登录配置等）的映射关系
 * 详细了解可参看FBEMetaDataTemplate的代码注释
 * 
 */
public class BcsDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

	public BcsDcMetaDataImpl() {
	}

	@Override
	public void baseConfigInit() {
		// Messages use TCP and are encoded in GBK; the timeout is 3, in units the framework
		// defines.
		setExchangeProtocol("TCP");
		setTimeOut(3);
		setCharSet("GBK");
	}

	@Override
	public void metaDataInit() {
		setBankName(
				ResManager.loadKDString("长沙银行", "BcsDcMetaDataImpl_0", "ebg-aqap-banks-bcs-dc"));
		setBankVersionID("BCS_DC");
		setBankShortName("BCS");
		setBankVersionName(ResManager.loadKDString("长沙银行直联版", "BcsDcMetaDataImpl_1",
				"ebg-aqap-banks-bcs-dc"));
		setDescription(ResManager.loadKDString("长沙银行", "BcsDcMetaDataImpl_0", "ebg-aqap-banks-bcs-dc"));
		setKeyNames(Lists.newArrayList(""));
	}

	/**
	 * 返回银行登录配置实体的List （用来生成银前界面中登录界面的配置项） 各个银行可能需要不同的银行登录配置项
	 */
	public List<BankLoginConfig> getBankLoginBanksConfig() {
		// An empty list means no bank-specific login fields are shown.
		return Lists.newArrayList();
	}

	public List<BankLoginConfig> getFrontProxyConfig() {
		// The port defaults to 2359 and is limited to integers no larger than 65535. The protocol
		// (HTTP) and the timeout (5, labelled in minutes) are both read-only.
		return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
				new MultiLangEnumBridge("金蝶代理服务器端口号", "BcsDcMetaDataImpl_2",
						"ebg-aqap-banks-bcs-dc"),
				new MultiLangEnumBridge("批量付款和交易明细业务所需", "BcsDcMetaDataImpl_3",
						"ebg-aqap-banks-bcs-dc"),
				"2359", false, false).set2Integer().set2MaxValueNum(65535), /* 整数且大小最大值是65535 */

				BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol",
						new MultiLangEnumBridge("金蝶代理服务器通讯协议", "BcsDcMetaDataImpl_4",
								"ebg-aqap-banks-bcs-dc"),
						"HTTP").set2ReadOnly(),
				BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_timeOut",
						new MultiLangEnumBridge("金蝶代理服务器超时时间(单位：分钟)", "BcsDcMetaDataImpl_5",
								"ebg-aqap-banks-bcs-dc"),
						"5").set2ReadOnly());
	}

	@Override
	public List<BankLoginConfig> getBankLoginExtraConfig() {
		// TESTDATE has an empty default and, per its description, is given as yyyyMMdd only when
		// the bank's test server runs on a date other than today; in production it stays blank.
		return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("TESTDATE",
				new MultiLangEnumBridge("银行测试系统日期", "BcsDcMetaDataImpl_6",
						"ebg-aqap-banks-bcs-dc"),
				new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，格式为yyyyMMdd，正式环境留空",
						"BcsDcMetaDataImpl_7", "ebg-aqap-banks-bcs-dc"),
				"", false, true));
	}

	/**
	 * 银行银企直连服务类
	 */
	public List<Class<? extends IBankService>> getBizImplClasses() {
		// Lists every service class this version offers: balance, detail, company payment and its
		// query, and three salary classes (two payment classes and one query class).
		return Lists.newArrayList(TodayBalanceImpl.class, DetailImpl.class, CompanyPayImpl.class,
				CompanyQueryPayImpl.class, BCSSalaryPayImpl.class, SalaryPayImpl.class,
				SalaryQueryPayImpl.class);
	}

	public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
		// Empty, so no bank-specific batch sequence ID creator is registered.
		return Lists.newArrayList();
	}

	public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
		return Lists.newArrayList();
	}

	@Override
	public BankPropertyConfig getPropertyConfig() {
		// A new instance is returned on each call, but the config items it exposes are static and
		// therefore shared.
		return new BankBusinessConfig();
	}

	/**
	 * 获取总账户下唯一性规则
	 */
	@Override
	public Map<String, String> getDetailUniqueRule() {
		// LinkedHashMap keeps the key order accNo, TR_ACDT, HOST_SERIAL_NO; all three are compared
		// as strings, so two details count as the same only when all three values match.
		Map<String, String> resultMap = new LinkedHashMap<String, String>(16);
		resultMap.put("accNo",
				DetailUniqueTypeEnum.STRING.getType());
		resultMap.put("TR_ACDT",
				DetailUniqueTypeEnum.STRING.getType());
		resultMap.put("HOST_SERIAL_NO",
				DetailUniqueTypeEnum.STRING.getType());

		return resultMap;
	}

	@Override
	public boolean isDetailSupportMultiCurrency() {
		return true;
	}

	@Override
	public Map<String, Map<String, String>> getDetailNoRule() {
		// A single rule set is stored under "default". Each field maps to itself except serialNo,
		// which maps to HOST_SERIAL_NO, the same bank serial field used in the uniqueness rule.
		Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>(
				16);
		Map<String, String> noRuleMap = new HashMap<String, String>(16);
		noRuleMap.put("accNo",
				"accNo");
		noRuleMap.put("oppAccNo",
				"oppAccNo");
		noRuleMap.put("transDate",
				"transDate");
		noRuleMap.put("Amount",
				"Amount");
		noRuleMap.put("cdFlag",
				"cdFlag");
		noRuleMap.put("serialNo",
				"HOST_SERIAL_NO");
		resultMap.put("default", noRuleMap);
		return resultMap;
	}

}
