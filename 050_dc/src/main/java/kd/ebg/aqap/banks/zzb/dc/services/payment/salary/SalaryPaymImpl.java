/*
 * Sends a whole salary batch in one message and reads the bank's acceptance of it. pack needs a
 * configured contract number, totals the amounts, writes the batch head under the first payment's
 * batch sequence id, and writes one Map per payment with a running SeqNo and that payment's detail
 * sequence id. parse treats a non-success head as unconfirmed; otherwise it stores the bank's
 * BatchNo on every payment and marks the batch failed or processing as a whole. The outcome of
 * each row is left to SalaryQueryPayImpl, which reads that BatchNo.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.ZzbMetaDataImpl;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资（B2EAgentPayeeSalary）
 * 一批多笔，每笔明细带银行明细流水号（DetailSeqNo），银行受理后返回批次号，SalaryQueryPayImpl 按批次号查询每笔结果
 */
public class SalaryPaymImpl extends AbstractPayImpl implements IPay {

    /**
     * Taken from the shared configuration; it is also the connection key and the business code.
     */
    private static final String TRANCODE = BankBusinessConfig.SALARY_TRANSCODE;

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    /**
     * 与业务参数 SALARY_BATCH_SIZE 一致
     */
    @Override
    public int getBatchSize() {
        return 2000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Payer, batch id and remark come from this first payment only; the same fields of the
        // other payments are not read. An empty list fails here.
        PaymentInfo first = paymentInfos.get(0);
        // Read from the bank parameters of the current request context and checked before any
        // message is built.
        String contractNo = RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.CONTRACTNO);
        if (StringUtils.isEmpty(contractNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置代发工资合同号",
                    "SalaryPaymImpl_0", PROJECT, new Object[0]));
        }
        // Summed from the unrounded amounts and rounded once when written; e.g. 3000, 2000 and
        // 1000 give TotalAmt 6000.00.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            totalAmt = totalAmt.add(paymentInfo.getAmount());
        }
        // The batch sequence id is both the head's request sequence and ClientBatchNo, which
        // SalaryQueryPayImpl sends again beside BatchNo.
        Element root = ZZB_Packer.buildMessage(TRANCODE, first.getBankBatchSeqId());
        Element body = root.getChild("Body");
        JDomUtils.addChild(body, "ContractNo", contractNo); // 代发工资合同号
        JDomUtils.addChild(body, "PayAcNo", first.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "PayAcName", first.getAccName()); // 付款户名
        JDomUtils.addChild(body, "ClientBatchNo", first.getBankBatchSeqId()); // 客户批次号
        // The size of the same list the Map rows are written from, so TotalNum and the row count
        // agree.
        JDomUtils.addChild(body, "TotalNum", String.valueOf(paymentInfos.size())); // 总笔数
        JDomUtils.addChild(body, "TotalAmt", totalAmt.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()); // 总金额
        // The first payment's explanation is the batch remark; null becomes empty.
        JDomUtils.addChild(body, "Remark", first.getExplanation() == null ? "" : first.getExplanation()); // 用途
        Element list = JDomUtils.addChild(body, "List");
        // SeqNo numbers the rows from 1 in list order; three payments give 1, 2 and 3.
        int seqNo = 1;
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element map = JDomUtils.addChild(list, "Map");
            JDomUtils.addChild(map, "SeqNo", String.valueOf(seqNo++)); // 序号
            // The query reply returns this id per row, and SalaryQueryPayImpl uses it to match the
            // row back to its payment.
            JDomUtils.addChild(map, "DetailSeqNo", paymentInfo.getBankDetailSeqId()); // 明细流水号
            JDomUtils.addChild(map, "AcNo", paymentInfo.getIncomeAccNo()); // 收款账号
            JDomUtils.addChild(map, "AcName", paymentInfo.getIncomeAccName()); // 收款户名
            JDomUtils.addChild(map, "Amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()); // 金额
            JDomUtils.addChild(map, "Remark", paymentInfo.getExplanation() == null ? "" : paymentInfo.getExplanation()); // 附言
        }
        return ZZB_Packer.toXml(root);
    }

    /**
     * 返回码 000000：Body.ProcessState 为 FL 时整批失败，否则整批已受理（银行处理中），保存银行批次号 BatchNo；
     * 其他返回码银行可能已受理，置为交易未确认
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        String bankStatus = headRsp.getResponseCode();
        // The whole batch becomes UNKNOWN with the head code and message, and no BatchNo is
        // stored, so a later query has only the client batch number to send.
        if (!BankBusinessConfig.SUCCESS_CODE.equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "SalaryPaymImpl_1", PROJECT, new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // Body is required once the head reports success.
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        String batchNo = body.getChildTextTrim("BatchNo");
        // Stored on every payment of the batch as the BatchNo system field; SalaryQueryPayImpl
        // reads it from the first payment.
        if (!StringUtils.isEmpty(batchNo)) {
            //保存银行批次号
            PaymentInfoSysFiled.set(paymentInfos, "BatchNo", batchNo);
        }
        String processState = body.getChildTextTrim("ProcessState");
        String errMsg = body.getChildTextTrim("ErrMsg");
        String bankMsg = StringUtils.isEmpty(errMsg) ? headRsp.getResponseMessage() : errMsg;
        // FL fails the whole batch; the failure text is bankMsg, or a fixed text when both ErrMsg
        // and the head message are empty.
        if ("FL".equalsIgnoreCase(processState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    StringUtils.isEmpty(bankMsg) ? ResManager.loadKDString("交易失败", "SalaryPaymImpl_2", PROJECT, new Object[0]) : bankMsg,
                    bankStatus, bankMsg);
        } else {
            // Any other state, OK and empty included, leaves every payment SUBMITED, because
            // acceptance of the batch does not settle the single rows.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "SalaryPaymImpl_3", PROJECT, new Object[0]), bankStatus, bankMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Passes true, like the transfer payments, where the query base class passes false.
        ZZB_Packer.configFactory(factory, TRANCODE, true);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资(B2EAgentPayeeSalary)", "SalaryPaymImpl_4", PROJECT, new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only the pay_for_salary sub business type, compared ignoring case, is taken by this
        // class.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
