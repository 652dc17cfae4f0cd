/*
 * Serves as a base for front-end-machine bank metadata: it builds the version info, the extension
 * info and the full list of configurable login items from fields and hooks inherited from
 * BankMetaDataInfo. getBankLoginConfig is the main path; it calls a fixed series of overridable
 * hooks, each of which returns a list, and stamps every item with its MetaDataConfigType key. Only
 * the base-connection items are sorted, using the static sortMap ranks. The hooks for the other
 * groups are appended afterwards in call order, so their position is fixed by this method rather
 * than by rank. Most hooks return empty lists here, and subclasses override the ones their bank
 * needs.
 */
package kd.ebg.aqap.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataInfo;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Title:FBE元数据模板
 */

public abstract class FBEMetaDataTemplate extends BankMetaDataInfo implements BankMetaDataCollector {

    /**
     * Ranks base-connection keys for sorting; the null key, which HashMap accepts, holds the
     * fallback rank 999 for any key not listed.
     */
    public static final Map<String, Integer> sortMap = new HashMap<>(8);

    static {
        sortMap.put("ip", 1);
        sortMap.put("exchangePort", 2);
        sortMap.put("signPort", 3);
        sortMap.put("exchangeProtocol", 4);
        sortMap.put("signProtocol", 5);
        sortMap.put("timeout", 6);
        sortMap.put("charset", 7);
        sortMap.put("leaseNum", 8);
        sortMap.put(null, 999);
    }

    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // metaDataInit runs before the inherited bankShortName, bankName and version fields are
        // read below.
        metaDataInit();
        //读取系统参数
        String dLockNum = bankShortName + "_concurrentCount";
        // The concurrency count comes from a JVM system property named after the bank short name;
        // if it is unset, or fails to parse (for example "abc"), the exception is swallowed and
        // the count stays 0, while "5" yields 5.
        int concurrentCount = 0;
        try {
            if (!StringUtils.isEmpty(System.getProperty(dLockNum))) {
                concurrentCount = Integer.parseInt(System.getProperty(dLockNum));
            }
        } catch (Exception ignored) {
        }

