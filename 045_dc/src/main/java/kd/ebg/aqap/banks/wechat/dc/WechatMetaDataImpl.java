/*
 * Registers the WeChat bill-download connector with the bank framework. It supplies the version
 * identity, the login settings for reaching the gateway, the service class it offers and the rule
 * for telling transaction details apart. The version ID WECHAT_DC matches the one reported by
 * BankBusinessConfig, whose items getPropertyConfig exposes. DetailImpl is the only service class
 * listed, and it reads the address login setting through the constant declared here.
 */
package kd.ebg.aqap.banks.wechat.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.wechat.dc.service.detail.DetailImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class WechatMetaDataImpl implements BankMetaDataCollector {
    /**
     * Key of the login setting that holds the request path; DetailImpl.getConnection reads it by
     * this name, so it must stay equal to the key used in getBankLoginConfig.
     */
    public static final String address = "address";


    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // keyNames is given an empty list, and the same localized bank name is reused as the
        // description.
        return BankVersionMetaInfo.builder()
                .bankShortName("WECHAT")
                .bankVersionID("WECHAT_DC")
                .bankVersionName(ResManager
                        .loadKDString("微信直联版", "WechatMetaDataImpl_0", "ebg-aqap-banks-wechat-dc"))
                .bankName(ResManager.loadKDString("微信", "WechatMetaDataImpl_1", "ebg-aqap-banks-wechat-dc"))
                .keyNames(Lists.newArrayList())
                .description(
                        ResManager.loadKDString("微信", "WechatMetaDataImpl_1", "ebg-aqap-banks-wechat-dc"))
                .build();
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Seven login settings, each with a default: gateway host, request path, port 443, HTTPS,
        // a timeout in minutes, charset and a concurrency lease count. Timeout and leaseNum are
        // marked with set2Integer, so their defaults 3 and 1 are treated as integer settings.
        // DetailImpl uses the configured address value as its connection URI.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip",
                        new MultiLangEnumBridge("微信接口网关","WechatMetaDataImpl_2", "ebg-aqap-banks-wechat-dc"),
                        "api.mch.weixin.qq.com",
                        false,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "address",
                        new MultiLangEnumBridge("接口地址","WechatMetaDataImpl_3", "ebg-aqap-banks-wechat-dc"),
                        "/pay/downloadbill",
                        false,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                        new MultiLangEnumBridge("端口号","WechatMetaDataImpl_4", "ebg-aqap-banks-wechat-dc"),
                        "443",
                        true,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                        new MultiLangEnumBridge("通讯协议","WechatMetaDataImpl_5", "ebg-aqap-banks-wechat-dc"),
                        "HTTPS",
                        true,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                        new MultiLangEnumBridge("超时设置(min)","WechatMetaDataImpl_6", "ebg-aqap-banks-wechat-dc"),
                        "3",
                        false,
                        false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集","WechatMetaDataImpl_7", "ebg-aqap-banks-wechat-dc"),
                        "UTF-8",
                        true,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig("leaseNum",
                        new MultiLangEnumBridge("并发锁数量","WechatMetaDataImpl_8", "ebg-aqap-banks-wechat-dc"),
                        new MultiLangEnumBridge("微信连接并发设置，重启服务生效","WechatMetaDataImpl_9", "ebg-aqap-banks-wechat-dc"),
                        "1",
                        true,
                        false).set2Integer()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // DetailImpl is the only business service, so bill download is the only operation this
        // version provides.
        return Lists.newArrayList(
                DetailImpl.class
        );
    }

    /**
     * No batch or detail sequence ID creators are supplied; both lists are empty.
     */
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
        // A new instance is returned on each call; the items it lists are static fields, so every
        // instance exposes the same settings.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the fields in insertion order, accNo, transTime, transNo,
        // amount, and each is compared as a string. DetailImpl.parse stores transTime, amount and
        // transNo in each detail's JSON map and sets accNo on the detail itself.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("transNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}
