/*
 * Asks the bank for the rows of one salary batch and settles each payment from its own row.
 * packBody sends the BatchNo stored by SalaryPaymImpl together with the client batch number, both
 * read from the first payment. parseBody walks Body.List, pairs each Map with a payment by
 * DetailSeqNo and passes that row's state and message on; rows that match no payment are skipped.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.banks.zzb.dc.services.payment.ZZBQueryPayImpl;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资结果查询（B2EAgentPayeeSalaryQry）
 * 按代发时银行返回的批次号（没有时按客户批次号）查询，应答中每笔明细按明细流水号 DetailSeqNo 对应到付款
 */
public class SalaryQueryPayImpl extends ZZBQueryPayImpl {

    private static final String TRANCODE = "B2EAgentPayeeSalaryQry";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    public SalaryQueryPayImpl() {
        super(TRANCODE);
    }

    @Override
    public int getBatchSize() {
        // Same size as SalaryPaymImpl, so a batch of that size fits in one query.
        return 2000;
    }

    @Override
    protected void packBody(Element body, List<PaymentInfo> paymentInfos) {
        PaymentInfo first = paymentInfos.get(0);
        // Null when the salary reply held no BatchNo, for example after a non-success head; it is
        // then sent empty and ClientBatchNo still identifies the batch.
        String batchNo = PaymentInfoSysFiled.get(first, "BatchNo");
        JDomUtils.addChild(body, "BatchNo", batchNo == null ? "" : batchNo); // 银行批次号
        JDomUtils.addChild(body, "ClientBatchNo", first.getBankBatchSeqId()); // 客户批次号
    }

    @Override
    protected String queryFailedText() {
        return ResManager.loadKDString("代发工资结果查询失败 :%s", "SalaryQueryPayImpl_0", PROJECT, new Object[0]);
    }

    /**
     * Body.List 下每个 Map 为一笔：DetailSeqNo、ProcessState（OK 成功，FL 失败，UC、BH 处理中）、ErrMsg；银行没有返回的付款保持原状态
     */
    @Override
    protected void parseBody(Element body, List<PaymentInfo> paymentInfos, String bankStatus, String headMsg) {
        Element list = body.getChild("List");
        // Without a List element no payment is touched, so every payment keeps the state it had.
        if (list == null) {
            return;
        }
        List<Element> records = list.getChildren("Map");
        for (Element record : records) {
            String detailSeqNo = record.getChildTextTrim("DetailSeqNo");
            // Looks up the payment for this row's DetailSeqNo in the request list; a null result
            // means the row belongs to no payment here.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, detailSeqNo);
            if (paymentInfo == null) {
                continue;
            }
            String errMsg = record.getChildTextTrim("ErrMsg");
            // The row's ErrMsg takes precedence over the head message; a DetailSeqNo that occurs
            // twice sets the same payment again, so the later row wins.
            ZZB_Parser.setPaymentState(paymentInfo, record.getChildTextTrim("ProcessState"), bankStatus,
                    StringUtils.isEmpty(errMsg) ? headMsg : errMsg);
        }
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果查询", "SalaryQueryPayImpl_1", PROJECT, new Object[0]);
    }
}
