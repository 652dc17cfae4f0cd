/*
 * Chooses which payment implementation handles a payment, based on its sub-business type, and
 * builds a package key from the account number and same-bank flag. getBusiImplInfo also changes
 * the PaymentInfo it receives: it may force the to-individual flag and it sets the package key.
 * appendData runs that choice and copies the result onto the PaymentInfo. The remaining interface
 * methods return null or false.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.payment.income.PayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 平安银行-银行兼容层-参数预处理实现类.
 * 按付款业务类型选择对应的业务实现类.
 */

public class PretreatmentImpl implements IPretreat {


    /**
     * 根据付款业务类型确定业务实现类和打包键.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // The key has the form "accNo=<account>;sameBank=<flag>", for example
        // "accNo=123;sameBank=true", so payments share a key only when both values match.
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        if ("income".equals(subBizType)) {//1.委托收款走收款接口
            // Collection is only accepted when the payer is an individual; corporate debits are
            // rejected before any implementation is chosen.
            if(!paymentInfo.is2Individual()){
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("平安银行暂不支持对公扣款业务.", "PretreatmentImpl_0", "ebg-aqap-banks-pab-dc", new Object[0]));
            }
            busiImplInfo.setImplName(PayImpl.class.getName());
        } else if ("pay_for_salary".equals(subBizType)) {
            // Salary and allocation routes overwrite the to-individual flag, true for salary and
            // false for allocation, whatever the caller had set.
            paymentInfo.setToIndividual("true");
            busiImplInfo.setImplName(kd.ebg.aqap.banks.pab.dc.services.payment.salary.PayImpl.class.getName());
        }  else if ("pay_for_capital_allocation".equals(subBizType)) {
            paymentInfo.setToIndividual("false");
            busiImplInfo.setImplName(kd.ebg.aqap.banks.pab.dc.services.payment.allocation.PayImpl.class.getName());
        }
        else if ("pay".equals(subBizType)) {//普通付款
            // Salary use is checked before transfer use, so a payment that matches both goes to
            // the salary implementation. A payment that matches neither keeps its own
            // to-individual flag.
            if (UseConvertor.isSalary(paymentInfo)) {
                paymentInfo.setToIndividual("true");
                //如果是一般付款里面的代发工资业务类型，那么就走代发工资接口
                busiImplInfo.setImplName(kd.ebg.aqap.banks.pab.dc.services.payment.salary.PayImpl.class.getName());
            }
            else if (UseConvertor.isTransfer(paymentInfo)) {
                paymentInfo.setToIndividual("false");
                //如果是一般付款里面的转账的业务类型，那么就走资金调拨接口
                busiImplInfo.setImplName(kd.ebg.aqap.banks.pab.dc.services.payment.allocation.PayImpl.class.getName());
            }
            else//否则就是一般企业付款
            {
                busiImplInfo.setImplName(kd.ebg.aqap.banks.pab.dc.services.payment.company.PayImpl.class.getName());
            }
        }
        else {
            // Unknown or null sub-types fail here, before any package key is written to the
            // PaymentInfo.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.", "PretreatmentImpl_3", "ebg-aqap-banks-pab-dc", new Object[0]), subBizType));
        }
        paymentInfo.setPackageKey(packageKey.toString());
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        // The query implementation name is read from a BusiImplInfo on which getBusiImplInfo never
        // sets it, so it stays at whatever value BusiImplInfo starts with.
        BusiImplInfo busiImplInfo = this.getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        // Returns null; only the routing methods above do work in this class.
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
	public boolean match(PaymentInfo paymentInfo) {
		return false;
	}

	@Override
	public String getBizDesc() {
		return null;
	}


}
