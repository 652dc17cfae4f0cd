/*
 * Preprocessing step for payments that picks the implementation class by sub-business type and
 * builds a package key. match accepts every payment. appendData calls getBusiImplInfo and copies
 * the implementation name, the query implementation name and the package key onto the PaymentInfo.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.payment.pay.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "HSQ";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("厦门国际银行付款路由","PretreatmentImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    /**
     * getBusiImplInfo must succeed before anything is written, so an unsupported sub-type leaves
     * the PaymentInfo unchanged.
     */
    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKeySB = new StringBuilder();
        // The key joins account number, same-bank flag and urgency, each ending in a semicolon,
        // for example accNo=123;sameBank=true;urgent=false;. Payments alike in all three get equal
        // keys.
        packageKeySB.append("accNo=" + paymentInfo.getAccNo());
        packageKeySB.append(";");
        packageKeySB.append("sameBank=" + paymentInfo.is2SameBank());
        packageKeySB.append(";");
        packageKeySB.append("urgent=" + paymentInfo.is2Urgent());
        packageKeySB.append(";");
        String subBizType = paymentInfo.getSubBizType();
        // The allocation class is written out with its package because its simple name,
        // PaymentImpl, is the same as the imported pay class. A null sub-type matches neither
        // string and goes to the exception.
        if("pay".equals(subBizType)) {
            busiImplInfo.setImplName(PaymentImpl.class.getName());
        } else if("pay_for_capital_allocation".equals(subBizType)){
            busiImplInfo.setImplName(kd.ebg.aqap.banks.xib.dc.service.payment.allocation.PaymentImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.","PretreatmentImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), subBizType));
        }
        busiImplInfo.setPackageKey(packageKeySB.toString());
        return busiImplInfo;
    }

}
