/*
 * Routes each outgoing payment to the bank-specific implementation class that will send it, and
 * gives the payment a package key. getBusiImplInfo checks the business subtype, same-bank and
 * individual flags, and bank configuration switches in a fixed order, and the first branch that
 * matches wins. appendData is the entry point; it copies the chosen class name and the key onto
 * the PaymentInfo. match accepts every payment, and doBiz does no bank work itself.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank.InnerBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank.OutterBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    public PretreatmentImpl(){
    }

    @Override
    public String getDeveloper() {
        return "0xC";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款路由", "PretreatmentImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    /**
     * Builds a key of the form "accNo=<acc>;sameBank=<bool>;urgent=<bool>;". Payments sharing the
     * same account, same-bank flag and urgency therefore get identical keys. The implementation is
     * picked separately by the branches below.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=")
                .append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=")
                .append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=")
                .append(paymentInfo.is2Urgent());
        packageKey.append(";");

        String subBizType = paymentInfo.getSubBizType();
        // Branch order matters. Capital-allocation and transfer payments go to the allocation
        // format unless isTransferToCompany is set. Otherwise, when authorized payment is
        // configured, every remaining payment goes to the authorized format, and when
        // isCompany2use0016 is set, every payment still left goes to the in-bank corporate format,
        // including individual and salary payments.
        if ((BizName.Pay.PAY_FOR_CAPITAL_ALLOCATION.name().equalsIgnoreCase(subBizType) && !BankBusinessConfig.isTransferToCompany())
                || ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())
                && UseConvertor.isTransfer(paymentInfo) && !BankBusinessConfig.isTransferToCompany())) {
            // 特殊格式，资金归集及转账
            busiImplInfo.setImplName(AllocationPayImpl.class.getName());
        } else if (BankBusinessConfig.isPaymentByAuthorized()) {
            // 授权方式的特殊格式
            busiImplInfo.setImplName(AuthorizedPayImpl.class.getName());
        }
        else if(("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank()) ||
                BankBusinessConfig.isCompany2use0016() ||
                ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2Individual() && paymentInfo.is2SameBank())) {
            // 行内公务转账(资金归集、单位资金对公支付)
            busiImplInfo.setImplName(InnerBankPayImpl.class.getName());
        } else if(("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank()) ||
                ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2Individual() && !paymentInfo.is2SameBank())) {
            // 跨行公务转账(资金归集、单位资金对公支付)
            busiImplInfo.setImplName(OutterBankPayImpl.class.getName());
        } else if("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2Individual()) {
            // Payments to individuals split on the same-bank flag into two IndividualPayImpl
            // classes of the same simple name in different packages.
            if( paymentInfo.is2SameBank() ) {
                // 行内个人账户转账(单位向个人)
                busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            } else {
                // 跨行个人账户转账(单位向个人)
                busiImplInfo.setImplName(kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank.IndividualPayImpl.class.getName());
            }
        } else if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // Salary payments split the same way into two SalaryPayImpl classes from different
            // packages.
            if( paymentInfo.is2SameBank() ) {
                // 行内工资代发(工资代发)
                busiImplInfo.setImplName(SalaryPayImpl.class.getName());
            } else {
                // 跨行工资代发(工资代发)
                busiImplInfo.setImplName(kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank.SalaryPayImpl.class.getName());
            }
        } else {
            // Any subtype not matched above, including a null one, fails here, so no payment
            // leaves without an implementation class.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.", "PretreatmentImpl_3", "ebg-aqap-banks-hxb-dc", new Object[0]), subBizType));
        }
        // The key is set only after a branch has picked a class, since the throwing branch never
        // reaches this point.
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = this.getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        // getBusiImplInfo never sets a query implementation name, so whatever BusiImplInfo holds
        // by default is copied.
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // Returns null because this class only routes; sending is done by the class chosen in
        // appendData.
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment, so this routing runs for all of them.
        return true;
    }
}
