/*
 * Registers the Citi mainland China direct-connect bank with the framework. It supplies the bank's
 * names, version ID and UTF-8 charset, the extra login settings an operator fills in, and the PGP
 * key settings. It also lists the service classes for balance, detail, payment and payment query,
 * and the per-account property config. The string fields hold the config keys used when building
 * the login and PGP settings, so anything reading those settings must use the same strings. As an
 * SFTP metadata template, it only supplies data through overridden hooks and does no I/O itself.
 */
package kd.ebg.aqap.banks.citi.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.citi.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.citi.dc.services.payment.ach.PayImpl;
import kd.ebg.aqap.banks.citi.dc.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 花旗银行meta信息
 */
public class CitiMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Config keys rather than values: pay_file_name and needPgp key the extra login settings, and
     * the other three key the PGP settings.
     */
    public static String pay_file_name = "pay_file_name";
    public static String citiPgpPubKey = "citi_pgp_publickey";
    public static String customPgpPriKey = "citi_custom_pgp_prikey";
    public static String customPgpPriKeyPd = "citi_custom_pgp_prikey_pd";
    public static String needPgp = "is_need_pgp";

    @Override
    public void baseConfigInit() {
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("花旗银行", "CitiMetaDataImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]));
        setBankVersionID("CITI_DC");
        setBankShortName("CITI");
        setBankVersionName(ResManager.loadKDString("花旗银行（中国大陆）直联版", "CitiMetaDataImpl_1", "ebg-aqap-banks-citi-dc", new Object[0]));
        setDescription(ResManager.loadKDString("花旗银行", "CitiMetaDataImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]));
        // Key names are set to an empty mutable list rather than left unset.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Builds two settings: a free-text file-name prefix with an empty default, and a choice
        // whose labels and values pair by position. In the choice, the first label 否 maps to
        // "false" and 是 maps to "true", and "true" is the default.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(pay_file_name,
                new MultiLangEnumBridge("付款xml文件的前缀", "CitiMetaDataImpl_2", "ebg-aqap-banks-citi-dc"),
                new MultiLangEnumBridge("付款xml文件名的前缀，由银行提供", "CitiMetaDataImpl_3", "ebg-aqap-banks-citi-dc"), "",
                false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(needPgp,
                        new MultiLangEnumBridge("文件是否需要进行pgp加解密", "CitiMetaDataImpl_4", "ebg-aqap-banks-citi-dc"),
                        new MultiLangEnumBridge("文件是否需要进行pgp加解密", "CitiMetaDataImpl_4", "ebg-aqap-banks-citi-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("否", "CitiMetaDataImpl_5", "ebg-aqap-banks-citi-dc"),
                                new MultiLangEnumBridge("是", "CitiMetaDataImpl_6", "ebg-aqap-banks-citi-dc")),
                        Lists.newArrayList("false", "true"), "true", false, false, false)
        );
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // Both key files use the "upload" input type and the passphrase uses "password". Each
        // description is attached afterwards with setDesc, and the returned list keeps the order
        // public key, private key, passphrase.
        BankLoginConfig pgpPubKey = BankLoginConfigUtil.getMlBankLoginConfig(citiPgpPubKey,
                new MultiLangEnumBridge("花旗银行PGP公钥", "CitiMetaDataImpl_7", "ebg-aqap-banks-citi-dc"), "",
                false, true, "upload");
        pgpPubKey.setDesc(new MultiLangEnumBridge("花旗银行PGP公钥，需要使用pgp时上传，由银行提供",
                "CitiMetaDataImpl_8", "ebg-aqap-banks-citi-dc"));

        BankLoginConfig pgpPriKey = BankLoginConfigUtil.getMlBankLoginConfig(customPgpPriKey,
                new MultiLangEnumBridge("客户PGP私钥", "CitiMetaDataImpl_9", "ebg-aqap-banks-citi-dc"), "",
                false, true, "upload");
        pgpPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用pgp时上传",
                "CitiMetaDataImpl_10", "ebg-aqap-banks-citi-dc"));

        BankLoginConfig pgpPriKeyPd = BankLoginConfigUtil.getMlBankLoginConfig(customPgpPriKeyPd,
                new MultiLangEnumBridge("客户PGP私钥密码", "CitiMetaDataImpl_11", "ebg-aqap-banks-citi-dc"), "",
                false, true, "password");
        pgpPriKeyPd.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用pgp时配置",
                "CitiMetaDataImpl_12", "ebg-aqap-banks-citi-dc"));
        return Lists.newArrayList(pgpPubKey, pgpPriKey, pgpPriKeyPd);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Three different classes are named PayImpl, one per payment package (ach, dft, cbft).
        // Only the ach one is imported, so the other two are written with full package names to
        // keep them apart.
        return Lists.newArrayList(BalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.citi.dc.services.payment.dft.PayImpl.class,
                kd.ebg.aqap.banks.citi.dc.services.payment.cbft.PayImpl.class,
                QueryPayImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on every call; its items are static, so each instance
        // exposes the same items.
        return new BankBusinessConfig();
    }
}
