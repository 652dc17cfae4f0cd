/*
 * Routes an ABC payment to the implementation class that will send it, and writes that choice back
 * onto the payment. appendData calls getBusiImplInfo, which branches first on the sub-business
 * type and then on bank configuration switches and payment flags such as same-bank, to-individual,
 * merge and total count, delegating to the private set helpers. Salary routing falls through to
 * the normal individual or company routes, which may in turn pick a batch route, and each helper
 * records its inputs through appendNode. Some branches also change the payment itself, setting its
 * individual flag or its reversed4 marker.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.abc.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.inner.InnerPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.transfer.TransferPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.group.GroupPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.income.IncomePayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * <pre>
 * Comment: 农行付款路由器
 * <pre>
 **/
public class PretreatmentImpl implements IPretreat {

    public void appendData(PaymentInfo paymentInfo) {

        // pretreatPaymentInfo returns its argument unchanged, so the same object is routed and
        // updated.
        paymentInfo = pretreatPaymentInfo(paymentInfo);
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        // The route's class names and package key are copied onto the payment, so later stages
        // read the routing result from the payment itself.
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());

    }

    private PaymentInfo pretreatPaymentInfo(PaymentInfo paymentInfo) throws EBServiceException {
        return paymentInfo;
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The new key starts from the payment's existing key; only the salary branch extends it.
        packageKey.append(paymentInfo.getPackageKey());

        String subBizType = paymentInfo.getSubBizType();
        // Type matching ignores case; a null type matches no branch and reaches the final
        // exception.
        if ("income".equalsIgnoreCase(subBizType)) {
            busiImplInfo.setImplName(IncomePayImpl.class.getName());
        } else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            // Salary payments add their batch id, e.g. key K with batch 42 gives KBatchSeqId=42;
            packageKey.append("BatchSeqId=");
            packageKey.append(paymentInfo.getBatchSeqId());
            packageKey.append(';');
            setSubBizType4Salary(paymentInfo, busiImplInfo);
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(subBizType)) { // 资金调拨
            setSubBizType4CapitalAllocation(paymentInfo, busiImplInfo);
        } else if ("pay".equalsIgnoreCase(subBizType)) {// 自己转账、代发、公户对私
            // Inside pay the checks run in order and the first match wins: group account pool
            // transfer, then salary use, then transfer use, then to-individual, otherwise company.
            if (BankBusinessConfig.isGroupAcntPoolTransfer(paymentInfo.getAccNo(),
                    paymentInfo.getIncomeAccNo())) {
                // 集团公户池,资金归集,公转公
                busiImplInfo.setImplName(GroupPayImpl.class.getName());
                busiImplInfo.appendNode("isGroupAcntPoolTransfer()=true");
            } else if (UseConvertor.isSalary(paymentInfo)) {
                setSubBizType4Salary(paymentInfo, busiImplInfo);
                busiImplInfo.appendNode("isSalary()=true");
            } else if (UseConvertor.isTransfer(paymentInfo)) {
                setSubBizType4CapitalAllocation(paymentInfo, busiImplInfo);
                busiImplInfo.appendNode("isTransfer()=true");
            } else if (paymentInfo.is2Individual()) {
                if (paymentInfo.is2SameBank()) {
                    set2NomalIndividualPay(paymentInfo, busiImplInfo);
                } else { // 2Individual Transfer Other bank
                    set2NomalCompayPay(paymentInfo, busiImplInfo);
                }
                busiImplInfo.appendNode("is2SameBank=" + paymentInfo.is2SameBank());
                busiImplInfo.appendNode("is2Individual=true");
            } else { // 2Company
                set2NomalCompayPay(paymentInfo, busiImplInfo);
            }
        } else if ("pay_for_linkpay".equalsIgnoreCase(subBizType)) { // 联动支付
            busiImplInfo.setImplName(null);
            if (paymentInfo.is2Individual()) {
                set2NomalIndividualPay(paymentInfo, busiImplInfo);
            } else {
                set2NomalCompayPay(paymentInfo, busiImplInfo);
            }
            busiImplInfo.appendNode("is2Individual=" + paymentInfo.is2Individual());
            // Linked payments are marked linkpayToCompany in reversed4 whichever of the two routes
            // was chosen.
            paymentInfo.setReversed4("linkpayToCompany");
        } else {
            // Any other type, including null, stops routing with a service exception naming it.
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确.", "PretreatmentImpl_3",
                            "ebg-aqap-banks-abc-dc"),
                    subBizType));
        }
        // The package key is set only after a branch succeeds; for every type but salary it equals
        // the incoming key.
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode("SubBizType=" + subBizType);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    /**
     * Same-bank salary goes to SalaryPayImpl only when merging is requested, otherwise to the
     * normal individual route; other-bank salary takes the normal company route. Every path then
     * marks the payment as individual.
     */
    private void setSubBizType4Salary(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {
        if (paymentInfo.is2SameBank()) {
            if (paymentInfo.is2Merge()) {
                // 合并才需要
                busiImplInfo.setImplName(SalaryPayImpl.class.getName());// 农业银行企业代理代发
            } else {
                set2NomalIndividualPay(paymentInfo, busiImplInfo);
            }
            busiImplInfo.appendNode("is2Merge=" + paymentInfo.is2Merge());
        } else {
            set2NomalCompayPay(paymentInfo, busiImplInfo);
        }
        busiImplInfo.appendNode("is2SameBank=" + paymentInfo.is2SameBank());
        paymentInfo.setIndividual(Boolean.TRUE);
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * Sends the payment through IndividualPayImpl unless the total count exceeds 1 and the batch
     * switch is on, in which case set2BatchPay decides; TotalCount must be non-null because
     * intValue() is called on it.
     */
    private void set2NomalIndividualPay(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {

        // 公对私标准模式---> 单笔通用付款---开关
        if (paymentInfo.getTotalCount().intValue() > 1 && BankBusinessConfig.isTrans2Batch()) {
            set2BatchPay(paymentInfo, busiImplInfo);
        } else {
            busiImplInfo.setImplName(IndividualPayImpl.class.getName()); // 单笔通用付款
        }
        busiImplInfo.appendNode("isTrans2Batch()=" + BankBusinessConfig.isTrans2Batch() + "&TotalCount="
                + paymentInfo.getTotalCount());
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * Chooses between same-bank batch (InnerPayImpl) and cross-bank batch transfer
     * (TransferPayImpl) by the same-bank flag alone.
     */
    private void set2BatchPay(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {
        if (paymentInfo.is2SameBank()) {// 同行入账
            busiImplInfo.setImplName(InnerPayImpl.class.getName());// 行内批量
        } else {
            busiImplInfo.setImplName(TransferPayImpl.class.getName());// 批量转账
        }
        busiImplInfo.appendNode("is2SameBank=" + paymentInfo.is2SameBank());
        busiImplInfo.appendNode(getMethodName());

    }

    // 公对公标准模式---开关
    private void set2NomalCompayPay(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) throws EBServiceException {
        // Same rule as the individual route: more than one payment with the batch switch on goes
        // to set2BatchPay, otherwise CompanyPayImpl handles it.
        if (paymentInfo.getTotalCount().intValue() > 1 && BankBusinessConfig.isTrans2Batch()) {
            set2BatchPay(paymentInfo, busiImplInfo);
        } else {
            // 农行标准模式,支持跨行、向对私转账的对公户不变
            busiImplInfo.setImplName(CompanyPayImpl.class.getName());
        }
        busiImplInfo.appendNode("isTrans2Batch()=" + BankBusinessConfig.isTrans2Batch() + "& TotalCount="
                + paymentInfo.getTotalCount());
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * With the allocation-to-company switch on, the route depends only on whether the payee is
     * individual, and reversed4 is marked AllocationToCompany; with it off, the payment is forced
     * to non-individual and routed by the same-bank flag, so same bank gives AllocationPayImpl and
     * other bank CompanyPayImpl.
     */
    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo)
            throws EBServiceException {
        if (BankBusinessConfig.isAllocationToCompanyPay()) {// 资金调拨走公对公标准模式
            if (paymentInfo.is2Individual()) {
                paymentInfo.setIndividual(Boolean.TRUE);
                busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            } else {
                // 农行标准模式,支持跨行、向对私转账的对公户不变
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            }
            busiImplInfo.appendNode("is2Individual=" + paymentInfo.is2Individual());
            paymentInfo.setReversed4("AllocationToCompany");
        } else {
            paymentInfo.setIndividual(Boolean.FALSE);

            if (paymentInfo.is2SameBank()) {// 资金调拨走行内转账
                busiImplInfo.setImplName(AllocationPayImpl.class.getName());
            } else {
                // 农行标准模式,支持跨行、向对私转账的对公户不变
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            }
            busiImplInfo.appendNode("is2SameBank=" + paymentInfo.is2SameBank());
        }
        busiImplInfo.appendNode("isAllocationToCompanyPay()=" + BankBusinessConfig.isAllocationToCompanyPay());
        busiImplInfo.appendNode(getMethodName());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    public String getDeveloper() {
        return "asmith";
    }

    public String getBizCode() {
        return null;
    }

    /**
     * Accepts every payment, so this router applies to all of them.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("农行付款路由", "PretreatmentImpl_2", "ebg-aqap-banks-abc-dc");
    }

}
