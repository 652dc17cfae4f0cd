/*
 * Checks a payment before submission and picks the classes that will send and query it. appendData
 * rejects any currency but CNY and the income sub-business type. It routes pay_for_salary to the
 * individual PaymentImpl and QueryPayImpl with toIndividual set, and routes everything else to the
 * company ones. Last, it stores a package key built from the account, same-bank, urgent and
 * sub-business-type values. The other IPretreat methods return null or false.
 */
package kd.ebg.aqap.banks.crcb.dc.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.payment.individual.PaymentImpl;
import kd.ebg.aqap.banks.crcb.dc.payment.individual.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    /**
     * For merged salary payments the batch sequence id is appended after a semicolon, so payments
     * from different batches get different keys.
     */
    private void setSubBizType4BatchSalary(PaymentInfo paymentInfo, StringBuffer packageKey) {
        paymentInfo.setToIndividual("true");
        paymentInfo.setImplClassName(PaymentImpl.class.getName());
        paymentInfo.setQueryImplClassName(QueryPayImpl.class.getName());
        packageKey.append(";").append(paymentInfo.getBatchSeqId());
    }

    private void setSubBizType4Salary(PaymentInfo paymentInfo) {
        paymentInfo.setToIndividual("true");
        paymentInfo.setImplClassName(PaymentImpl.class.getName());
        paymentInfo.setQueryImplClassName(QueryPayImpl.class.getName());
    }

    /**
     * is2Merge alone decides whether a salary payment is handled as a batch.
     */
    private boolean isBatchSalaryPay(PaymentInfo paymentInfo) {
        return paymentInfo.is2Merge();
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        return null;
    }

    /**
     * 添加附属数据
     */
    public void appendData(PaymentInfo paymentInfo) {
        String subBizType = paymentInfo.getSubBizType();
        StringBuffer packageKey = new StringBuffer();
        // Example: account 6222, same bank true, urgent false and pay_for_salary give
        // accNo=6222;sameBank=true;urgent=false;subBizType=pay_for_salary, and a merged batch B1
        // adds ;B1. A null sub type is written as subBizType=null.
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";subBizType=").append(subBizType);

        //只支持人民币
        if (!"CNY".equals(paymentInfo.getIsoCurrencyCode())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂未实现重庆农村商业银行外币支付业务！，只支持人民币CNY.", "PretreatmentImpl_0",
                    "ebg-aqap-banks-crcb-dc", new Object[0]));
        }

        //批扣业务不支持
        if ("income".equals(subBizType)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("重庆农村商业银行的批扣业务暂不支持.", "PretreatmentImpl_1",
                            "ebg-aqap-banks-crcb-dc", new Object[0]));
        }

        // For salary payments the batch or single helper sets the same class names again and, for
        // batches, extends the key.
        if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {

            paymentInfo.setImplClassName(PaymentImpl.class.getName());

            paymentInfo.setQueryImplClassName(QueryPayImpl.class.getName());

            paymentInfo.setToIndividual("true");
            // 批量代发工资
            if (isBatchSalaryPay(paymentInfo)) {
                setSubBizType4BatchSalary(paymentInfo, packageKey);
            } else {
                // 工资代发
                setSubBizType4Salary(paymentInfo);
            }
        } else {
            // Any sub type other than pay_for_salary and income, null included, goes to the
            // company classes.
            paymentInfo.setImplClassName(
                    kd.ebg.aqap.banks.crcb.dc.payment.company.PaymentImpl.class.getName());

            paymentInfo.setQueryImplClassName(
                    kd.ebg.aqap.banks.crcb.dc.payment.company.QueryPayImpl.class.getName());
        }

        // The key is set last so that it includes the batch suffix whenever one was appended.
        paymentInfo.setPackageKey(packageKey.toString());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    public String getBizDesc() {
        return null;
    }
}
