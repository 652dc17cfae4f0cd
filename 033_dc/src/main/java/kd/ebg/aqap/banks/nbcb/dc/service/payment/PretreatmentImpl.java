/*
 * Routes a payment to a bank-specific payment implementation based on its sub-business type, and
 * builds the key used to group payments into packages. appendData calls getBusiImplInfo and copies
 * the chosen implementation name, query implementation name and package key onto the PaymentInfo.
 * Some branches also write the to-individual flag and implementation class name straight onto the
 * PaymentInfo, so routing both reads and changes that object. Collection ("income") and
 * unrecognised types are rejected with a service exception. The remaining IPretreat methods return
 * fixed values.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 宁波银行付款预处理
 */
public class PretreatmentImpl implements IPretreat {
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();


        // 添加分包信息
        StringBuilder packageKey = new StringBuilder();
        // The package key joins the account number, the same-bank flag and the urgent flag, e.g.
        // "accNo=<acc>;sameBank=true;urgent=false;", so only payments that agree on all three
        // share a key.
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";");

        String subBizType = paymentInfo.getSubBizType();

        // Batch debit is refused by throwing, before any implementation or package key is set.
        if ("income".equals(subBizType)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("宁波银行的批扣业务暂不支持.", "PretreatmentImpl_0", "ebg-aqap-banks-nbcb-dc", new Object[0]));
        } else if ("pay_for_salary".equals(subBizType)) {
            busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            setSubBizType4Salary(paymentInfo);
        } else if ("pay_for_capital_allocation".equals(subBizType)) {
            // 调拨款项支付
            busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            setSubBizType4CapitalAllocation(paymentInfo);
        } else if ("pay".equals(subBizType)) {
            // For a plain "pay", the usage checks decide first: salary goes to the individual
            // route and transfer goes to the company route. Only when neither matches does the
            // same-bank flag choose the route.
            if (UseConvertor.isSalary(paymentInfo)) {
                setSubBizType4Salary(paymentInfo);
                busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            } else if (UseConvertor.isTransfer(paymentInfo)) {
                setSubBizType4CapitalAllocation(paymentInfo);
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            } else {
                // Cross-bank ordinary payments go to PaymentImpl and leave the to-individual flag
                // untouched. Same-bank ones are forced to the company route with toIndividual
                // "false".
                if (!paymentInfo.is2SameBank()) {
                    busiImplInfo.setImplName(PaymentImpl.class.getName());
                } else {
                    paymentInfo.setToIndividual("false");
                    busiImplInfo.setImplName(CompanyPayImpl.class.getName());
                }
            }
        } else if ("pay_for_linkpay".equals(subBizType)) {
            // 联动付款支持
            busiImplInfo.setImplName(null);
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型 %1$s, 请检查该业务类型是否正确.", "PretreatmentImpl_3", "ebg-aqap-banks-nbcb-dc", new Object[0]),
                    subBizType));
        }
        busiImplInfo.setPackageKey(packageKey.toString());

        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) throws EBServiceException {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        // This overwrites the class name that setSubBizType4Salary or
        // setSubBizType4CapitalAllocation stored earlier; in those branches both names are the
        // same class.
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * 如果属于工资代发，设置字段
     */
    private void setSubBizType4Salary(PaymentInfo paymentInfo) {
        // The to-individual flag is a string, "true" or "false", not a boolean.
        paymentInfo.setToIndividual("true");
        paymentInfo.setImplClassName(IndividualPayImpl.class.getName());
    }

    /**
     * 如果是调拨款项，设置字段
     */
    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo) {
        paymentInfo.setToIndividual("false");
        paymentInfo.setImplClassName(CompanyPayImpl.class.getName());
    }

    /**
     * doBiz returns null.
     */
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
        return null;
    }

    /**
     * match accepts every payment unconditionally.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
