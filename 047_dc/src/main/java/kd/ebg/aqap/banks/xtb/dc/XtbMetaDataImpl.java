/*
 * Describes this bank connector to the framework: the transport defaults, bank names and version
 * ID, the login fields a user fills in, the service classes for each business operation, and the
 * fields that identify a transaction detail. baseConfigInit and metaDataInit only store values
 * through the template's setters. The remaining methods build a new list, map or config object on
 * every call and keep no state of their own. No custom batch or detail sequence-ID creators are
 * supplied.
 */
package kd.ebg.aqap.banks.xtb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.xtb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.allocation.AllocationPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.OtherBankPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.OtherBankBatchPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.OtherBankBatchQueryPayImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.straight.OtherBankBatchStraightPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.straight.OtherBankBatchStraightQueryPayImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.together.OtherBankBatchTogetherPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.together.OtherBankBatchTogetherQueryPayImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.salary.batch.SalaryBatchPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.salary.batch.SalaryBatchQueryPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class XtbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key-name constants exposed to other classes of this connector; none of them is read inside
     * this class.
     */
    public static final String CifNo = "CifNo";
    public static final String UserId = "UserId";
    public static final String Locale = "Locale";
    public static final String amountline = "amountline";
    public static final String isSingle = "isSingle";

    /**
     * Uses the same resource key as the setBankName call in metaDataInit, so the description
     * always equals the localized bank name.
     */
    private String getBank() {
        return ResManager.loadKDString("邢台银行", "XtbMetaDataImpl_0", "ebg-aqap-banks-xtb-dc");
    }

    @Override
    public void baseConfigInit() {
        // The exchange is over TCP with a timeout value of 3, and messages use the GBK character
        // set.
        setExchangeProtocol("TCP");
        setTimeOut(3);

        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Sets the localized full name, the short name, "XTB_DC" as the version ID and a localized
        // version name.
        setBankName(ResManager.loadKDString("邢台银行", "XtbMetaDataImpl_0", "ebg-aqap-banks-xtb-dc"));
        setBankVersionID("XTB_DC");
        setBankShortName("XTB");
        setBankVersionName(ResManager.loadKDString("邢台银行直联版", "XtbMetaDataImpl_1", "ebg-aqap-banks-xtb-dc"));

        setDescription(getBank());

        // An empty key-name list is stored rather than null.
        setKeyNames(Lists.newArrayList());
    }



    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each entry gives one login field a key, a localized label and, where present, a
        // localized hint and a default value. set2Nullable(false) marks cms_corp_no, sign,
        // check_flag, file_dir and file_timeout as required. user_no, org_code and channel keep
        // whatever nullability the helper gives by default. The file_dir hint asks for a lowercase
        // drive letter with forward slashes, and file_timeout defaults to "3000", which its label
        // states in milliseconds.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("cms_corp_no", new MultiLangEnumBridge("现金管理客户号", "XtbMetaDataImpl_2", "ebg-aqap-banks-xtb-dc")
                        , new MultiLangEnumBridge("银行提供","XtbMetaDataImpl_3","ebg-aqap-banks-xtb-dc"), "").set2Nullable(false)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("user_no", new MultiLangEnumBridge("用户号", "XtbMetaDataImpl_4", "ebg-aqap-banks-xtb-dc")
                        , new MultiLangEnumBridge("银行提供","XtbMetaDataImpl_3","ebg-aqap-banks-xtb-dc"), "")
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("org_code", new MultiLangEnumBridge("机构号", "XtbMetaDataImpl_5", "ebg-aqap-banks-xtb-dc"))
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("channel"
                        , new MultiLangEnumBridge("渠道标识", "XtbMetaDataImpl_6", "ebg-aqap-banks-xtb-dc")
                        , new MultiLangEnumBridge("银行提供","XtbMetaDataImpl_3","ebg-aqap-banks-xtb-dc"), "")
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("sign"
                        , new MultiLangEnumBridge("签名标识", "XtbMetaDataImpl_7", "ebg-aqap-banks-xtb-dc")
                        ,  new MultiLangEnumBridge("银行提供","XtbMetaDataImpl_3","ebg-aqap-banks-xtb-dc"), "").set2Nullable(false)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("check_flag"
                        , new MultiLangEnumBridge("审核标识", "XtbMetaDataImpl_8", "ebg-aqap-banks-xtb-dc")).set2Nullable(false)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("file_dir", new MultiLangEnumBridge("文件下载目录", "XtbMetaDataImpl_9", "ebg-aqap-banks-xtb-dc")
                        , new MultiLangEnumBridge("如c:/detail，盘符小写，/分割", "XtbMetaDataImpl_10", "ebg-aqap-banks-xtb-dc"), "").set2Nullable(false)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("file_timeout", new MultiLangEnumBridge("读取文件等待时间间隔(单位：毫秒)", "XtbMetaDataImpl_11", "ebg-aqap-banks-xtb-dc")
                        , "3000").set2Nullable(false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Fourteen implementation classes are exposed: balance, pretreatment, detail, and several
        // single, batch, straight, together and salary payment submissions, together with their
        // query classes.
        return Lists.newArrayList(BalanceImpl.class,
                PretreatmentImpl.class,
                DetailImpl.class,
                AllocationPaymentImpl.class,
                OtherBankPaymentImpl.class,
                QueryPaymentImpl.class,
                OtherBankBatchPaymentImpl.class,
                OtherBankBatchQueryPayImpl.class,
                OtherBankBatchStraightPaymentImpl.class,
                OtherBankBatchStraightQueryPayImpl.class,
                OtherBankBatchTogetherPaymentImpl.class,
                OtherBankBatchTogetherQueryPayImpl.class,
                SalaryBatchPaymentImpl.class,
                SalaryBatchQueryPaymentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creators are supplied, and an empty list is returned rather than
        // null.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Likewise no detail sequence-ID creators are supplied, and an empty list is returned.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on every call, and it carries the mandatory
        // detail_note_select property.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // Five detail fields make up the uniqueness rule: accNo, tr_acdt, host_serial_no,
        // crdr_flag and amt, each typed as a string. LinkedHashMap keeps them in this insertion
        // order.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no",  DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag",  DetailUniqueTypeEnum.STRING.getType());
        result.put("amt",  DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * 明细是否支持币种批量请求方式
     *
     * @return true 该银行支持一次请求多个币种，false 该银行只支持一次请求一个币种
     */
    @Override
    public boolean isDetailSupportMultiCurrency() {
        return true;
    }
}
