/*
 * Chooses the payment implementation class for one payment by matching its attributes against
 * configured rules. The constructor copies the attributes from a PaymentInfo. match() then reads
 * the pay rule configs of the bank version in sort_num order, loads each enabled config's rules
 * through getPayRuleByID, and asks each PayRuleInfo to test this object. The first config whose
 * rules all pass sets impl and, when the bank bundle holds one, queryPayImpl. Callers read both
 * through the getters after match() returns, and both stay null if no config matches.
 */
package kd.ebg.aqap.business.payment.priority;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PayPriority {
	private String bankVersionID;
	private String subBizType;
	private BigDecimal amount;
	private String currency;
	private String explanation;
	private String useCn;
	private boolean individual;
	private boolean sameBank;
	private boolean merge;
	/**
	 * Class name of the chosen payment implementation; null until match() selects a config.
	 */
	private String impl;
	/**
	 * Class name of the query implementation for impl; stays null when impl has no default query
	 * class or the bank bundle returns none for it.
	 */
	private String queryPayImpl;

	/**
	 *构造函数赋值过程
	 * 从paymentInfo中获得赋值
	 * @param paymentInfo
	 */
	public PayPriority(PaymentInfo paymentInfo) {
		this.bankVersionID = paymentInfo.getBankVersionID();
		this.subBizType = paymentInfo.getSubBizType();
		this.amount = paymentInfo.getAmount();
		this.currency = paymentInfo.getIsoCurrencyCode();
		this.explanation = paymentInfo.getExplanation();
		this.useCn = paymentInfo.getUseCN();
		this.individual = paymentInfo.is2Individual();
		this.sameBank = paymentInfo.is2SameBank();
		this.merge = paymentInfo.is2Merge();
	}
	/**
	 *按排序依次匹配已启用的付款规则配置，首个匹配成功的配置确定实现类及查询实现类
	 * */
	public void match() {
		String entity = "aqap_pay_rule_config";
		String properties = "id,number,group.number,name,enable,bd_interface.bank_code,bd_interface.class_name,sort_num";
		QFilter qFilter = QFilter.of("group.number=?", new Object[] { this.getBankVersionID() });
		String orderBy = "sort_num asc";

		boolean match = true;
		DynamicObjectCollection payRuleConfigDy = QueryServiceHelper.query(entity, properties, qFilter.toArray(),
				orderBy);
		for (int i = 0; i < payRuleConfigDy.size(); i++) {
			DynamicObject dynamicObject = payRuleConfigDy.get(i);
			String enable = dynamicObject.getString("enable");
			// Configs whose enable value is not "1" are skipped without loading their rules.
			if (!"1".equalsIgnoreCase(enable)) {
				continue;
			}
			Long id = dynamicObject.getLong("id");
			String className = dynamicObject.getString("bd_interface.class_name");

			List<PayRuleInfo> payRuleInfoList = getPayRuleByID(id);
			// Reset for every config; a config with no rules keeps it true and is chosen.
			match = true;
			// All rules must pass (logical AND), and the first failing rule ends the check for
			// this config.
			for (PayRuleInfo payRuleInfo : payRuleInfoList) {
				if (!payRuleInfo.match(this)) {
					match = false;
					break;
				}
			}

			if (match) {
				// impl is set before the class is loaded, so if instantiation fails here, a later
				// matching config overwrites it.
				this.setImpl(className);
				try {
					// The class needs a public no-argument constructor; any exception from
					// loading, instantiating or casting it is caught below, and the loop moves on
					// to the next config.
					AbstractPayImpl pay = (AbstractPayImpl) Class.forName(this.getImpl()).newInstance();
					Class<?> queryPayImplClass = pay.defaultQueryClass();//查询接口可能为null
					if (Objects.nonNull(queryPayImplClass)) {
						IQueryPay queryPayImpl = BankBundleManager.getInstance()
								.getImplByClassName(this.getBankVersionID(), IQueryPay.class, queryPayImplClass.getName());
						// Only the class name of the instance returned for this bank version is
						// kept, not the instance itself.
						if (queryPayImpl != null) {
							this.setQueryPayImpl(queryPayImpl.getClass().getName());
							break;
						}
					}
					// Stop at the first config that matches and instantiates, whether or not a
					// query implementation was found.
					break;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Selects the aqap_pay_rule rows whose id equals the config id and wraps each key, condition
	 * and value in a PayRuleInfo, in query order; an empty list means the config has no rules.
	 */
	private List<PayRuleInfo> getPayRuleByID(Long id) {
		List<PayRuleInfo> payRuleInfoList = new ArrayList<PayRuleInfo>(16);
		QFilter qFilter = QFilter.of("id=?", new Object[] { id });
		DynamicObjectCollection payRuleDy = QueryServiceHelper
				.query("aqap_pay_rule", "key,condition,value", qFilter.toArray());
		for (int i = 0; i < payRuleDy.size(); i++) {
			DynamicObject dynamicObject = payRuleDy.get(i);
			String key = dynamicObject.getString("key");
			String condition = dynamicObject.getString("condition");
			String value = dynamicObject.getString("value");
			PayRuleInfo payRuleInfo = new PayRuleInfo(key, condition, value);
			payRuleInfoList.add(payRuleInfo);
		}
		return payRuleInfoList;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	public String getBankVersionID() {
		return bankVersionID;
	}

	public void setBankVersionID(String bankVersionID) {
		this.bankVersionID = bankVersionID;
	}

	public String getQueryPayImpl() {
		return queryPayImpl;
	}

	public void setQueryPayImpl(String queryPayImpl) {
		this.queryPayImpl = queryPayImpl;
	}

	public String getSubBizType() {
		return subBizType;
	}

	public void setSubBizType(String subBizType) {
		this.subBizType = subBizType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public String getUseCn() {
		return useCn;
	}

	public void setUseCn(String useCn) {
		this.useCn = useCn;
	}

	public boolean isIndividual() {
		return individual;
	}

	public void setIndividual(boolean individual) {
		this.individual = individual;
	}

	public boolean isSameBank() {
		return sameBank;
	}

	public void setSameBank(boolean sameBank) {
		this.sameBank = sameBank;
	}

	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean merge) {
		this.merge = merge;
	}

}
