/*
 * Holds one payment route as string properties and decides whether two routes fall in the same
 * node of the route tree. isSameNode uses the private helpers to compare, case-insensitively, the
 * properties of every level above the given PayRouteEnum level. toString renders only the
 * non-empty properties as localized label lines. The id, busconfig and accprop properties take no
 * part in any isSameNode comparison.
 */
package kd.ebg.aqap.business.payment.route;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 付款路由：用于付款数据path
 */
public class PayRoute {

	/**
	 * Identifier of the route; it is neither compared by isSameNode nor printed by toString.
	 */
	private String id;
	private String bankVersionID;// 银行版本
	private String bizType;// 业务类型
	private String individual;// 对私
	private String merge;// 并笔
	private String sameBank;// 同行
	private String useCn;// 用途
	private String currency;// 币别
	/**
	 * Compared by isSameNode only at the SINGLE and BUS_CONFIG levels.
	 */
	private String single;// 单笔标识
	/**
	 * busconfig and accprop are printed by toString but are not compared by isSameNode at any
	 * level.
	 */
	private String busconfig;// 配置项
	private String accprop;// 账号属性
	private String impl;// impl-接口实现类
	private String source;// 路由数据来源

	/**
	 *
	 * 银行版本
	 */
	public String getBankVersionID() {
		return bankVersionID;
	}

	public void setBankVersionID(String bankVersionID) {
		this.bankVersionID = bankVersionID;
	}

	/**
	 * 业务类型
	 */
	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	/**
	 * 并笔
	 */
	public String getMerge() {
		return merge;
	}


	public void setMerge(String merge) {
		this.merge = merge;
	}

	/**
	 * 同行
	 */
	public String getSameBank() {
		return sameBank;
	}

	public void setSameBank(String sameBank) {
		this.sameBank = sameBank;
	}

	/**
	 * 用途
	 */
	public String getUseCn() {
		return useCn;
	}

	public void setUseCn(String useCn) {
		this.useCn = useCn;
	}

	/**
	 * 配置项
	 */
	public String getBusconfig() {
		return busconfig;
	}

	public void setBusconfig(String busconfig) {
		this.busconfig = busconfig;
	}

	/**
	 * 账号属性
	 */
	public String getAccprop() {
		return accprop;
	}

