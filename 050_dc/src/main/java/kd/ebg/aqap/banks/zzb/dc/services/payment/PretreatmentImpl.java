/*
 * Chooses the payment implementation class from the payment's sub-business type and, for plain
 * payments, from whether the payee is at the same bank, then stores that choice on the payment.
 * appendData is the working entry point: it calls getBusiImplInfo and copies the chosen
 * implementation name and query implementation name onto the PaymentInfo.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment;

import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.TransferSameBankImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.salary.SalaryPaymImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * @desciption: 选择银行接口实现类
 */
public class PretreatmentImpl implements IPretreat {


    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();

        // Capital allocation is matched with case, while the salary and pay types ignore case; any
        // other value, including null, leaves the implementation name unset.
        String subBizType = paymentInfo.getSubBizType();
        // 上下分拨公用同一个实现，通过参数区别
        if ("pay_for_capital_allocation".equals(subBizType)) {
            busiImplInfo.setImplName(TransferSameBankImpl.class.getName());
        }
        // 以下均是支付
        // 代发工资
        else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            busiImplInfo.setImplName(SalaryPaymImpl.class.getName());
        } else if ("pay".equalsIgnoreCase(subBizType)) {
            // 判断是否同行
            if (!paymentInfo.is2SameBank()) {
                // 跨行支付
                busiImplInfo.setImplName(OtherPayImpl.class.getName());
            } else {
                // 行内支付
                busiImplInfo.setImplName(SameBankPayImpl.class.getName());
            }
        }

        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo implInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(implInfo.getImplName());
        // getBusiImplInfo never sets a query implementation name, so this copies whatever a fresh
        // BusiImplInfo holds.
        paymentInfo.setQueryImplClassName(implInfo.getQueryImplName());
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
        return false;
    }
}
