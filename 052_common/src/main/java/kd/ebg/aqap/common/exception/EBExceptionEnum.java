/*
 * Classifies where a bank call failed: ids 1 to 16 cover four channels (plain, proxy, signing,
 * login), each with four stages in order pack, connection, connected (waiting for a response) and
 * parse, and id 0 means unknown. Each constant pairs a numeric id, an English key and a localized
 * label loaded on demand. The static lookups scan values() linearly and fall back to
 * UNDEFINE_EXCEPTION instead of returning null, and isConnectionException picks out the network
 * stages.
 */
package kd.ebg.aqap.common.exception;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum EBExceptionEnum {

	PACK_EXCEPTION(1, "packException",
			new MultiLangEnumBridge("【请求打包阶段】报错", "EBExceptionEnum_0", "ebg-aqap-common")),

	CONNECTION_EXCEPTION(2, "connectionException",
			new MultiLangEnumBridge("【建立连接阶段】报错", "EBExceptionEnum_1", "ebg-aqap-common")),

	CONNECTED_EXCEPTION(3, "connectedException",
			new MultiLangEnumBridge("【等待响应阶段】报错", "EBExceptionEnum_2", "ebg-aqap-common")),

	PARSE_EXCEPTION(4, "parseException",
			new MultiLangEnumBridge("【响应解析阶段】报错", "EBExceptionEnum_3", "ebg-aqap-common")),

	PROXY_PACK_EXCEPTION(5, "proxy_packException",
			new MultiLangEnumBridge("【代理请求打包阶段】报错", "EBExceptionEnum_4", "ebg-aqap-common")),

	PROXY_CONNECTION_EXCEPTION(6, "proxy_connectionException",
			new MultiLangEnumBridge("【建立代理连接阶段】报错", "EBExceptionEnum_5", "ebg-aqap-common")),

	PROXY_CONNECTED_EXCEPTION(7, "proxy_connectedException",
			new MultiLangEnumBridge("【等待代理响应阶段】报错", "EBExceptionEnum_6", "ebg-aqap-common")),

	PROXY_PARSE_EXCEPTION(8, "proxy_parseException",
			new MultiLangEnumBridge("【代理响应解析阶段】报错", "EBExceptionEnum_7", "ebg-aqap-common")),

	SIGN_PACK_EXCEPTION(9, "sign_packException",
			new MultiLangEnumBridge("【签名请求打包阶段】报错", "EBExceptionEnum_8", "ebg-aqap-common")),

	SIGN_CONNECTION_EXCEPTION(10, "sign_connectionException",
			new MultiLangEnumBridge("【建立签名连接阶段】报错", "EBExceptionEnum_9", "ebg-aqap-common")),

	SIGN_CONNECTED_EXCEPTION(11, "sign_connectedException",
			new MultiLangEnumBridge("【等待签名响应阶段】报错", "EBExceptionEnum_10", "ebg-aqap-common")),

	SIGN_PARSE_EXCEPTION(12, "sign_parseException",
			new MultiLangEnumBridge("【签名响应解析阶段】报错", "EBExceptionEnum_11", "ebg-aqap-common")),


	LOGIN_PACK_EXCEPTION(13, "login_packException",
			new MultiLangEnumBridge("【登录请求打包阶段】报错", "EBExceptionEnum_12", "ebg-aqap-common")),
	
	LOGIN_CONNECTION_EXCEPTION(14, "login_connectionException",
			new MultiLangEnumBridge("【建立登录连接阶段】报错", "EBExceptionEnum_13", "ebg-aqap-common")),
	
	LOGIN_CONNECTED_EXCEPTION(15, "login_connectedException",
			new MultiLangEnumBridge("【等待登录响应阶段】报错", "EBExceptionEnum_14", "ebg-aqap-common")),
	
	LOGIN_PARSE_EXCEPTION(16, "login_parseException",
			new MultiLangEnumBridge("【登录响应解析阶段】报错", "EBExceptionEnum_15", "ebg-aqap-common")),
	
	UNDEFINE_EXCEPTION(0, "undefineException",
			new MultiLangEnumBridge("未知报错", "EBExceptionEnum_16", "ebg-aqap-common"));

	private int id;
	private String enName;
	/**
	 * Holds the localization bridge, not text; getCnName resolves it on every call, so the label
	 * follows the current language.
	 */
	private MultiLangEnumBridge cnName;


	EBExceptionEnum(int id, String enName, MultiLangEnumBridge multiLangEnumBridge) {
		this.id = id;
		this.enName = enName;
		this.cnName = multiLangEnumBridge;
	}

	public int getId() {
		return this.id;
	}

	public String getCnName() {
		return this.cnName.loadKDString();
	}

	public String getEnName() {
		return this.enName;
	}

	/**
	 * Unknown ids, including negatives and values above 16, map to UNDEFINE_EXCEPTION, whose own
	 * id is 0.
	 */
	public static EBExceptionEnum getEnumById(int id) {
		for (EBExceptionEnum term : values()) {
			if (term.getId() == id) {
				return term;
			}
		}
		return UNDEFINE_EXCEPTION;
	}

	/**
	 * Case-insensitive, so "ParseException" finds PARSE_EXCEPTION; a null or unmatched name yields
	 * UNDEFINE_EXCEPTION because equalsIgnoreCase(null) is false.
	 */
	public static EBExceptionEnum getEnumByEnName(String enName) {
		for (EBExceptionEnum term : values()) {
			if (term.getEnName().equalsIgnoreCase(enName)) {
				return term;
			}
		}
		return UNDEFINE_EXCEPTION;
	}

	/**
	 * Compares against labels loaded in the current language, so a label from another language
	 * does not match and falls back to UNDEFINE_EXCEPTION.
	 */
	public static EBExceptionEnum getEnumByCnName(String cnName) {
		for (EBExceptionEnum term : values()) {
			if (term.getCnName().equalsIgnoreCase(cnName)) {
				return term;
			}
		}
		return UNDEFINE_EXCEPTION;
	}

	/**
	 * True only for the connection and connected stages, ids 2, 3, 6, 7, 10, 11, 14 and 15; for
	 * example 7 (proxy connected) gives true, while 4 (parse) and 0 give false.
	 */
	public static boolean isConnectionException(int state) {
		if (state == CONNECTION_EXCEPTION.getId()
				|| state == CONNECTED_EXCEPTION.getId()
				|| state == PROXY_CONNECTION_EXCEPTION.getId()
				|| state == PROXY_CONNECTED_EXCEPTION.getId()
				|| state == SIGN_CONNECTION_EXCEPTION.getId()
				|| state == SIGN_CONNECTED_EXCEPTION.getId()
				|| state == LOGIN_CONNECTION_EXCEPTION.getId()
				|| state == LOGIN_CONNECTED_EXCEPTION.getId()
		) {
			return true;
		}
		return false;
	}


}
