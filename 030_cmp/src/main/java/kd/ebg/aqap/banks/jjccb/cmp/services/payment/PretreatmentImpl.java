/*
 * Chooses, for each payment, the payment implementation that handles it and the package it joins.
 * getBusiImplInfo sends a payment whose subBizType is pay_for_salary, in any letter case, to the
 * salary batch implementation, and every other payment to PaymentImpl of this package. It also
 * builds a package key from the payer account and the urgent flag. appendData runs getBusiImplInfo
 * and copies the implementation name, query implementation name and package key onto the
 * PaymentInfo, so later packing and querying follow this choice. match returns true, so this
 * routing applies to every payment.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 九江银行付款路由：代发工资走 300002 批量代发，其余付款走 300001 对外支付
 */
public class PretreatmentImpl implements IPretreat {

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        // 同一付款账号、同一加急标志的付款打在一个包里
        String packageKey = "accNo=" + paymentInfo.getAccNo() + ";" + "urgent=" + paymentInfo.is2Urgent() + ";";
        if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            // The salary class needs its full name because it shares the simple name PaymentImpl
            // with the class in this package, which the unqualified name on the else branch refers
            // to.
            busiImplInfo.setImplName(kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary.PaymentImpl.class.getName());
        } else {
            busiImplInfo.setImplName(PaymentImpl.class.getName());
        }
        busiImplInfo.setPackageKey(packageKey);
        busiImplInfo.appendNode(getPaymentPropertyTranslate("subBizType") + subBizType);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("九江银行付款路由", "PretreatmentImpl_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}