        return BankVersionMetaInfo.builder()
                .bankShortName(bankShortName)
                .bankName(bankName)
                .bankVersionID(bankVersionID)
                .bankVersionName(bankVersionName)
                .description(description)
                .keyNames(keyNames)
                .concurrentCount(concurrentCount)
                .build();
    }

    @Override
    public List<BankVersionMetaInfo> getBankVersionExtMetaInfos() {
        metaDataInit();
        // The extension file name is derived from the version id, so a version id "V1" reads
        // "V1_BankInfoExt.json".
        String fileName = bankVersionID + "_BankInfoExt.json";
        return initBankVersionMetaExtInfo(fileName);
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // baseConfigInit runs first because getBankFrontConfig reads the inherited host, port,
        // protocol, timeout and charset fields.
        baseConfigInit();
        List<BankLoginConfig> bankLoginConfig = new ArrayList<>(1);
        List<BankLoginConfig> configs = getBankFrontConfig();
        for (BankLoginConfig config : configs) {
            // The type is overwritten unconditionally, so any type a subclass set on these items
            // is replaced by the group key.
            config.setType(MetaDataConfigType.BASE_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        configs = getBasicConfigSupplement();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.BASE_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        // Unknown config ids are mapped to the null key and so get 999, which puts them after all
        // ranked keys; List.sort is stable, so unranked items keep their insertion order. For
        // example, a supplement item "signPort" (rank 3) lands between exchangePort (2) and
        // exchangeProtocol (4).
        bankLoginConfig.sort(Comparator.comparingInt(a -> sortMap.get(sortMap.containsKey(a.getKey().getBankConfigId()) ? a.getKey().getBankConfigId() : null)));
        // Everything added from here on is left unsorted, so the remaining groups follow in call
        // order: banks, PGP, proxy, extra, exclusive, receipt retrieval, then receipt business.
        configs = getBankLoginBanksConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.BANKS_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        configs = getPgpConfigSupplement();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.PGP_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        configs = getFrontProxyConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.PROXY_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        configs = getBankLoginExtraConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.EXTRA_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        configs = getBankLoginExclusiveConfig();
        //专属前置机配置，单独调用
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.EXCLUSIVE_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);
        //回单获取方式配置，单独调用
        if (showAchieveWay()) {
            // Receipt retrieval items are added only when the inherited showAchieveWay returns
            // true; otherwise the list goes straight from exclusive to receipt business items.
            configs = getBankLoginReceiptAchieveWayConfig();
            for (BankLoginConfig config : configs) {
                config.setType(MetaDataConfigType.RECEIPT_ACHIEVEWAY_CONFIG.getName());
            }
            bankLoginConfig.addAll(configs);
        }


        configs = getBankLoginReceiptBaseConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        return bankLoginConfig;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Returns null rather than an empty list, so callers of this base implementation must
        // handle null.
        return null;
    }

    /*
    基础配置
     */
    public List<BankLoginConfig> getBankFrontConfig() {
        // Both protocol and charset must be non-null here, because they are upper-cased. The port
        // is flagged as an integer capped at 65535. The lease count defaults to "1", and whether
        // it can be edited follows isConcurrentCountReadonly.
        List<BankLoginConfig> loginConfig = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(), host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", getMlPortName(), getMlPortDesc(), port, false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(), protocol.toUpperCase(), isProtocolReadonly, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(单位：分钟)", "FBEMetaDataTemplate_0", "ebg-aqap-common"), String.valueOf(timeout), false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "FBEMetaDataTemplate_1", "ebg-aqap-common"), charset.toUpperCase(), true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("leaseNum", new MultiLangEnumBridge("并发锁数量", "FBEMetaDataTemplate_2", "ebg-aqap-common"), new MultiLangEnumBridge("默认1，前置机连接并发数设置，设置之前必须向银行确认当前前置机版本支持的并发访问线程最大数，设置不能超出最大数，重启服务生效。", "FBEMetaDataTemplate_3", "ebg-aqap-common"), "1", isConcurrentCountReadonly, false).set2Integer()
        );
        return loginConfig;
    }

    /**
     * 前置代理配置
     */
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Hook defaults like this one return a new empty list, so the loop in getBankLoginConfig
        // adds nothing unless a subclass overrides it.
        return Lists.newArrayList();
    }

    public List<BankLoginConfig> getBasicConfigSupplement() {
        return Lists.newArrayList();
    }

    public List<BankLoginConfig> getPgpConfigSupplement() {
        return Lists.newArrayList();
    }

    /**
     * 回单获取方式配置
     */

    public List<BankLoginConfig> getBankLoginReceiptAchieveWayConfig() {
        // The retrieval mode offers "proxy" or "sftp" with "proxy" as default, and the list holds
        // both groups of fields, the SFTP host, port, path, user, password and certificate, and
        // the front proxy IP, port and push directory, so that either choice can be filled in.
        List<BankLoginConfig> loginConfig = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("receipt_achieve_way", new MultiLangEnumBridge("回单获取方式", "FBEMetaDataTemplate_4", "ebg-aqap-common"),
                        new MultiLangEnumBridge("1.通过前置机代理程序获取，前置机代理程序须部署在银行推送文件所在的服务器上；" +
                                " 2.如果银行提供公网sftp服务，可以通过远程sftp获取", "FBEMetaDataTemplate_5", "ebg-aqap-common"),
                        Lists.newArrayList(new MultiLangEnumBridge("proxy", "", null),
                                new MultiLangEnumBridge("sftp", "", null)), "proxy", false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_bank_ftp_ip", new MultiLangEnumBridge("银行SFTP服务器IP地址", "FBEMetaDataTemplate_6", "ebg-aqap-common"), new MultiLangEnumBridge("银行SFTP服务器IP地址。如测试连接失败，在回单程序服务器上安装winscp，再测试连接，具体参考文档", "FBEMetaDataTemplate_7", "ebg-aqap-common"), "", false, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_bank_ftp_port", new MultiLangEnumBridge("银行SFTP端口号", "FBEMetaDataTemplate_8", "ebg-aqap-common"), "", false, true).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_path", new MultiLangEnumBridge("银行SFTP文件保存子路径", "FBEMetaDataTemplate_9", "ebg-aqap-common"), new MultiLangEnumBridge("一般银行使用SFTP传输文件时默认为空即可，如果填入则使用分隔符/，例如：/download", "FBEMetaDataTemplate_10", "ebg-aqap-common"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_user_name", new MultiLangEnumBridge("登录SFTP服务器使用的用户名", "FBEMetaDataTemplate_11", "ebg-aqap-common"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_password", new MultiLangEnumBridge("登录SFTP服务器使用的密码", "FBEMetaDataTemplate_12", "ebg-aqap-common"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_cert_path", new MultiLangEnumBridge("SFTP本机证书文件路径", "FBEMetaDataTemplate_13", "ebg-aqap-common"), "", false, true),
                //前置机代理程序配置
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_ip", new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_14", "ebg-aqap-common"), new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_14", "ebg-aqap-common"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_port", new MultiLangEnumBridge("前置机代理程序端口号", "FBEMetaDataTemplate_15", "ebg-aqap-common"), new MultiLangEnumBridge("前置机代理程序端口号", "FBEMetaDataTemplate_15", "ebg-aqap-common"), "", false, true).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_path", new MultiLangEnumBridge("文件保存路径", "FBEMetaDataTemplate_16", "ebg-aqap-common"), new MultiLangEnumBridge("银行把回单文件推送到的目录", "FBEMetaDataTemplate_17", "ebg-aqap-common"), "", false, true)
        );
        return loginConfig;
    }

    /**
     * 其他
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList();
    }

    /**
     * 回单业务配置
     */
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        return Lists.newArrayList();
    }
    /**
     * 专属前置机配置
     */
    public List<BankLoginConfig> getBankLoginExclusiveConfig() {
        return Lists.newArrayList();
    }

    /*
    网银配置
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns null rather than a property config, so callers of this base implementation must
        // handle null.
        return null;
    }

    @Override
    public boolean showInJdy() {
        // Always false in this base class.
        return false;
    }
}
