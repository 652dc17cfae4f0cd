/*
 * Routes each payment to a payment implementation class and builds a grouping key for it.
 * appendData calls getBusiImplInfo, which chooses the implementation from the sub-business type
 * and the same-bank flag. It also assembles a key from the account number and the same-bank,
 * urgent and merge flags. appendData then copies the implementation name, the query implementation
 * name and the key onto the PaymentInfo. match accepts every payment and doBiz returns null, so
 * the class only does routing.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.inner.InnerPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.outter.OutterPayImpl;
import kd.ebg.aqap.banks.gxnx.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    /**
     * Sub-type matching ignores case, and a sub-type other than the four checked leaves the
     * implementation name unset. An example key is
     * "accNo=123;sameBank=true;urgent=false;is2Merage=false".
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(';');
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(';');
        packageKey.append("urgent=").append(paymentInfo
                .is2Urgent());
        if ("pay_for_salary"
                .equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //加标签
            paymentInfo.setIndividual(true);
            pay4salary(busiImplInfo);
        } else if ("pay_for_capital_allocation"
                .equalsIgnoreCase(paymentInfo.getSubBizType())) {
            paymentInfo.setIndividual(false);
            //转账
            selectClass(paymentInfo, busiImplInfo);
        } else if ("pay_for_linkpay"
                .equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // This branch clears the name on paymentInfo directly and never sets one on
            // busiImplInfo. appendData then writes busiImplInfo's name over it.
            paymentInfo.setImplClassName(null);
        } else if ("pay"
                .equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //转账
            selectClass(paymentInfo, busiImplInfo);
        }
        //加是否合并的标识
        packageKey.append(';');
        // The merge flag is appended after every branch, so it always ends the key.
        packageKey.append("is2Merage=");
        packageKey.append(paymentInfo.is2Merge());
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        // The query implementation name is copied from busiImplInfo, though getBusiImplInfo never
        // sets it.
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    /**
     * 选择转账使用接口
     */
    private void selectClass(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) {
        // Same-bank transfers use InnerPayImpl and all others use OutterPayImpl. Both "pay" and
        // capital-allocation payments route through here.
        if (paymentInfo.is2SameBank()) {
            busiImplInfo.setImplName(InnerPayImpl.class.getName());
        } else {
            busiImplInfo.setImplName(OutterPayImpl.class.getName());
        }
    }

    private void pay4salary(BusiImplInfo busiImplInfo) {
        busiImplInfo.setImplName(SalaryPayImpl.class.getName());
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }


    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款路由","PretreatmentImpl_0","ebg-aqap-banks-gxnx-dc");
    }
}
