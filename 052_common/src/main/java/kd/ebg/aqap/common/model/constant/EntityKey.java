/*
 * Gathers the string keys of the module's entities as named constants, grouped under short
 * headings. The groups cover bank and login setup, certificates, proxies, transaction detail,
 * payments, electronic receipts, key-word mapping, interface monitoring, licences, financing and
 * logs. Most values start with aqap_, but the receipt, statistics, schedule and some key-word and
 * CAF keys do not.
 */
package kd.ebg.aqap.common.model.constant;

/**
 * Fields in an interface are implicitly public static final. A String constant initialised from a
 * literal is inlined into any class that reads it, so changing a value here only reaches those
 * classes once they are recompiled.
 */
public interface EntityKey {

    //银行清单
    String ENTITY_KEY_BANKLIST= "aqap_bank_list";
    //银行信息
    String ENTITY_KEY_BANK = "aqap_bank";
    //前置机
    String ENTITY_KEY_BANKLOGIN = "aqap_bank_login";
    //配置部分
    String ENTITY_KEY_BANKLOGIN_CONFIG_INH = "aqap_bank_login_inh";
    //列表页面
    String ENTITY_KEY_BANKLOGIN_CONFIG_PAGE = "aqap_bankloginconfig_page";
    //银行配置记录表
    String ENTITY_KEY_BANKLOGIN_CONFIG = "aqap_bank_login_config";
    //银行签约关系
    String ENTITY_KEY_BANKLOGIN_REL =  "aqap_bank_login_rel";
    //银行帐户币别
    String ENTITY_KEY_BANK_CURRENCY = "aqap_bank_currency";
    //同义词实体
    String BANK_KEYWORDS_ENTITY = "aqap_bank_same_word";
    //ISO货币
    String ENTITY_KEY_ISO_CURRENCY = "aqap_iso_currency";
    //银行账户业务参数
    String ENTITY_KEY_BANK_ACNT = "aqap_bank_acnt";
    //账号开通功能
    String ENTITY_KEY_ACNT_BALANCE = "aqap_bank_acnt_balance";


    //基础证书管理
    String ENTITY_KEY_BD_CERT = "aqap_bd_cert";
    //用户证书管理
    String ENTITY_KEY_USER_CERT = "aqap_user_cert";
    //银行证书
    String ENTITY_KEY_PLATEFORM_CERT = "aqap_platform_cert";
    /**
     * The value is the platform cert key with _page appended. The constant name spells PLATEFORM
     * while the value spells platform, so a text search on one spelling misses the other.
     */
    String ENTITY_KEY_PLATEFORM_CERT_PAGE = "aqap_platform_cert_page";
    //账号负责人授权
    String ENTITY_KEY_AUTH = "aqap_auth";
    //证书管理
    String ENTITY_KEY_CERT_MANAGE = "aqap_cert_manage";
    //证书解析
    String ENTITY_KEY_CERT_PARSE = "aqap_cert_parse";
    //前置机业务用法
    String ENTITY_KEY_PROXY_BANK_LOGIN = "aqap_proxy_bank_login";

    //网络代理
    String ENTITY_KEY_PROXY_CONFIG = "aqap_proxy_config";
    /**
     * Differs from ENTITY_KEY_PROXY_CONFIG only by the bank_ segment in both name and value, so it
     * is easy to pick the wrong one of the two.
     */
    String ENTITY_KEY_BANK_PROXY_CONFIG = "aqap_bank_proxy_config";
    //银行签约业务
    String ENTITY_KEY_BANK_BUSINESS = "aqap_bank_business";
    //银行签约业务属性（动态属性）
    String ENTITY_KEY_BUSINESS_PROPERTY = "aqap_business_property";

    //业务属性
    String ENTITY_KEY_OBJECT_PROPERTIES = "aqap_object_properties";
    //接入系统
    String ENTITY_KEY_BD_BIZ_SYS = "aqap_bd_biz_sys";
    //租户
    String ENTITY_KEY_BL_TENANT = "aqap_bl_tenant";
    //实例注册
    String ENTITY_KEY_INSTANCE_REG= "aqap_instance_reg";

