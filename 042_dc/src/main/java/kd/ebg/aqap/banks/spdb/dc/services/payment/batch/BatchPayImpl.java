/*
 * Fills the hooks of the shared batch submit for code 8802. Each payment becomes one
 * detailedContent string in the field order the class comment gives, and the reply's acceptance
 * number is copied to every payment's bank reference. The class matches wage payments only when
 * the 8802 setting is on. The salary PayImpl requires that setting to be off, so for a given
 * setting a wage payment matches only one of the two.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.batch;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.payment.SpdbBatchSubmitImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 大批量支付（8802），代发工资选用 8802 时由付款前置处理指定
 * 每笔明细为 "|" 分隔的要素集：0 明细流水号、1 付款账号、2 付款户名、3 金额、4 系统标记（0 同行 1 跨行）、5 同城异地标志、
 * 6 收款行行号、7 收款行名称、8 收款账号、9 收款户名、10 收款人类别（0 对公 1 对私）、11 附言；
 * 银行受理后返回受理编号（acceptNo），记入付款的银行参考号，结果由 QueryBatchPayImpl（8805）按受理编号查询
 */
public class BatchPayImpl extends SpdbBatchSubmitImpl {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    public BatchPayImpl() {
        // BatchPayImpl_0 is the resource key for the processing text that the parent sets on
        // accepted payments.
        super("8802", "BatchPayImpl_0");
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryBatchPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This is the reverse of salary.PayImpl's condition on the same setting.
        return isSalary(paymentInfo) && BankBusinessConfig.isUse8802ForSalary();
    }

    @Override
    protected void packDetail(Element list, PaymentInfo paymentInfo) {
        StringBuilder content = new StringBuilder();
        // The amount is scaled half up to two decimals, so 30 becomes 30.00. Same bank and same
        // city each write 0 and otherwise 1; an individual payee writes 1 and otherwise 0.
        content.append(paymentInfo.getBankDetailSeqID()).append('|')
                .append(paymentInfo.getAccNo()).append('|')
                .append(paymentInfo.getAccName()).append('|')
                .append(paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append('|')
                .append(paymentInfo.is2SameBank() ? "0" : "1").append('|')
                .append(paymentInfo.is2SameCity() ? "0" : "1").append('|')
                .append(nullAsBlank(paymentInfo.getIncomeCnaps())).append('|')
                .append(nullAsBlank(paymentInfo.getIncomeBankName())).append('|')
                .append(paymentInfo.getIncomeAccNo()).append('|')
                .append(paymentInfo.getIncomeAccName()).append('|')
                .append(paymentInfo.is2Individual() ? "1" : "0").append('|')
                .append(nullAsBlank(CommonUtils.getExplanationForSalary(paymentInfo)));
        JDomUtils.addChild(list, "detailedContent", content.toString());
    }

    @Override
    protected String keepAcceptance(Element body, PaymentInfo[] paymentInfos) {
        // Every payment in the batch gets the same acceptNo, the number the 8805 query later uses.
        // JDOM returns null when the element is absent.
        String acceptNo = body.getChildTextTrim("acceptNo");// 受理编号
        for (PaymentInfo paymentInfo : paymentInfos) {
            paymentInfo.setBankRefID(acceptNo);
        }
        return acceptNo;
    }

    private static String nullAsBlank(String value) {
        // This helper only maps null to empty; other text, pipes included, passes through
        // unchanged.
        return value == null ? "" : value;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("大批量支付(8802)", "BatchPayImpl_1", PROJECT, new Object[0]);
    }
}
