/*
 * Decides which payment implementation handles each payment, based on its sub-business type and,
 * for other payments, on the total count. getBusiImplInfo builds a package key from the account
 * number and urgency flag, stores it on the payment, picks the implementation class name and
 * records trace nodes. appendData then copies those results back onto the payment. The match
 * method accepts every payment.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.payment.allocation.AllocationPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.OtherBankPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.OtherBankBatchPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.together.OtherBankBatchTogetherPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.salary.batch.SalaryBatchPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        StringBuilder packageKey = new StringBuilder();
        // The key groups payments by paying account and urgency; for account 6201 with urgent true
        // it becomes "accNo=6201;urgent=true;".
        packageKey.append("accNo=").append(paymentInfo.getAccNo()).append(";").append("urgent=").append(paymentInfo.is2Urgent()).append(";");
        paymentInfo.setPackageKey(packageKey.toString());
        // Capital allocation is checked first, and it marks the payee as not an individual before
        // routing to AllocationPaymentImpl.
        if ("pay_for_capital_allocation".equals(paymentInfo.getSubBizType())) {
            paymentInfo.setToIndividual("false");
            busiImplInfo.setImplName(AllocationPaymentImpl.class.getName());
        }
        else if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {
            busiImplInfo.setImplName(SalaryBatchPaymentImpl.class.getName());
        }
        else if ("income".equals(paymentInfo.getSubBizType())) {
            busiImplInfo.setImplName(OtherBankBatchTogetherPaymentImpl.class.getName());
        } else {
            // route by number of payments: single or batch
            if (paymentInfo.getTotalCount() == 1) {
                logger.info("走单笔总笔数：" + paymentInfo.getTotalCount());
                busiImplInfo.setImplName(OtherBankPaymentImpl.class.getName());
            }else if(paymentInfo.getTotalCount() > 1){
                logger.info("走批量总笔数：" + paymentInfo.getTotalCount());
                busiImplInfo.setImplName(OtherBankBatchPaymentImpl.class.getName());
            }
        }
        busiImplInfo.setPackageKey(packageKey.toString());
        // The trace nodes record the sub-business type read before any branch ran, followed by the
        // value returned by getMethodName.
        busiImplInfo.appendNode("SubBizType="+subBizType);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        // The package key ends up written to the payment twice, first inside getBusiImplInfo and
        // then from the returned info, with the same string both times. getBusiImplInfo never sets
        // a query implementation name, so whatever BusiImplInfo holds by default is copied.
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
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

    public String getBizDesc() {
        return ResManager.loadKDString("邢台银行路由","PretreatmentImpl_0",
                "ebg-aqap-banks-xtb-dc",new Object[0]);
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns true for every payment, so this pretreatment applies to all payments handed to
        // it.
        return true;
    }
}