	public void setAccprop(String accprop) {
		this.accprop = accprop;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	/**
	 * 对私
	 */
	public String getIndividual() {
		return individual;
	}

	public void setIndividual(String individual) {
		this.individual = individual;
	}

	/**
	 * 数据源
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Each helper calls equalsIgnoreCase on the other route's value, so that value must not be
	 * null; a null on this route's side only yields false.
	 */
	private boolean isSameBizType(PayRoute payRoute) {
		return payRoute.getBizType().equalsIgnoreCase(this.getBizType());
	}

	private boolean isSameIndividual(PayRoute payRoute) {
		return payRoute.getIndividual().equalsIgnoreCase(this.getIndividual());
	}

	private boolean isSameMerge(PayRoute payRoute) {
		return payRoute.getMerge().equalsIgnoreCase(this.getMerge());

	}

	private boolean isSameBank(PayRoute payRoute) {
		return payRoute.getSameBank().equalsIgnoreCase(this.getSameBank());
	}

	private boolean isSameUseCN(PayRoute payRoute) {
		return payRoute.getUseCn().equalsIgnoreCase(this.getUseCn());
	}

	private boolean isSameCurrency(PayRoute payRoute) {
		return payRoute.getCurrency().equalsIgnoreCase(this.getCurrency());
	}

	private boolean isSingle(PayRoute payRoute) {
		return payRoute.getSingle().equalsIgnoreCase(this.getSingle());
	}

	/**
	 * 按路由层级判断两条路由是否属于同一节点：比较该层级之前的各项属性
	 * @param payRouteEnum
	 * @param nextPayRoute
	 * @return
	 */
	public boolean isSameNode(PayRouteEnum payRouteEnum, PayRoute nextPayRoute) {
		// Routes form a tree in the level order bizType, individual, merge, sameBank, useCn,
		// currency, single, busconfig. Two routes share a node at a level when every property of
		// the levels above it is equal. For example, at MERGE only bizType and individual are
		// compared. The SINGLE check also compares single itself.
		if (PayRouteEnum.INDIVIDUAL == payRouteEnum) {
			return this.isSameBizType(nextPayRoute);
		} else if (PayRouteEnum.MERGE == payRouteEnum) {
			// Two routes with bizType "A" and "a" and individual "true" and "TRUE" share a MERGE
			// node whatever their merge values, since both checks ignore case.
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute);
		} else if (PayRouteEnum.SAME_BANK == payRouteEnum) {
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute)
					&& this.isSameMerge(nextPayRoute);
		} else if (PayRouteEnum.USE_CN == payRouteEnum) {
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute)
					&& this.isSameMerge(nextPayRoute) && this.isSameBank(nextPayRoute);
		} else if (PayRouteEnum.CURRENCY == payRouteEnum) {
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute)
					&& this.isSameMerge(nextPayRoute) && this.isSameBank(nextPayRoute)
					&& this.isSameUseCN(nextPayRoute);
		} else if (PayRouteEnum.SINGLE == payRouteEnum) {
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute)
					&& this.isSameMerge(nextPayRoute) && this.isSameBank(nextPayRoute)
					&& this.isSameUseCN(nextPayRoute) && this.isSameCurrency(nextPayRoute) && this.isSingle(nextPayRoute);
		} else if (PayRouteEnum.BUS_CONFIG == payRouteEnum) {
			// Compares the same seven properties as SINGLE, in a different order; busconfig itself
			// is not compared.
			return this.isSameBizType(nextPayRoute) && this.isSameIndividual(nextPayRoute)
					&& this.isSameMerge(nextPayRoute) && this.isSameBank(nextPayRoute)
					&& this.isSameCurrency(nextPayRoute) && this.isSingle(nextPayRoute) && this.isSameUseCN(nextPayRoute);
		}
		// Any other level, including a null payRouteEnum, compares bizType only, which is the same
		// test as INDIVIDUAL.
		return nextPayRoute.getBizType().equalsIgnoreCase(this.getBizType());
	}


	@Override
	public String toString() {
		// Properties are listed in a fixed order, with single printed before currency. For
		// example, a route with only bizType "X" set renders one line: the label, " = X " and a
		// newline.
		StringBuilder stringBuilder = new StringBuilder();
		// loadKDString returns the label stored under the resource key in ebg-aqap-business,
		// falling back to the given text.
		join(stringBuilder, ResManager.loadKDString("银行版本", "PayRoute_0", "ebg-aqap-business"), bankVersionID);
		join(stringBuilder, ResManager.loadKDString("付款类型", "PayRoute_1", "ebg-aqap-business"), bizType);
		join(stringBuilder, ResManager.loadKDString("是否对私", "PayRoute_2", "ebg-aqap-business"), individual);
		join(stringBuilder, ResManager.loadKDString("是否并笔", "PayRoute_3", "ebg-aqap-business"), merge);
		join(stringBuilder, ResManager.loadKDString("是否同行", "PayRoute_4", "ebg-aqap-business"), sameBank);
		join(stringBuilder, ResManager.loadKDString("付款用途", "PayRoute_5", "ebg-aqap-business"), useCn);
		join(stringBuilder, ResManager.loadKDString("付款笔数", "PayRoute_6", "ebg-aqap-business"), single);
		join(stringBuilder, ResManager.loadKDString("银行币别", "PayRoute_7", "ebg-aqap-business"), currency);
		join(stringBuilder, ResManager.loadKDString("配置项", "PayRoute_8", "ebg-aqap-business"), busconfig);
		join(stringBuilder, ResManager.loadKDString("账号属性", "PayRoute_9", "ebg-aqap-business"), accprop);
		join(stringBuilder, ResManager.loadKDString("接口实现类", "PayRoute_10", "ebg-aqap-business"), impl);
		join(stringBuilder, ResManager.loadKDString("路由数据来源", "PayRoute_11", "ebg-aqap-business"), source);
		return stringBuilder.toString();
	}

	/**
	 * Appends "key = value \n" only for a non-empty value, so unset properties leave no line; a
	 * null builder makes the call do nothing.
	 */
	private void join(StringBuilder stringBuilder, String key, String value) {
		if (stringBuilder != null) {
			if (StringUtils.isNotEmpty(value)) {
				stringBuilder.append(key).append(" = ").append(value).append(" \n");

			}
		}
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSingle() {
		return single;
	}

	public void setSingle(String single) {
		this.single = single;
	}

}