    //明细参数表
    //银行帐户交易明细快取表
    String ENTITY_KEY_ACNT_DETAIL = "aqap_bank_acnt_detail";
    //获取明细汇总表
    String ENTITY_KEY_BD_DETAIL = "aqap_bd_detailinfo";
    //获取明细汇总表（历史）
    String ENTITY_KEY_SECOND_DETAILINFO = "aqap_second_detailinfo";
    //同步记录
    String ENTITY_KEY_DETAIL_SYNC_RECORD = "aqap_detail_sync_record";
    //同步明细
    String ENTITY_KEY_SYNC_DETAIL = "aqap_sync_detail";
    //业务日志
    String ENTITY_KEY_BUSINESS_LOG = "aqap_business_log";
    //业务类型
    String ENTITY_KEY_BUSINESS_TYPE = "aqap_business_type";
    //日志关联
    String ENTITY_KEY_LOG_VIEW = "aqap_log_view";

    //银企路由维护
    String ENTITY_KEY_BD_PAY_ROUTE = "aqap_bd_pay_route";
    //计划任务临时存储表
    String ENTITY_KEY_BD_PAYMENT_HASH = "aqap_bd_payment_hash";
    //付款单付款回执表
    String ENTITY_KEY_BD_PAYMENT_RECORD = "aqap_bd_payment_record";
    //支付信息跟踪表
    String ENTITY_KEY_BD_PAYMENT_TRACK = "aqap_bd_payment_track";
    //关联付款信息表
    String ENTITY_KEY_BD_LINKPAYMENTINFO = "aqap_bd_linkpaymentinfo";
    //支付信息表
    String ENTITY_KEY_BD_PAYMENTINFO = "aqap_bd_paymentinfo";
    //历史明细归档表
    String ENTITY_KEY_BD_PAYMENTINFO_ARCHIVE = "aqap_bd_detail_archive";
    //银行请求记录表
    String ENTITY_KEY_BANK_REQ_RECORD = "aqap_bank_req_record";
    //接口连通性
    String ENTITY_KEY_LOGIN_LINK_CHECK = "aqap_login_link_check";

    //电子回单
    String ENTITY_KEY_RECEIPT_DETAIL = "ebc_receipt_detail";
    /**
     * This key and the next one continue the ebc_-prefixed receipt group started by
     * ENTITY_KEY_RECEIPT_DETAIL, not the aqap_ prefix used by most keys.
     */
    String ENTITY_KEY_RECEIPT_BUSINESS = "ebc_receipt_business";
    String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "ebc_receipt_download_task";
    /**
     * These four statistics keys carry no prefix at all. In each value, the ac/bk segment and the
     * mon/day segment mirror the ACAND/BKAND and MONTH/DAY parts of the constant name, which shows
     * which value belongs to which constant.
     */
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_ACANDMONTH = "statistics_by_ac_and_mon";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_ACANDDAY = "statistics_by_ac_and_day";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_BKANDDAY = "statistics_by_bk_and_day";
    String ENTITY_KEY_RECEIPT_STATISTICS_BY_BKANDMONTH = "statistics_by_bk_and_mon";
    //电子回单状态表
    String ENTITY_KEY_RECEIPT_INFO = "ebc_receipt_info";
    //回单匹配参数
    String ENTITY_KEY_RECEIPT_MATCH_PARAM = "receipt_bd_match_param";
    //回单匹配规则
    String ENTITY_KEY_RECEIPT_MATCH_RULE = "receipt_bd_match_rule";

    //查询付款单付款状态
    String ENTITY_KEY_QUERY_PAY = "aqap_query_pay";
    //任务数据表
    String ENTITY_KEY_SCH_SCHEDULE = "sch_schedule";
    //关键字识别
    String ENTITY_KEY_USE_KEY_WORD_INFO_KEY = "aqap_use_key_word";
    //新增关键字
    String ENTITY_KEY_USE_KEY_WORD_ADD_KEY = "use_key_word_add";
    //银行接口用途配置维护
    String ENTITY_KEY_BANK_INTERFACE_KEY = "aqap_bank_interface";
    //银行接口用途映射
    String ENTITY_KEY_USE_KEY_WORD_MAPPING_KEY = "aqap_use_key_word_mapping";

