/*
 * Match states with numeric ids 0 to 2, a localized label resolved on each getCnName call, and an
 * English name string. There are no setters, so the values are fixed for the run. Identify a state
 * by its id or constant rather than by its English name.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum MatchStatusEnum {

	SATRT(0, new MultiLangEnumBridge("未开始匹配","MatchStatusEnum_0","ebg-aqap-common"), "SATRT"),

	SUCCESS(1, new MultiLangEnumBridge("匹配成功","MatchStatusEnum_1","ebg-aqap-common"), "SUCCESS"),

	FAIL(2, new MultiLangEnumBridge("匹配失败","MatchStatusEnum_2","ebg-aqap-common"), "SUCCESS"),

	;
	private int id;

	private MultiLangEnumBridge cnName;

	private String enName;

	MatchStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
		this.id = id;
		this.cnName = cnName;
		this.enName = enName;

	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the cnName
	 */
	public String getCnName() {
		return this.cnName.loadKDString();
	}

	/**
	 * @return the enName
	 */
	public String getEnName() {
		return this.enName;
	}

}
