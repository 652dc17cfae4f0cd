/*
 * Fills the shared batch submit for code 5652. packHead puts the payer account's unit number
 * before the batch fields. Each detail carries the payee account, name, amount and note, and the
 * entrust number from the reply is stored on the payments through Packer. The class matches wage
 * payments only while the 8802 setting is off.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.salary;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.payment.SpdbBatchSubmitImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资文件提交（5652）：按单位编号（银企账户附加属性）提交一批代发明细；
 * 银行受理后返回业务委托编号，记入每笔付款，结果由本包的 QueryPayImpl（5630）查询，没有委托编号时先按 5626 找回
 */
public class PayImpl extends SpdbBatchSubmitImpl {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    public PayImpl() {
        super("5652", "PayImpl_12");
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isSalary(paymentInfo) && !BankBusinessConfig.isUse8802ForSalary();
    }

    @Override
    protected void packHead(Element body, PaymentInfo first) {
        // The unit number is looked up for the payer account: wage payments use getUnitNo, and
        // other payments in this class use getUnitNoOther.
        String unitNo = UseConvertor.isSalary(first) ? BankBusinessConfig.getUnitNo(first.getAccNo())
                : BankBusinessConfig.getUnitNoOther(first.getAccNo());
        // A missing or blank unit number throws while packing, so no request is signed or sent.
        if (StringUtils.isEmpty(unitNo) || unitNo.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发业务的‘单位编号’不能为空.请咨询银行获取并在银企云的'银企账户'的附加属性中进行维护。",
                    "PayImpl_11", PROJECT, new Object[0]));
        }
        JDomUtils.addChild(body, "unitNo", unitNo.trim());// 单位编号
    }

    @Override
    protected void packDetail(Element list, PaymentInfo paymentInfo) {
        JDomUtils.addChild(list, "payeeAcctNo", paymentInfo.getIncomeAccNo());// 收款账号
        JDomUtils.addChild(list, "payeeName", paymentInfo.getIncomeAccName());// 户名
        JDomUtils.addChild(list, "amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // 查询结果按收款账号、金额与备注对应付款，备注须与查询时比对的一致
        JDomUtils.addChild(list, "note", CommonUtils.getExplanationForSalary(paymentInfo));
    }

    @Override
    protected String keepAcceptance(Element body, PaymentInfo[] paymentInfos) {
        String entrustSeqNo = body.getChildTextTrim("entrustSeqNo");// 业务委托编号
        // An empty entrust number is not stored, but it is still returned as the bank message, and
        // it is null when the element is absent.
        if (!StringUtils.isEmpty(entrustSeqNo)) {
            Packer.setEntrustSeqNo(paymentInfos, entrustSeqNo);
        }
        return entrustSeqNo;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("5652代发工资文件提交", "PayImpl_13", PROJECT, new Object[0]);
    }
}
