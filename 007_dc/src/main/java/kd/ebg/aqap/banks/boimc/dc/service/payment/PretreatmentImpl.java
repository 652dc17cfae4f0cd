/*
 * Prepares each payment before sending by choosing which payment class handles it and which
 * package key it carries. appendData passes the payment through pretreatPaymentInfo, which returns
 * it unchanged. It then asks getBusiImplInfo for a BusiImplInfo and copies that object's
 * implementation name, query implementation name and package key onto the payment. getBusiImplInfo
 * routes on the sub business type and, in most cases, on whether the payee is at the same bank,
 * picking BankInnerPayImpl or BankCrossPayImpl.
 */
package kd.ebg.aqap.banks.boimc.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款前置处理实现类
 */
public class PretreatmentImpl implements IPretreat {


    /**
     * 对公业务获取该付款信息的具体实现类.
     *
     * @param info
     */
    private void setSubBizType4Company(PaymentInfo info, BusiImplInfo busiImplInfo) {
        // Same-bank payees go to BankInnerPayImpl, and all others go to BankCrossPayImpl.
        if (info.is2SameBank()) {
            busiImplInfo.setImplName(BankInnerPayImpl.class.getName());
        } else {
            busiImplInfo.setImplName(BankCrossPayImpl.class.getName());
        }
    }

    /**
     * 工资业务获取该付款信息具体业务.
     *
     * @param info
     * @throws EBServiceException
     */
    private void setSubBizType4Salary(PaymentInfo info, BusiImplInfo busiImplInfo) throws EBServiceException {
        // Salary payments use exactly the same same-bank routing as company payments.
        setSubBizType4Company(info, busiImplInfo);
    }


    /**
     * 资金调拨业务获取该付款信息的具体业务实现类.
     *
     * @param info
     */
    private void setSubBizType4CapitalAllocation(PaymentInfo info, BusiImplInfo busiImplInfo) {
        //如果是调拨业务，则直接设置为对公转账
        info.setToIndividual("false");
        if (info.is2SameBank()) {
            busiImplInfo.setImplName(BankInnerPayImpl.class.getName());
        } else {
            busiImplInfo.setImplName(BankCrossPayImpl.class.getName());
        }
    }


    @Override
    public void appendData(PaymentInfo info) {
        // The payment is changed in place: the three setters below write onto the same object the
        // caller passed in.
        info = pretreatPaymentInfo(info);
        BusiImplInfo busiImplInfo = getBusiImplInfo(info);
        info.setImplClassName(busiImplInfo.getImplName());
        info.setQueryImplClassName(busiImplInfo.getQueryImplName());
        info.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    /**
     * 此处，用于对付款信息的预处理，因此可以对付款信息部分字段重新赋值，转换等
     *
     * @param info
     * @return
     */
    private PaymentInfo pretreatPaymentInfo(PaymentInfo info) throws EBBaseException {
        return info;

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

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo info) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The key joins account, same-bank flag and urgent flag, e.g.
        // accNo=6222;sameBank=true;urgent=false, so only payments agreeing on all three share a
        // key.
        StringBuilder paymentKeyBuilder = new StringBuilder();
        paymentKeyBuilder.append("accNo=").append(info.getAccNo());
        paymentKeyBuilder.append(';');
        paymentKeyBuilder.append("sameBank=").append(info.is2SameBank());
        paymentKeyBuilder.append(';');
        paymentKeyBuilder.append("urgent=").append(info.is2Urgent());
        // Collection ("income") is refused outright, and any unlisted sub type also throws, so
        // neither gets a key or an implementation.
        if ("income".equals(info.getSubBizType())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("内蒙古银行暂未支持批扣业务", "PretreatmentImpl_0", "ebg-aqap-banks-boimc-dc", new Object[0]));

        } else if ("pay_for_capital_allocation".equals(info.getSubBizType())) {
            setSubBizType4CapitalAllocation(info,busiImplInfo);

        } else if ("pay_for_salary".equals(info.getSubBizType())) {
            setSubBizType4Salary(info,busiImplInfo);

        } else if ("pay_for_linkpay".equals(info.getSubBizType())) {
            // Link payments clear the implementation name on the payment and set none on
            // busiImplInfo; appendData then copies busiImplInfo's implementation name back onto
            // the payment.
            info.setImplClassName(null);

        } else if ("pay".equals(info.getSubBizType())) {
            // 按用途区分工资、调拨和普通对公付款
            if (UseConvertor.isSalary(info)) {
                // Salary is tested before allocation, so a plain payment whose use matches both is
                // routed as salary.
                setSubBizType4Salary(info,busiImplInfo);
            }else if (UseConvertor.isTransfer(info)) {
                setSubBizType4CapitalAllocation(info,busiImplInfo);
            } else {
                setSubBizType4Company(info,busiImplInfo);
            }

        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型, 请检查该业务类型是否正确.", "PretreatmentImpl_3", "ebg-aqap-banks-boimc-dc", new Object[0]), info.getSubBizType()));
        }
        // The key is attached only after routing finishes without an exception.
        busiImplInfo.setPackageKey(paymentKeyBuilder.toString());
        return busiImplInfo;
    }

}
