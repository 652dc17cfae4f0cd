/*
 * Shared constants for document status, enable flags, matching, bank login configuration, business
 * types, detail record states, message sources and display colors. Most are plain literals. The
 * four login relation types and the SMS alert type are built with ResManager.loadKDString when the
 * interface is first initialized. They therefore keep the text of the language active at that
 * moment rather than following later language changes.
 */
package kd.ebg.aqap.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用常量.
 */
public interface CosmicConstants {

    // 单据审核状态
    String STATUS_AUDITED = "C";

    /**
     * Enable flags are the strings "1" and "0", not booleans or integers, so compare them with
     * equals.
     */
    String ENABLE_ENABLE = "1";
    String ENABLE_DISABLE = "0";

    // 空白分隔字符
    char emptySplit = ' ';
    // 空匹配值
    String MATCH_EMPTY = "e";
    // 匹配时追加的字符
    char MATCH_APPEND_CHAR = (char) 45;

    // 银企联配置.
    // 银行登录配置类型 - 主要
    String BANK_LOGIN_CONFIG_TYPE_MASTER = "0";
    // 银行登录配置类型 - 专用
    String BANK_LOGIN_CONFIG_TYPE_EXCLUSIVE = "1";

    // 银行登录关联配置类型 - 仅支付
    String BANK_LOGIN_REL_CONFIG_TYPE_PAY = ResManager.loadKDString("仅支付", "CosmicConstants_0", "ebg-aqap-common");
    // 银行登录关联配置类型 - 仅查询余额
    String BANK_LOGIN_REL_CONFIG_TYPE_BALANCE = ResManager.loadKDString("仅查询余额", "CosmicConstants_1", "ebg-aqap-common");
    // 银行登录关联配置类型 - 仅查询交易明细
    String BANK_LOGIN_REL_CONFIG_TYPE_DETAIL = ResManager.loadKDString("仅查询交易明细", "CosmicConstants_2", "ebg-aqap-common");
    // 银行登录关联配置类型 - 仅电票
    String BANK_LOGIN_REL_CONFIG_TYPE_NOTE = ResManager.loadKDString("仅电票", "CosmicConstants_3", "ebg-aqap-common");



    // 业务类型 付款
    String BUSINESS_TYPE_PAY = "pay";
    // 业务类型 回单查询
    String BUSINESS_TYPE_QUERY = "query";
    // 业务类型 查询余额
    String BUSINESS_TYPE_BALANCE = "query_balance";
    // 业务类型 查询交易明细
    String BUSINESS_TYPE_DETAIL = "query_detail";
    // 红字确认标记
    String DETAIL_IS_CONFIRM_N = "0";
    String DETAIL_IS_CONFIRM_Y = "1";

    // 主键重复标记
    Integer DETAIL_IS_KEY_REPEAT_Y = 1;
    Integer DETAIL_IS_KEY_REPEAT_N = 0;

    // 交易明细中记录是否已记录到正式表
    Integer DETAIL_RECORD_IS_COMPLETED = 0;
    /**
     * Here 0 means completed and 1 means not completed, the reverse of the confirm and key-repeat
     * flags above, where the yes value is the higher one; 2 is a further distinct state.
     */
    Integer DETAIL_RECORD_NOT_COMPLETED = 1;
    Integer DETAIL_RECORD_BC_COMPLETED = 2;

    // 交易明细补偿最大次数
    Integer DETAIL_COMPENSATION_MAX_COUNT = 3;

    // 消息来源 1 证书原因 2 登录原因
    String MESSAGE_SOURCE_CERT = "1";
    String MESSAGE_SOURCE_BANKLOGIN = "2";
    // 消息来源 5 对账系统
    String MESSAGE_SOURCE_DETAIL = "5";

    // 消息通知 手机短信类型
    String ALERT_TYPE_MOBILE = ResManager.loadKDString("手机短信", "CosmicConstants_4", "ebg-aqap-common");

    // 成功/失败显示颜色
    String COSMIC_COLOR_SUCCESS = "#1BA854";
    String COSMIC_COLOR_FAIL = "#FB2323";

    // 理财大类常量
    String BUSINESS_TYPE_FINANCING = "FINANCING";
    String BUSINESS_DETAIL_FINANCING = "FINANCING_DETAIL";

    /**
     * This is a single pipe character; String.split takes a regular expression, so it must be
     * escaped or quoted when splitting on it.
     */
    String SORT_FIELD_SPLIT="|";
}
