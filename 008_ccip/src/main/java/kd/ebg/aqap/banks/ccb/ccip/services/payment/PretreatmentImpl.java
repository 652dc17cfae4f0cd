/*
 * Routes each payment to a payment implementation class before it is processed. getBusiImplInfo
 * chooses the class from the payment's sub-business type and bank configuration flags, and it
 * records the deciding values as trail nodes. appendData writes the chosen class names and package
 * key back onto the payment info. match accepts every payment and doBiz returns null, so this
 * class acts only through the routing methods.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.authority.AuthorityPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 前置处理-付款路由
 */
public class PretreatmentImpl implements IPretreat {
    /**
     * An unknown sub-business type, or a salary payment without a project code, throws inside
     * getBusiImplInfo before any class name is written here.
     */
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * 根据子业务类型及银行配置选择付款实现类
     *
     * @param paymentInfo
     * @return
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The package key is passed through unchanged; no branch alters it.
        packageKey.append(paymentInfo.getPackageKey());
        String subBizType = paymentInfo.getSubBizType();
        // Comparisons ignore case, so "PAY" and "pay" take the same branch. Income gets no payment
        // class.
        if ("income".equalsIgnoreCase(subBizType)) {
            busiImplInfo.setImplName(null);
        } else if ("pay_for_linkpay".equalsIgnoreCase(subBizType)) {
            // Linked payments go to CompanyPayImpl only when this config flag is on; otherwise no
            // class is set.
            if (BankBusinessConfig.islinkpayToCompanyPay()) {
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(null);
            }
            busiImplInfo.appendNode("islinkpayToCompanyPay()=" + BankBusinessConfig.islinkpayToCompanyPay());
        } else if ("pay".equalsIgnoreCase(subBizType)) {
            // For example, subBizType "pay" with isAuthority() true gives AuthorityPayImpl and the
            // trail node "isAuthority()=true"; with false it gives CompanyPayImpl.
            if (BankBusinessConfig.isAuthority()) {
                busiImplInfo.setImplName(AuthorityPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            }
            busiImplInfo.appendNode("isAuthority()=" + BankBusinessConfig.isAuthority());
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(subBizType)) {
            // This branch also changes the input payment info by clearing its individual flag.
            paymentInfo.setIndividual(false);
            busiImplInfo.setImplName(CompanyPayImpl.class.getName());
        } else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            // The flag is set before the config check, so salary payments stay marked individual
            // even when routed to CompanyPayImpl.
            paymentInfo.setIndividual(true);
            if (BankBusinessConfig.isIndividualToCompany()) {
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            } else {
                // The project code is looked up by the paying account number. An empty result
                // aborts routing with an exception asking for it to be configured in the account's
                // extra attributes.
                String Entrst_Prj_ID = BankBusinessConfig.getPrjofCode(paymentInfo.getAccNo());
                if (StringUtils.isEmpty(Entrst_Prj_ID)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发业务需要先在账号管理-附加属性中配置 '委托项目编号',请检查.", "PretreatmentImpl_0",
                            "ebg-aqap-banks-ccb-ccip", new Object[0]));
                }
                busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            }
            busiImplInfo.appendNode("isIndividualToCompany()=" + BankBusinessConfig.isIndividualToCompany());
        } else {
            busiImplInfo.setImplName(null);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.", "PretreatmentImpl_4",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), subBizType));
        }
        // Trail nodes end in a fixed order: the config flag value from the branch, then the
        // sub-type, then the method name.
        busiImplInfo.appendNode("SubBizType=" + subBizType);
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // Routing is done through getBusiImplInfo, so this method returns no response.
        return null;
    }

    public String getDeveloper() {
        return "jdoe";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("建行ccip付款路由", "PretreatmentImpl_3",
                "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment info, so this routing applies to every payment offered to it.
        return true;
    }


}
