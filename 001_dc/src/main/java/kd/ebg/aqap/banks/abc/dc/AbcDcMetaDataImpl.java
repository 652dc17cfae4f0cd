/*
 * Registers the bank plugin with the framework. baseConfigInit sets the wire settings,
 * metaDataInit sets the names and the version ID, getBizImplClasses lists the fifteen service
 * classes, and getPropertyConfig supplies the business switches those services read. All four are
 * template overrides, and they keep no state beyond what the setters store.
 */
package kd.ebg.aqap.banks.abc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.financing.bug.BuyFinacingImpl;
import kd.ebg.aqap.banks.abc.dc.service.financing.bug.QueryBuyImpl;
import kd.ebg.aqap.banks.abc.dc.service.financing.query.QueryFinancingDetailImpl;
import kd.ebg.aqap.banks.abc.dc.service.financing.redeem.QueryRedeemImpl;
import kd.ebg.aqap.banks.abc.dc.service.financing.redeem.RedeemFinancingimpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.QueryPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.inner.InnerPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.transfer.TransferPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.group.GroupPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.income.IncomePayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;

/**
 * 农业银行直联版：TCP 连接前置机，报文 GBK；付款、付款状态查询和理财服务
 */
public class AbcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国农业银行", "AbcDcMetaDataImpl_0", "ebg-aqap-banks-abc-dc"));
        // ABC_DC must equal the literal returned by BankBusinessConfig.getBankVersionID, so the
        // metadata and the property config describe the same bank version.
        setBankVersionID("ABC_DC");
        setBankShortName("ABC");
        setBankVersionName(ResManager.loadKDString("农业银行直联版", "AbcDcMetaDataImpl_1", "ebg-aqap-banks-abc-dc"));
        // The description reuses the bank-name resource key AbcDcMetaDataImpl_0, so both show the
        // same text.
        setDescription(ResManager.loadKDString("中国农业银行", "AbcDcMetaDataImpl_0", "ebg-aqap-banks-abc-dc"));
        // An empty list, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The payment trades built on AbstractABCPayImpl return false from match, so
        // PretreatmentImpl's routing by class name decides which of them handles a payment, not
        // matching.
        return Lists.newArrayList(PretreatmentImpl.class,
                AllocationPayImpl.class,
                InnerPayImpl.class,
                SalaryPayImpl.class,
                TransferPayImpl.class,
                CompanyPayImpl.class,
                GroupPayImpl.class,
                IncomePayImpl.class,
                IndividualPayImpl.class,
                QueryPayImpl.class,
                BuyFinacingImpl.class,
                QueryBuyImpl.class,
                QueryFinancingDetailImpl.class,
                RedeemFinancingimpl.class,
                QueryRedeemImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is built on each call, but its items are static, so every instance
        // exposes the same settings.
        return new BankBusinessConfig();
    }
}
