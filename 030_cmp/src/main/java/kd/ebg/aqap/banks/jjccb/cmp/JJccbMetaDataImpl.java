/*
 * Describes this bank's adapter to the framework through the FBEMetaDataTemplate hooks. The two
 * init methods only store values through inherited setters: first the connection basics, then the
 * bank's identity. The remaining overrides return the front-proxy login fields, the service
 * classes to register, a new business config and the set of detail fields that identify one
 * transaction record.
 */
package kd.ebg.aqap.banks.jjccb.cmp;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jjccb.cmp.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.jjccb.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.jjccb.cmp.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary.PaymentImpl;
import kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary.QueryPayImpl;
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

/**
 * 九江银行组件
 **/
public class JJccbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");

        setTimeOut(3);

        // Character set for messages exchanged with the bank.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("九江银行", "JJccbMetaDataImpl_0", "ebg-aqap-banks-jjccb-cmp"));
        setBankVersionID("JJCCB_CMP");
        setBankShortName("JJCCB");
        setBankVersionName(ResManager.loadKDString("九江银行推广版", "JJccbMetaDataImpl_1", "ebg-aqap-banks-jjccb-cmp"));
        setDescription(ResManager.loadKDString("九江银行", "JJccbMetaDataImpl_0", "ebg-aqap-banks-jjccb-cmp"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Two login fields: the proxy port defaults to "2357", is stored as an integer and is
        // capped at 65535, the highest TCP port number; the protocol field is fixed to "HTTP" and
        // read-only.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                new MultiLangEnumBridge("金蝶代理服务器端口号", "JJccbMetaDataImpl_2", "ebg-aqap-banks-jjccb-cmp"),
                new MultiLangEnumBridge("批量付款和交易明细业务所需", "JJccbMetaDataImpl_3", "ebg-aqap-banks-jjccb-cmp"),
                "2357",  false, true).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol",
                        new MultiLangEnumBridge("金蝶代理服务器通讯协议", "JJccbMetaDataImpl_4", "ebg-aqap-banks-jjccb-cmp"),
                        "HTTP" ).set2ReadOnly());

    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The salary PaymentImpl and QueryPayImpl are imported, so the ordinary payment classes
        // with the same simple names must be written fully qualified to tell them apart.
        return Lists.newArrayList(BalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                QueryPayImpl.class,
                kd.ebg.aqap.banks.jjccb.cmp.services.payment.PaymentImpl.class,
                kd.ebg.aqap.banks.jjccb.cmp.services.payment.QueryPayImpl.class,
                PretreatmentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: no bank-specific batch sequence ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: no bank-specific detail sequence ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
    
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the five key fields in insertion order, and each field is compared
        // as a STRING; detail records that agree on all five fields count as the same record.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * Always returns true, so detail handling for this bank is treated as multi-currency.
     */
    public boolean isDetailSupportMultiCurrency() {
        return true;
    }
}
