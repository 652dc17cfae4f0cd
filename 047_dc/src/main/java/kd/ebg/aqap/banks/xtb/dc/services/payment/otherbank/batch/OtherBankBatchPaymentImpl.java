/*
 * Sends many payments from one payer as a single batch request. The payee lines are written to a
 * pipe-delimited file that is uploaded first. The XML body then carries the batch number, the
 * payer, the total amount and count, and the file name. The head's file flag is "1", and results
 * are confirmed later through OtherBankBatchQueryPayImpl.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.payment.XTBPayImpl;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 批量对外支付（行内、跨行），交易码 300003
 * 明细写入上传文件，报文只带批次信息和文件名；批次号为银行批次流水号，结果由 OtherBankBatchQueryPayImpl（200112、200202）查询
 */
public class OtherBankBatchPaymentImpl extends XTBPayImpl {

    private static final String TRANCODE = "300003";

    public OtherBankBatchPaymentImpl() {
        // File flag "1" tells the bank that the details are in an uploaded file rather than in the
        // body.
        super(TRANCODE, "1", "批量对外支付", "OtherBankBatchPaymentImpl_0", "OtherBankBatchPaymentImpl_1");
    }

    /**
     * 与查询的每批笔数一致
     */
    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OtherBankBatchQueryPayImpl.class;
    }

    @Override
    protected void packBody(Element body, PaymentInfo[] paymentInfos) {
        // The same id fills batch_no here, the head's req_no through the parent, and the front of
        // the file name.
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        // 批次级的内容取第一笔：同一批次的付款账号、币种相同（PretreatmentImpl 按付款账号分包）
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId); // 批次号
        JDomUtils.addChild(body, "pay_acno", paymentInfos[0].getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos[0].getCurrency()); // 币种
        JDomUtils.addChild(body, "pay_acname", paymentInfos[0].getAccName()); // 付款户名

        // 明细文件：首行为字段名，每个字段以 "|" 结尾，每行以回车换行结束
        StringBuilder content = new StringBuilder("rcv_acno|rcv_acname|rcv_bank_no|rcv_bank_name|same_bank_flag|amt|postscript|\r\n");
        // Starts at 0.00, so each add keeps at least two decimal places; for example, 30.00 plus
        // 40.00 gives 70.00.
        BigDecimal totalAmt = new BigDecimal("0.00");
        for (PaymentInfo paymentInfo : paymentInfos) {
            content.append(paymentInfo.getIncomeAccNo()).append("|")
                    .append(paymentInfo.getIncomeAccName()).append("|")
                    .append(blank(paymentInfo.getIncomeCnaps())).append("|")
                    .append(blank(paymentInfo.getIncomeBankName())).append("|")
                    .append(paymentInfo.is2SameBank() ? "1" : "0").append("|")
                    .append(paymentInfo.getAmount().toPlainString()).append("|")
                    .append(blank(paymentInfo.getExplanation())).append("|")
                    .append("\r\n");
            totalAmt = totalAmt.add(paymentInfo.getAmount());
        }
        // The file name is the batch id, "@", and the current time as fourteen digits, so
        // resending the same batch produces a new name.
        String fileName = bankBatchSeqId + "@" + DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        // 先上传明细文件，再发送引用该文件的请求
        IOUtils.uploadFileFromLocal(fileName, content.toString());

        JDomUtils.addChild(body, "amt", totalAmt.toPlainString()); // 总金额
        // count and record_num both equal the array length, which is also the number of data rows
        // written to the file.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.length)); // 总笔数
        // The batch-level purpose is always sent empty, while the postscript below takes the first
        // payment's explanation.
        JDomUtils.addChild(body, "purpose", ""); // 用途
        JDomUtils.addChild(body, "postscript", blank(paymentInfos[0].getExplanation())); // 附言
        JDomUtils.addChild(body, "field_num", "7"); // 明细文件字段个数
        JDomUtils.addChild(body, "record_num", String.valueOf(paymentInfos.length)); // 明细文件明细笔数
        JDomUtils.addChild(body, "file_name", fileName); // 上送文件名称
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 PretreatmentImpl 一致：付款且本次多于一笔
        Integer totalCount = paymentInfo.getTotalCount();
        // Unlike the single-payment match, this checks for null explicitly before unboxing the
        // count, so a missing count gives false.
        return "pay".equals(paymentInfo.getSubBizType()) && totalCount != null && totalCount > 1;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量对外支付", "OtherBankBatchPaymentImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
