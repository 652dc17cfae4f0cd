/*
 * Describes this bank connector to the framework. It covers transport settings, display names and
 * version ID, the login fields a user fills in, the service implementation classes, the sequence
 * ID creators, the property configuration, and the field set used for detail uniqueness. Each
 * method builds and returns new values on every call, and the only state shared with other code is
 * the two public login key constants.
 */
package kd.ebg.aqap.banks.gxnx.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.inner.InnerPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.inner.InnerQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.outter.OutterPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.outter.OutterQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.utils.BankSeqIdCreator;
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

public class GxnxMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of the two login fields declared in getBankLoginBanksConfig. They are public constants
     * so other classes can read the entered values under the same names.
     */
    public static final String UserID = "UserID";
    public static final String ErpNo = "ErpNo";

    /**
     * Transport setup: TCP exchange, a timeout value of 3 passed to setTimeOut, and GB18030 as the
     * character set for message text.
     */
    public void baseConfigInit() {
        setExchangeProtocol("TCP");

        // 请求超时时间
        setTimeOut(3);
        // 字符集
        setCharSet("GB18030");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description load the same resource key, GxnxMetaDataImpl_0, so
        // both always show the same localized text.
        setBankName(ResManager.loadKDString("广西农信", "GxnxMetaDataImpl_0", "ebg-aqap-banks-gxnx-dc"));
        setBankVersionID("GXNX_DC");
        setBankShortName("GXNX");
        setBankVersionName(ResManager.loadKDString("广西农信银企直联版", "GxnxMetaDataImpl_1", "ebg-aqap-banks-gxnx-dc"));
        setDescription(ResManager.loadKDString("广西农信", "GxnxMetaDataImpl_0", "ebg-aqap-banks-gxnx-dc"));
        // No key names are declared; an empty list is passed rather than null.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two login entries keyed by the UserID and ErpNo constants, each with a localized label
        // and hint. The empty string and the two false flags are passed as they stand to the
        // utility.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(UserID, new MultiLangEnumBridge("客户代码", "GxnxMetaDataImpl_2", "ebg-aqap-banks-gxnx-dc"), new MultiLangEnumBridge("唯一标识企业的代码，与数字证书关联", "GxnxMetaDataImpl_3", "ebg-aqap-banks-gxnx-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(ErpNo, new MultiLangEnumBridge("企业代号", "GxnxMetaDataImpl_4", "ebg-aqap-banks-gxnx-dc"), new MultiLangEnumBridge("信用社分配给企业的代号", "GxnxMetaDataImpl_5", "ebg-aqap-banks-gxnx-dc"), "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers the service implementations the framework can use for this bank: balance,
        // history and today detail, same-bank and cross-bank pay with their queries, salary pay
        // with its query, and pretreatment.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                HisDetailImpl.class,
                TodayDetailImpl.class,
                // 行内转账
                InnerPayImpl.class,
                InnerQueryPayImpl.class,
                // 跨行转账
                OutterPayImpl.class,
                OutterQueryPayImpl.class,
                //代发
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class,
                //prepare
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // The same BankSeqIdCreator class is returned for batch IDs here and for detail IDs below.
        // It therefore has to implement both IBankBatchSeqIDCreator and IBankDetailSeqIDCreator to
        // fit both generic bounds.
        return Lists.newArrayList(BankSeqIdCreator.class);
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList(BankSeqIdCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Creates a new BankBusinessConfig on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the fields come back as accNo, TranDate,
        // SerSeqNo, CDFlag, TranAmt. A capacity of 16 with the default 0.75 load factor holds 12
        // entries before resizing, so these 5 never trigger a resize.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("SerSeqNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("CDFlag", DetailUniqueTypeEnum.STRING.getType());
        // The amount field uses the same STRING type as the other four fields; all five entries
        // share that type.
        result.put("TranAmt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}
