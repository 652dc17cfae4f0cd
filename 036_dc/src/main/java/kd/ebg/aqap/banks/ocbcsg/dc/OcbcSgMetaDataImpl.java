/*
 * Registers this bank version with the framework: its names and version ID, the SFTP login fields,
 * a PGP on/off switch with its key upload fields, the service classes for balance, detail and
 * payment work, the detail sequence ID creator and the property config. The public static key
 * names let other classes read the PGP values stored under the same keys.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.services.OCBCSG_DC_BankDetailSeqIDCreator;
import kd.ebg.aqap.banks.ocbcsg.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.giro.PayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class OcbcSgMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys under which the bank's PGP public key, the customer's PGP private key and that key's
     * password are stored; they are public static so other classes can look the stored values up
     * by the same names.
     */
    public static String ocbcsgPgpPubKey = "ocbcsg_pgp_publickey";
    public static String customPgpPriKey = "ocbcsg_custom_pgp_prikey";
    public static String customPgpPriKeyPd = "ocbcsg_custom_pgp_prikey_pd";
    /**
     * Key of the yes/no switch deciding whether exchanged files go through PGP encryption and
     * decryption; its stored values are the strings "false" and "true".
     */
    public static String needPgp = "is_need_pgp";

    @Override
    public void baseConfigInit() {
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("华侨银行", "OcbcSgMetaDataImpl_0", "ebg-aqap-banks-ocbcsg-dc"));
        // OCBCSG_DC must match what the scheduled job returns from getBankVersion, because the job
        // uses that ID to find enabled logins.
        setBankVersionID("OCBCSG_DC");
        setBankShortName("OCBCSG");
        setBankVersionName(ResManager.loadKDString("华侨银行（新加坡）直联版", "OcbcSgMetaDataImpl_1", "ebg-aqap-banks-ocbcsg-dc"));
        setDescription(ResManager.loadKDString("华侨银行（新加坡）直联版", "OcbcSgMetaDataImpl_1", "ebg-aqap-banks-ocbcsg-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginSftpWayConfig() {
        // SFTP connection fields in display order. Host and port defaults come from the inherited
        // template fields, and the port accepts only integers up to 65535. Upload and download
        // paths default to the root "/", while user name, password and certificate default to
        // empty. The password entry passes an extra true flag, and the certificate entry passes
        // the type "upload", unlike the plain text entries.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip",
                        new MultiLangEnumBridge("SFTP服务器IP地址", "OcbcSgMetaDataImpl_2", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("银行SFTP服务器IP地址，银行提供", "OcbcSgMetaDataImpl_3", "ebg-aqap-banks-ocbcsg-dc"),
                        super.host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                        new MultiLangEnumBridge("SFTP端口", "OcbcSgMetaDataImpl_4", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("开放银企访问的SFTP端口号，请确保银企可访问", "OcbcSgMetaDataImpl_5", "ebg-aqap-banks-ocbcsg-dc"),
                        super.port, false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "OcbcSgMetaDataImpl_6", "ebg-aqap-banks-ocbcsg-dc"),
                        charset, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_upload_path",
                        new MultiLangEnumBridge("SFTP文件上传路径", "OcbcSgMetaDataImpl_7", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("与银行交互的请求文件推送的目录，如付款请求文件，由银行提供", "OcbcSgMetaDataImpl_8", "ebg-aqap-banks-ocbcsg-dc"),
                        "/", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_download_path",
                        new MultiLangEnumBridge("SFTP文件下载路径", "OcbcSgMetaDataImpl_9", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("与银行交互的响应文件推送目录，如940、942文件，由银行提供。", "OcbcSgMetaDataImpl_10", "ebg-aqap-banks-ocbcsg-dc"),
                        "/", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_user_name",
                        new MultiLangEnumBridge("登录SFTP服务器使用的用户名", "OcbcSgMetaDataImpl_11", "ebg-aqap-banks-ocbcsg-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_password",
                        new MultiLangEnumBridge("登录SFTP服务器使用的密码", "OcbcSgMetaDataImpl_12", "ebg-aqap-banks-ocbcsg-dc"),
                        "", false, false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("ebg_ftp_cert_path",
                        new MultiLangEnumBridge("SFTP证书文件", "OcbcSgMetaDataImpl_13", "ebg-aqap-banks-ocbcsg-dc"),
                        "", false, true, "upload")
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // One choice field whose labels No and Yes map by position to the stored values "false"
        // and "true"; the default is "true", so PGP stays on unless a user turns it off.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(needPgp,
                        new MultiLangEnumBridge("文件是否需要进行PGP加解密", "OcbcSgMetaDataImpl_14", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("文件是否需要进行PGP加解密", "OcbcSgMetaDataImpl_14", "ebg-aqap-banks-ocbcsg-dc"),
                        Lists.newArrayList(
                                new MultiLangEnumBridge("否", "OcbcSgMetaDataImpl_15", "ebg-aqap-banks-ocbcsg-dc"),
                                new MultiLangEnumBridge("是", "OcbcSgMetaDataImpl_16", "ebg-aqap-banks-ocbcsg-dc")
                        ),
                        Lists.newArrayList("false", "true"),
                        "true",
                        false, false, false)
        );
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // Builds three PGP fields, each with an empty default and a description set afterwards.
        // The bank public key and customer private key are "upload" entries, and the private key
        // password is a "password" entry; the descriptions say they are needed only when PGP is
        // used.
        BankLoginConfig pgpPubKey = BankLoginConfigUtil.getMlBankLoginConfig(ocbcsgPgpPubKey,
                new MultiLangEnumBridge("银行PGP公钥", "OcbcSgMetaDataImpl_17", "ebg-aqap-banks-ocbcsg-dc"),
                "", false, true, "upload");
        pgpPubKey.setDesc(new MultiLangEnumBridge("华侨银行PGP公钥，需要使用pgp时上传，由银行提供", "OcbcSgMetaDataImpl_18", "ebg-aqap-banks-ocbcsg-dc"));

        BankLoginConfig pgpPriKey = BankLoginConfigUtil.getMlBankLoginConfig(customPgpPriKey,
                new MultiLangEnumBridge("客户PGP私钥", "OcbcSgMetaDataImpl_19", "ebg-aqap-banks-ocbcsg-dc"),
                "", false, true, "upload");
        pgpPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用PGP时上传", "OcbcSgMetaDataImpl_20", "ebg-aqap-banks-ocbcsg-dc"));

        BankLoginConfig pgpPriKeyPd = BankLoginConfigUtil.getMlBankLoginConfig(customPgpPriKeyPd,
                new MultiLangEnumBridge("客户PGP私钥密码", "OcbcSgMetaDataImpl_21", "ebg-aqap-banks-ocbcsg-dc"),
                "", false, true, "password");
        pgpPriKeyPd.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用PGP时配置", "OcbcSgMetaDataImpl_22", "ebg-aqap-banks-ocbcsg-dc"));
        return Lists.newArrayList(pgpPubKey, pgpPriKey, pgpPriKeyPd);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Six service classes: balance, detail, payment query and three payment implementations
        // from the giro, tt and ift packages. Two of the payment classes share the simple name
        // PayImpl with the imported one, so they are written fully qualified.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.ocbcsg.dc.services.payment.tt.PayImpl.class,
                kd.ebg.aqap.banks.ocbcsg.dc.services.payment.ift.PayImpl.class,
                QueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // The payment files' reference No is 16 characters wide.
        return Lists.newArrayList(OCBCSG_DC_BankDetailSeqIDCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is returned on every call.
        return new BankBusinessConfig();
    }

}