    //银行接口调用监控
    String ENTITY_KEY_BANK_monitor_KEY = "aqap_login_link_monitor";
    //银行接口调用监控配置
    String ENTITY_KEY_BANK_MONITOR_SETTING_KEY = "aqap_login_link_m_setting";
    //银行接口监控配置帐户
    String ENTITY_KEY_BANK_MONITOR_SETTING_ACNT_KEY = "aqap_bank_monitor_acnt";
    //银行接口调用监控明细
    String ENTITY_KEY_BANK_MONITOR_DETAIL_KEY = "aqap_login_link_m_detail";

    //old 结算管理-同义词实体
    String SETT_BANK_KEYWORDS_ENTITY = "aqap_sett_bank_keywords";
    //old 结算单-同义词实体
    String SAME_BANK_KEYWORDS_ENTITY = "aqap_bank_same_word_bill";
    //电子证照明细表
    String ENTITY_KEY_LICENSE_DETAIL = "aqap_license_detail";
    //银企证书设置
    String ENTITY_KEY_AQAP_CERT_SETTING = "aqap_cert_setting";
    /**
     * The value is the cert setting key above with an other_ segment inserted after aqap_.
     */
    String ENTITY_KEY_AQAP_OTHER_CERT_SETTING = "aqap_other_cert_setting";
    /**
     * Sits under the cert-setting heading, but its value shares no segment with the certificate
     * keys.
     */
    String ENTITY_KEY_AQAP_ALERT_MESSAGE = "aqap_alert_message";
    //银行流水号生成规则
    String ENTITY_KEY_AQAP_BANK_SERIAL_NO = "aqap_bank_serial_no";
    //银行CAF信息
    String ENTITY_KEY_AQAP_BANK_CAFINFO = "bank_cafinfo";
    //新建日志
    String ENTITY_KEY_AQAP_NEW_LOG= "aqap_new_log";
    /**
     * Sits under the new-log heading; the next key's value is this one with _query appended.
     */
    String ENTITY_KEY_AQAP_LOG_DETAIL= "aqap_log_detail";
    String ENTITY_KEY_AQAP_LOG_DETAIL_QUERY= "aqap_log_detail_query";
    /**
     * Declared before the fee-detail heading, and it shares the aqap_oversea_ prefix with the key
     * that follows.
     */
    String ENTITY_KEY_AQAP_OVERSEA_BALANCE = "aqap_oversea_balance";
    //费用查询明细
    String ENTITY_KEY_AQAP_OVERSEA_DETAIL = "aqap_oversea_detail";


    //电子证照下载
    String ENTITY_KEY_AQAP_LICENSE_FILE = "aqap_license_file";
    /**
     * Uses the same license spelling as ENTITY_KEY_LICENSE_DETAIL and the license file key, with
     * an old_ segment in front of it.
     */
    String ENTITY_KEY_AQAP_OLD_LICENSE_PARSE = "aqap_old_license_parse";

    //融资流水对数
    String ENTITY_KEY_AQAP_BD_FINANCING = "aqap_bd_financing";
    /**
     * This value and the next share the aqap_financ_ prefix, which differs in spelling from the
     * aqap_bd_financing value above.
     */
    String ENTITY_KEY_AQAP_FINANC_SYNC_RECORD = "aqap_financ_sync_record";
    String ENTITY_KEY_AQAP_FINANC_DETAIL = "aqap_financ_detail";


    //业务列表
    String ENTITY_KEY_AQAP_BD_BUSINESS = "aqap_bd_business";
    //获取明细设置
    String ENTITY_KEY_AQAP_DETAIL_SETTING = "aqap_detail_setting";
    //明细完整性应用设置页
    String ENTITY_KEY_AQAP_DETAIL_COMPLETION = "aqap_detail_completion";
    //明细字段用途配置页
    String ENTITY_KEY_AQAP_DETAIL_FIELD_CONFIG = "aqap_detail_field_config";

    /**
     * Not the same as ENTITY_KEY_AQAP_LOG_DETAIL: this value inserts new_, and it is declared
     * apart from the other log keys.
     */
    String ENTITY_KEY_AQAP_NEW_LOG_DETAIL= "aqap_new_log_detail";
    //实体业务日志
    String ENTITY_KEY_AQAP_BIZ_LOG= "aqap_biz_log";


}
