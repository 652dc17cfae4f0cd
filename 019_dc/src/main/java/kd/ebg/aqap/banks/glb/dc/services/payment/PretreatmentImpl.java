/*
 * Chooses which payment class handles a PaymentInfo and stamps that choice, with a routing key,
 * onto the payment itself. Salary payments go to the batch class whatever the bank. Other payments
 * go to the same-bank or other-bank transfer class. The other IPretreat methods return null or
 * false.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment;

import kd.ebg.aqap.banks.glb.dc.services.payment.batch.TransferBatchImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.samebank.TransferSameBankImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 决定采用哪种实现类来处理交易
 *
 */
public class PretreatmentImpl implements IPretreat {

    /**
     * 获取到交易对应的执行类
     *
     * @param paymentInfo 交易PaymentInfo
     * @return BusiImplInfo
     * 交易执行类信息，packageKey 作为打包、解析数据包的key
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The key joins account number, same-bank flag and urgent flag, each ending in a
        // semicolon. An example is accNo=X;sameBank=true;urgent=false; so payments that agree on
        // all three share a key.
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";");
        String subBizType = paymentInfo.getSubBizType();
        // The sub-business type is compared without regard to case. A null type is not equal, so
        // it falls through to the same-bank test.
        if("pay_for_salary".equalsIgnoreCase(subBizType)){
            busiImplInfo.setImplName(TransferBatchImpl.class.getName());
        }else{
            //同行转账
            if (paymentInfo.is2SameBank()) {
                busiImplInfo.setImplName(TransferSameBankImpl.class.getName());
            }
            //跨行转账
            else {
                busiImplInfo.setImplName(TransferOtherBankImpl.class.getName());
            }
        }
        busiImplInfo.setPackageKey(packageKey.toString());

        return busiImplInfo;
    }


    public void appendData(PaymentInfo paymentInfo) {

        // 附加信息：TransferImpl 的实现类
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        // getBusiImplInfo sets no query class, so the value copied here is whatever a new
        // BusiImplInfo holds.
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());

    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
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
}
