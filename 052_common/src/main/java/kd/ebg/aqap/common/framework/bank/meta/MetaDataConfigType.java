/*
 * Defines the fixed groups that bank login configuration items are sorted into, each with a
 * lowercase key, a localized title, a module type, a sort rank and an optional localized remark.
 * The static lookups scan values() in declaration order and return the first group whose key
 * matches. When nothing matches they fall back to 999 for the rank and "" for text.
 */
package kd.ebg.aqap.common.framework.bank.meta;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 元数据参数分层
 */
public enum MetaDataConfigType {
    /**
     * The sort ranks are base 1, proxy 2, online banking 3, PGP 4, exclusive front 6, receipt
     * retrieval 7, receipt business 8, SFTP 9 and extra 54, so extra configuration sorts after
     * every other group; only the two receipt groups carry type "receipt", the rest "ebg".
     */
    BASE_CONFIG("base_config", new MultiLangEnumBridge("基础连接配置", "MetaDataConfigType_0", "ebg-aqap-common"), "ebg", 1, ""),
    EXTRA_CONFIG("extra_config", new MultiLangEnumBridge("其他配置", "MetaDataConfigType_1", "ebg-aqap-common"), "ebg", 54, ""),
    BANKS_CONFIG("banks_config", new MultiLangEnumBridge("网银登录配置", "MetaDataConfigType_2", "ebg-aqap-common"), "ebg", 3,
            new MultiLangEnumBridge("网银登录配置的参数由银行提供", "MetaDataConfigType_3", "ebg-aqap-common")),
    PROXY_CONFIG("proxy_config", new MultiLangEnumBridge("星桥前置代理配置", "MetaDataConfigType_4", "ebg-aqap-common"), "ebg", 2,
            new MultiLangEnumBridge("下载交易明细或使用代发时需要使用到代理程序。由星桥提供安装包", "MetaDataConfigType_5", "ebg-aqap-common")),
    PGP_CONFIG("pgp_config", new MultiLangEnumBridge("证书密钥配置", "MetaDataConfigType_6", "ebg-aqap-common"), "ebg", 4, ""),
    EXCLUSIVE_CONFIG("exclusive_config", new MultiLangEnumBridge("专属前置机配置", "MetaDataConfigType_7", "ebg-aqap-common"), "ebg", 6, ""),
    RECEIPT_ACHIEVEWAY_CONFIG("receipt_achieveway_config", new MultiLangEnumBridge("回单获取方式配置", "MetaDataConfigType_8", "ebg-aqap-common"), "receipt", 7,
            ""),
    RECEIPT_CONFIG("receipt_config", new MultiLangEnumBridge("回单业务配置", "MetaDataConfigType_9", "ebg-aqap-common"), "receipt", 8, ""),
    SFTP_CONFIG("sftp_config", new MultiLangEnumBridge("银行SFTP配置", "MetaDataConfigType_10", "ebg-aqap-common"), "ebg", 9, "");

    private String name;
    private String type;
    private MultiLangEnumBridge desc;
    private int sort;
    private MultiLangEnumBridge remark;

    MetaDataConfigType(String name, MultiLangEnumBridge desc, String type, int sort, MultiLangEnumBridge remark) {
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.sort = sort;
        this.remark = remark;
    }

    /**
     * Plain-text remarks are wrapped in a bridge here, so that remark is never a raw String and
     * getRemark can call loadKDString for every constant alike.
     */
    MetaDataConfigType(String name, MultiLangEnumBridge desc, String type, int sort, String remark) {
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.sort = sort;
        this.remark = new MultiLangEnumBridge(remark, "", null);
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getType() {
        return type;
    }

    public int getSort() {
        return sort;
    }

    public String getRemark() {
        return remark.loadKDString();
    }

    /**
     * The match ignores case, so "BASE_CONFIG" and "base_config" both yield 1; a null or unknown
     * name never matches, because equalsIgnoreCase(null) is false, and falls through to 999.
     */
    public static int getSortByName(String name) {
        for (MetaDataConfigType configType : MetaDataConfigType.values()) {
            if (configType.getName().equalsIgnoreCase(name)) {
                return configType.getSort();
            }
        }
        //默认放在第999个
        return 999;
    }

    /**
     * Localizes through getDesc on a case-insensitive match; an unmatched or null name gives an
     * empty string.
     */
    public static String getDescByName(String name) {
        for (MetaDataConfigType type : MetaDataConfigType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type.getDesc();
            }
        }
        return "";
    }

    public static String getTypeByName(String name) {
        for (MetaDataConfigType type : MetaDataConfigType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type.getType();
            }
        }
        return "";
    }

    /**
     * Unlike the other lookups this compares with equals, so case matters:
     * getRemarkByName("PROXY_CONFIG") returns "" even though getSortByName("PROXY_CONFIG") returns
     * 2.
     */
    public static String getRemarkByName(String name) {
        for (MetaDataConfigType type : MetaDataConfigType.values()) {
            if (type.getName().equals(name)) {
                return type.getRemark();
            }
        }
        return "";
    }
}
