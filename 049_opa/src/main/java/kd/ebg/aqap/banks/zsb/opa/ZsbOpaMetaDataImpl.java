/*
 * Declares the metadata for one bank connector: the settings an administrator fills in, the bank's
 * identity, the service classes it offers, and the rules for numbering and deduplicating
 * transaction details. It extends a template and fills in its hooks with lists of config entries
 * built through BankLoginConfigUtil. getBankLoginConfig takes the template's combined list,
 * removes every entry typed as PGP config, and appends this class's own certificate entries
 * retagged with that type. The static strings are the keys under which these entries are built.
 */
package kd.ebg.aqap.banks.zsb.opa;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.zsb.opa.services.detail.DetailImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.PayImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.QueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class ZsbOpaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Setting keys used when the entries below are built; each string equals its field name, so
     * renaming a field does not change the stored key.
     */
    public static String fileurl = "fileurl";
    public static String openid = "openid";
    public static String appid = "appid";
    public static String appkey = "appkey";
    public static String cfcafile = "cfcafile";
    public static String cerfile = "cerfile";
    public static String cfcaAcnum = "cfcaAcnum";
    public static String waiting4Data = "waiting4Data";

    @Override
    public void baseConfigInit() {

    }

    /**
     * Connection settings, in display order: request address, file transfer address, protocol,
     * charset, timeout in minutes, and concurrency count. The timeout and concurrency entries are
     * turned into integer settings by set2Integer.
     */
    public List<BankLoginConfig> getBankFrontConfig() {
        // The concurrency entry's first boolean comes from the inherited isConcurrentCountReadonly
        // flag rather than a literal. Its description says the value must stay within the maximum
        // the front machine supports and only takes effect after a restart.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", new MultiLangEnumBridge("服务请求地址", "ZsbOpaMetaDataImpl_0", "ebg-aqap-banks-zsb-opa"), new MultiLangEnumBridge("服务请求地址", "ZsbOpaMetaDataImpl_0", "ebg-aqap-banks-zsb-opa"), "https://openapi.czbank.com/api/", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(fileurl,new MultiLangEnumBridge("文件上传下载地址", "ZsbOpaMetaDataImpl_1", "ebg-aqap-banks-zsb-opa"),"https://openapi.czbank.com/fgtw/",false,false),
                BankLoginConfigUtil.getMlBankLoginConfig("TCP", new MultiLangEnumBridge("通讯协议", "ZsbOpaMetaDataImpl_2", "ebg-aqap-banks-zsb-opa"), "TCP", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "ZsbOpaMetaDataImpl_3", "ebg-aqap-banks-zsb-opa"),
                        "GBK", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(分钟)", "ZsbOpaMetaDataImpl_4", "ebg-aqap-banks-zsb-opa"),
                        "3", false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("leaseNum",
                        new MultiLangEnumBridge("并发锁数量", "ZsbOpaMetaDataImpl_5", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("默认1，前置机连接并发数设置，设置之前必须向银行确认当前前置机版本支持的并发访问线程最大数，" +
                                "设置不能超出最大数，重启服务生效。", "ZsbOpaMetaDataImpl_6", "ebg-aqap-banks-zsb-opa"),
                        "1", isConcurrentCountReadonly, false).set2Integer()

        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The three merchant credentials (openid, appid, appkey) all default to an empty string,
        // so they have no usable value until they are filled in.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(openid,
                        new MultiLangEnumBridge("商户编号", "ZsbOpaMetaDataImpl_7", "ebg-aqap-banks-zsb-opa") ,
                        new MultiLangEnumBridge("openid（商户编号）", "ZsbOpaMetaDataImpl_8", "ebg-aqap-banks-zsb-opa") , "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(appid,
                        new MultiLangEnumBridge("应用编号",  "ZsbOpaMetaDataImpl_9",  "ebg-aqap-banks-zsb-opa") ,
                        new MultiLangEnumBridge("appid（应用编号）",  "ZsbOpaMetaDataImpl_10",  "ebg-aqap-banks-zsb-opa") , "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(appkey,
                        new MultiLangEnumBridge("应用认证码", "ZsbOpaMetaDataImpl_11", "ebg-aqap-banks-zsb-opa") ,
                        new MultiLangEnumBridge("appkey（应用认证码）", "ZsbOpaMetaDataImpl_12", "ebg-aqap-banks-zsb-opa") , "", false, false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Single extra setting: the wait between stream reads, in milliseconds, defaulting to
        // "500". Its last flag is true, unlike every other entry in this class.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data,
                        new MultiLangEnumBridge("流读取过程中等待间隔(单位:毫秒)",  "ZsbOpaMetaDataImpl_13",  "ebg-aqap-banks-zsb-opa") ,
                        new MultiLangEnumBridge("流读取过程中等待间隔(单位:毫秒)",  "ZsbOpaMetaDataImpl_13",  "ebg-aqap-banks-zsb-opa") , "500", false, true)
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Starts from the template's full list of login entries.
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        // Removes any PGP-typed entries the template supplied, so the certificate entries appended
        // below are not duplicated alongside them.
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType()))
                .collect(Collectors.toList());
        // Stamps each certificate entry with the PGP type so it is grouped with that config
        // category.
        List<BankLoginConfig> configs = getBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        // Example: if the template returns A, P (PGP) and C, the result is A, C, cfcafile,
        // cfcaAcnum, cerfile.
        loginConfigs.addAll(configs);
        return loginConfigs;
    }

    /***
     * 商户私钥证书文件、私钥证书密码、公钥证书文件
     */
    private List<BankLoginConfig> getBankPGPConfig() {
        // Builds the three certificate entries in order: the private key file (an upload of an
        // .sm2 file), its password (a password input), and the public key certificate (an upload
        // of a .cer file). Each one has an empty default value.
        BankLoginConfig cfcaFile = BankLoginConfigUtil.getMlBankLoginConfig(cfcafile, new MultiLangEnumBridge("商户私钥证书文件",  "ZsbOpaMetaDataImpl_14",  "ebg-aqap-banks-zsb-opa") ,
                "", false, false, "upload");
        cfcaFile.setDesc(new MultiLangEnumBridge("商户私钥证书文件，文件为.sm2格式",  "ZsbOpaMetaDataImpl_15",  "ebg-aqap-banks-zsb-opa") );
        BankLoginConfig cfcapwd = BankLoginConfigUtil.getMlBankLoginConfig(cfcaAcnum, new MultiLangEnumBridge("商户私钥证书密码",  "ZsbOpaMetaDataImpl_16",  "ebg-aqap-banks-zsb-opa") ,
                "", false, false, "password");
        cfcapwd.setDesc(new MultiLangEnumBridge("商户私钥证书密码",  "ZsbOpaMetaDataImpl_16",  "ebg-aqap-banks-zsb-opa") );
        BankLoginConfig cerFile = BankLoginConfigUtil.getMlBankLoginConfig(cerfile, new MultiLangEnumBridge("商户公钥证书文件",  "ZsbOpaMetaDataImpl_17",  "ebg-aqap-banks-zsb-opa") ,
                "", false, false, "upload");
        cerFile.setDesc(new MultiLangEnumBridge("商户公钥证书文件，文件为.cer格式",  "ZsbOpaMetaDataImpl_18",  "ebg-aqap-banks-zsb-opa") );
        return Lists.newArrayList(cfcaFile, cfcapwd, cerFile);
    }

    @Override
    public void metaDataInit() {
        // Bank name and version name are loaded as localized strings, while the version ID
        // "ZSB_OPA" and short name "ZSB" are fixed codes.
        setBankName(ResManager.loadKDString("浙商银行", "ZsbOpaMetaDataImpl_19", "ebg-aqap-banks-zsb-opa", new Object[0]));
        setBankVersionID("ZSB_OPA");
        setBankShortName("ZSB");
        setBankVersionName(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_20", "ebg-aqap-banks-zsb-opa", new Object[0]));
        setDescription(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_20", "ebg-aqap-banks-zsb-opa", new Object[0]));
        // Key names are set to an empty list.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * The four service implementations registered for this bank: today's balance, transaction
     * detail, payment, and payment query.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(TodayBalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                QueryPayImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new BankBusinessConfig instance on each call.
        return new BankBusinessConfig();
    }

    /**
     * 流水号生成规则 accNo + oppAccNo + transDate + Amount + cdFlag + serialNo<br>
     * 1. accNo 银行账号.<br>
     * 2. oppAccNo 对方账号.<br>
     * 3. transDate 交易日期.<br>
     * 4. Amount 交易金额.<br>
     * 5. cdFlag 收入还是支出.<br>
     * 6. serialNo 交易流水号.<br>
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // All six parts go under the single rule key "default". Each map key names a part and its
        // value names the detail field; only "Amount" differs, mapping to the lowercase field
        // "amount".
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        // ruleMap is a plain HashMap, so the map itself does not keep the six parts in the order
        // they are put.
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo" ,"serialNo");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the insertion order accNo, transDate, serialNo, cdFlag, amount,
        // and every field is typed as a string. Unlike the detail-number rule, oppAccNo is not one
        // of the fields here.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("serialNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("cdFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }


}
