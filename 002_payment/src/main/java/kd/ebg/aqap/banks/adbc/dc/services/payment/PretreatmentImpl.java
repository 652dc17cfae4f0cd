/*
 * Routes each payment for this bank to either the single or the batch payment implementation, and
 * builds the key used to group payments into one package. getBusiImplInfo first rejects any
 * currency other than CNY. It then builds the key from the account, same-bank and urgent flags,
 * and picks an implementation class from the sub-business type and, for plain payments, the total
 * count. appendData runs that routine and copies the chosen class name, query class name and key
 * onto the PaymentInfo, so a rejected payment throws before any field is changed.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.BatchPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay.SinglePayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    EBGLogger logger = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);

    public String getDeveloper() {
        return "Kingdee";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // The currency check runs first, so an unsupported currency fails even for a sub-type that
        // would otherwise be routed; a null currency also fails, because the literal is the
        // receiver of equals.
        if (!"CNY".equals(paymentInfo.getCurrency())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持外币，只支持人民币CNY", "PretreatmentImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // Payments share a package only when all three values match; for example, account 6222,
        // same bank true and urgent false give "accNo=6222;sameBank=true;urgent=false;", trailing
        // semicolon included.
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";");
        String subBizType = paymentInfo.getSubBizType();//交易子类型
        logger.info("支付交易开始------"+subBizType);
        logger.info("支付交易开始TotalCount------"+paymentInfo.getTotalCount());
        // A plain payment with a total count of 2 or more goes to the batch implementation; a
        // count of 1 or less goes to the single one.
        if ("pay".equals(subBizType)) {
            if (paymentInfo.getTotalCount().intValue() > 1){
                busiImplInfo.setImplName(BatchPayImpl.class.getName());
            }else {
                busiImplInfo.setImplName(SinglePayImpl.class.getName());
            }
        } else if ("pay_for_linkpay".equals(subBizType)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%1$s", "PretreatmentImpl_3", "ebg-aqap-banks-adbc-dc", new Object[0]), new Object[]{subBizType}));

        } else if ("pay_for_capital_allocation".equals(subBizType)) {
            // Capital allocation is always sent as a single payment and salary always as a batch,
            // whatever the total count.
            busiImplInfo.setImplName(SinglePayImpl.class.getName());
        } else if ("pay_for_salary".equals(subBizType)) {
            busiImplInfo.setImplName(BatchPayImpl.class.getName());
        } else {
            // Any other sub-type, null included, ends here with its value placed in the message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确.", "PretreatmentImpl_4", "ebg-aqap-banks-adbc-dc", new Object[0]), subBizType));

        }
        busiImplInfo.setPackageKey(packageKey.toString());


        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }
}
