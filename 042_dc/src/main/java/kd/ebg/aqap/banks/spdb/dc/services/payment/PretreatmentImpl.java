/*
 * Picks the bank-side class that will send a payment, based on its sub business type, currency,
 * transfer flag and individual flag, and writes that choice back onto the payment. appendData runs
 * the pass-through pretreatment step and then getBusiImplInfo. It then copies the chosen
 * implementation name, query implementation name and package key onto the PaymentInfo.
 * getBusiImplInfo builds the package key and walks a chain of sub-type checks, and two private
 * helpers fill in the class for salary and for capital allocation using switches read from
 * BankBusinessConfig. Unsupported sub types raise EBServiceException.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.foreign.PayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    public void appendData(PaymentInfo paymentInfo) {
        paymentInfo = pretreatPaymentInfo(paymentInfo);
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * 做数据预处理。
     */
    private PaymentInfo pretreatPaymentInfo(PaymentInfo paymentInfo) throws EBBaseException {
        return paymentInfo;
    }

    /**
     * 获取实现类信息，至少要实现类名。
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();

        // The key extends whatever key the payment already carries; for account 123, same bank and
        // not urgent the appended part is "accNo=123;sameBank=true;urgent=false;", so payments
        // differing in any of these get different keys.
        packageKey.append(paymentInfo.getPackageKey());

        // 按账号、同行/跨行、是否加急分开发。
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(';');
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(';');
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(';');

        String subBizType = paymentInfo.getSubBizType();
        // The order of checks matters: "income" is rejected first, and the capital-allocation test
        // comes before plain "pay", so a "pay" payment that UseConvertor.isTransfer accepts goes
        // to allocation whatever its currency. That test compares case-insensitively while the
        // others use exact equals.
        if ("income".equals(subBizType)) {
            throw new EBServiceException(ResManager.loadKDString("上海浦东发展银行暂不支持批扣业务.", "PretreatmentImpl_0", "ebg-aqap-banks-spdb-dc", new Object[0]));
        } else if ("pay_for_salary".equals(subBizType)) { //代发工资
            setSubBizType4Salary(paymentInfo, busiImplInfo);
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType()) || (UseConvertor.isTransfer(paymentInfo) && "pay".equalsIgnoreCase(paymentInfo.getSubBizType()))) {//内部转账
            setSubBizType4CapitalAllocation(paymentInfo, busiImplInfo);
        } else if ("pay".equals(subBizType)) {//批量付款
            // A currency other than "01" goes to the foreign PayImpl and is marked non-individual;
            // with "01", individual payments go to the individual PayImpl and the rest to
            // CompanyPaymentImpl.
            if (!"01".equalsIgnoreCase(paymentInfo.getCurrency())) { //币种不为01时走外币/跨境实现
                paymentInfo.setIndividual(false);
                busiImplInfo.setImplName(PayImpl.class.getName());
            } else {
                if (UseConvertor.isTransfer(paymentInfo)) { //同银行转账
                    setSubBizType4CapitalAllocation(paymentInfo, busiImplInfo);
                } else if (paymentInfo.is2Individual() && "01".equalsIgnoreCase(paymentInfo.getCurrency())) { //个人
                    paymentInfo.setIndividual(true);
                    busiImplInfo.setImplName(kd.ebg.aqap.banks.spdb.dc.services.payment.individual.PayImpl.class.getName());
                } else { //对公
                    paymentInfo.setIndividual(false);
                    busiImplInfo.setImplName(CompanyPaymentImpl.class.getName());
                }
            }
        } else {
            // pay_for_linkpay clears the payment's impl class name and sets no name in
            // busiImplInfo; any other unknown sub type raises, with the type in the message.
            if("pay_for_linkpay".equals(subBizType)){
                paymentInfo.setImplClassName(null);
            }else {
                throw new EBServiceException(String.format(ResManager.loadKDString("未实现该种业务类型%s , 请检查该业务类型是否正确.", "PretreatmentImpl_4", "ebg-aqap-banks-spdb-dc", new Object[0]), subBizType));
            }

        }
        // Reached only when no branch threw; the sub type and this method's name are appended as
        // nodes and the built key is stored.
        busiImplInfo.appendNode("SubBizType=" + paymentInfo.getSubBizType());
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(this.getMethodName());
        return busiImplInfo;
    }

    /**
     * With isUse8802ForSalary off, salary goes to the salary PayImpl; with it on, it goes to
     * BatchPayImpl.
     */
    private void setSubBizType4Salary(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {
        if (!BankBusinessConfig.isUse8802ForSalary()) {
            busiImplInfo.setImplName(kd.ebg.aqap.banks.spdb.dc.services.payment.salary.PayImpl.class.getName());
        } else if (BankBusinessConfig.isUse8802ForSalary()) {
            busiImplInfo.setImplName(BatchPayImpl.class.getName());
        } else if (!ResManager.loadKDString("代发工资", "PretreatmentImpl_3", "ebg-aqap-banks-spdb-dc", new Object[0]).equals(paymentInfo.getExplanation())) {
            busiImplInfo.setImplName(kd.ebg.aqap.banks.spdb.dc.services.payment.another.PayImpl.class.getName());
        }
    }

    /**
     * Transfers are always sent as non-individual; isTransferToCompany picks CompanyPaymentImpl,
     * otherwise the allocation PayImpl, whose match also requires that switch to be off.
     */
    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {
        paymentInfo.setIndividual(false);
        if (BankBusinessConfig.isTransferToCompany()) {
            paymentInfo.setImplClassName(CompanyPaymentImpl.class.getName());
            busiImplInfo.setImplName(CompanyPaymentImpl.class.getName());
        } else {
            paymentInfo.setImplClassName(kd.ebg.aqap.banks.spdb.dc.services.payment.allocation.PayImpl.class.getName());
            busiImplInfo.setImplName(kd.ebg.aqap.banks.spdb.dc.services.payment.allocation.PayImpl.class.getName());
        }
    }

    /**
     * These IPretreat members return null or false; the routing work is done by appendData and
     * getBusiImplInfo.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest ebBankPayRequest) {
        return null;
    }

    public String getDeveloper() {
        return null;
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
}
