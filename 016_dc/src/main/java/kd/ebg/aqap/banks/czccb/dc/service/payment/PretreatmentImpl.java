/*
 * Sorts a payment instruction by its sub-business type. It decides which payment implementation
 * handles the instruction and builds the key used to group instructions into packages.
 * getBusiImplInfo makes that decision, and appendData writes the result onto the PaymentInfo.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.individual.IndividualPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对指令进行分类，分发
 */
public class PretreatmentImpl implements IPretreat {


    public String getDeveloper() {
        return "Kingdee";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    /**
     * The package key joins account number, same-bank flag and urgent flag, e.g.
     * "accNo=X;sameBank=true;urgent=false;". Only instructions that share all three values get the
     * same key.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        //银行账号
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        //是否同行
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        //是否加急
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";");

        String subBizType = paymentInfo.getSubBizType();
        // Sub-types are compared without regard to case. "income" is rejected outright. Salary
        // payments are marked individual and routed to IndividualPaymentImpl. Capital allocation
        // is marked non-individual and routed to CompanyPaymentImpl. Linkpay gets no
        // implementation name. Any other value, including null, goes to CompanyPaymentImpl without
        // touching the individual flag.
        if ("income".equalsIgnoreCase(subBizType)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("不支批扣业务！", "PretreatmentImpl_0",
                            "ebg-aqap-banks-czccb-dc", new Object[0]));
        } else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            paymentInfo.setIndividual(true);
            busiImplInfo.setImplName(IndividualPaymentImpl.class.getName());
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(subBizType)) {
            paymentInfo.setIndividual(false);
            busiImplInfo.setImplName(CompanyPaymentImpl.class.getName());
        } else if ("pay_for_linkpay".equalsIgnoreCase(subBizType)) {
            busiImplInfo.setImplName(null);
        } else {
            busiImplInfo.setImplName(CompanyPaymentImpl.class.getName());
        }
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) throws EBServiceException {
        // Changes the given PaymentInfo. Besides the three fields copied here, getBusiImplInfo may
        // already have changed its individual flag.
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }
}
