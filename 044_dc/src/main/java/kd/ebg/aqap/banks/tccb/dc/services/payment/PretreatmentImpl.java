/*
 * Chooses which payment implementation handles a payment, from its sub-business type and whether
 * the payee is in the same bank. getBusiImplInfo rejects batch debit, salary, linked-payment and
 * unrecognised types with a service exception. It sends pay and capital allocation to
 * InnerBankPayImpl for same-bank transfers and OutterBankPayImpl otherwise, and builds a package
 * key from the account and flags. appendData runs that routing and copies the implementation names
 * and key onto the PaymentInfo.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款路由,支付分派
 */
public class PretreatmentImpl implements IPretreat {


    /**
     * The key joins the account number with the same-bank and urgent flags; for example account
     * 123, same bank, not urgent gives accNo=123;sameBank=true;urgent=false.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo info) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=").append(info.getAccNo()).append(";")
                .append("sameBank=").append(info.is2SameBank()).append(";")
                .append("urgent=").append(info.is2Urgent());
        String subBizType = info.getSubBizType();

        // Sub-types match case-insensitively; a null sub-type fails every branch and reaches the
        // final exception.
        if ("income".equalsIgnoreCase(subBizType)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("批扣业务暂不支持.", "PretreatmentImpl_0", "ebg-aqap-banks-tccb-dc"));
        } else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发业务暂不支持.", "PretreatmentImpl_1", "ebg-aqap-banks-tccb-dc"));
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(subBizType)) {//调拨
            // Capital allocation is forced to non-individual and, like plain pay, the same-bank
            // flag decides between the inner and outer bank implementations.
            info.setIndividual(false);
            if (info.is2SameBank()) {//是行内业务
                busiImplInfo.setImplName(InnerBankPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(OutterBankPayImpl.class.getName());
            }
        } else if ("pay_for_linkpay".equalsIgnoreCase(subBizType)) {//暂不支持联动支付
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("联动支付暂不支持.", "PretreatmentImpl_2", "ebg-aqap-banks-tccb-dc"));
        } else if ("pay".equalsIgnoreCase(subBizType)) {//支付
            if (info.is2SameBank()) {//是行内业务
                busiImplInfo.setImplName(InnerBankPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(OutterBankPayImpl.class.getName());
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现此业务类型：%1$s", "PretreatmentImpl_5", "ebg-aqap-banks-tccb-dc"), subBizType));
        }

        // Reached only for pay and capital allocation, since every other branch throws first.
        busiImplInfo.setPackageKey(packageKey.toString());

        busiImplInfo.appendNode(getPaymentPropertyTranslate("subBizType=") + info.getSubBizType());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        // Any exception from routing propagates before the setters run, leaving the PaymentInfo's
        // class names and key untouched.
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }





    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款路由：支付分类", "PretreatmentImpl_4", "ebg-aqap-banks-tccb-dc");
    }
}
