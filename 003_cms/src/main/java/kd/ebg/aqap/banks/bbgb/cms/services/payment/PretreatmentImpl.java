/*
 * Decides which payment class handles a payment and groups payments by a package key.
 * getBusiImplInfo picks the class from the payment's sub business type, consulting
 * BankBusinessConfig only for capital allocation, and throws for any type it does not list.
 * appendData runs that same decision and copies the class name, the query class name and the
 * package key onto the PaymentInfo. match accepts every payment, and doBiz does no work here.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.BankBusinessConfig;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation.AllocPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.salary.SalPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {


    /**
     * 返回每个交易对应的实现类信息
     */
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();

        // The key joins account number, same-bank flag and urgency, for example
        // "accNo=123;sameBank=true;urgent=false". Payments sharing a key agree on the three values
        // that PaymentImpl writes as pay_acno, bank_flag and urgency_flag.
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=")
                .append(paymentInfo.getAccNo())
                .append(";")
                .append("sameBank=")
                .append(paymentInfo.is2SameBank())
                .append(";")
                .append("urgent=")
                .append(paymentInfo.is2Urgent());

        String subBizType = paymentInfo.getSubBizType();
        if ("pay_for_salary".equals(subBizType)) {
            busiImplInfo.setImplName(SalPaymentImpl.class.getName());
        } else if ("pay_for_capital_allocation".equals(subBizType)) {
            // Capital allocation uses the generic PaymentImpl when the common-interface switch is
            // on, and AllocPaymentImpl otherwise.
            if (BankBusinessConfig.isCommonInterface()) {
                busiImplInfo.setImplName(PaymentImpl.class.getName());
            } else {
                busiImplInfo.setImplName(AllocPaymentImpl.class.getName());
            }
        } else if ("pay".equals(subBizType)) {
            busiImplInfo.setImplName(PaymentImpl.class.getName());
        } else {
            // Any other sub type, a null one included, throws a service exception. The type is
            // formatted into the localized message, so null appears as "null".
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("广西北部湾银行暂不支持%s业务", "PretreatmentImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]), subBizType));
        }
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    /**
     * 用该方法可以往PaymentInfo对象里面添加业务所需数据
     */
    public void appendData(PaymentInfo info) {
        // Because the routing runs again here, an unsupported sub type makes appendData throw as
        // well.
        BusiImplInfo busiImplInfo = getBusiImplInfo(info);
        info.setImplClassName(busiImplInfo.getImplName());
        // getBusiImplInfo above never sets a query class name, so this copies whatever
        // getQueryImplName returns.
        info.setQueryImplClassName(busiImplInfo.getQueryImplName());
        info.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment, whatever its sub type.
        return true;
    }
}
