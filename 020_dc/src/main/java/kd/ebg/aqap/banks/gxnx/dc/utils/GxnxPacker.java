/*
 * Builds the XML request strings for balance, today's and past details, same-bank and other-bank
 * transfers, salary batches and the result queries of each. Every builder calls packHead, which
 * creates ROOT/REQ/REQHEAD and hands back the empty REQBODY. The builder adds its business fields
 * there and serialises the whole tree through toXml with the context charset. Queries and detail
 * pages get a newly generated sequence as TranSeq, while payments reuse the payment's own bank
 * detail or batch sequence so a later query can name it. Every amount passes through formatAmount,
 * and optional text that is null is sent as an empty string.
 */
package kd.ebg.aqap.banks.gxnx.dc.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.GxnxMetaDataImpl;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 广西农信请求报文：根节点 ROOT 下的 REQ，含报文头 REQHEAD（交易码、客户代码、企业代号、交易流水号、请求日期时间）
 * 与报文体 REQBODY；银行应答的 RESP/RESPHEAD/RESPBODY 由 GxnxParser 读取。
 */
public class GxnxPacker {

    /**
     * 每次明细查询请求的记录数，与 TodayDetailImpl/HisDetailImpl 的翻页步长一致
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Shared formatters: DATE for query ranges and request dates, TIME for the request time in the
     * head.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private GxnxPacker() {
    }

    /**
     * 当日余额查询（1001S）
     */
    public static String packBalance(BankBalanceRequest request) {
        Element root = JDomUtils.createRoot("ROOT");
        // Fields added to body land under ROOT/REQ/REQBODY, because packHead returns that node.
        Element body = packHead(root, "1001S", Sequence.gen18Sequence());
        JDomUtils.addChild(body, "AcctNo", request.getAcnt().getAccNo());//账号
        // A null bank currency still produces an empty CCY node, so the body keeps the same shape
        // either way.
        JDomUtils.addChild(body, "CCY", nullAsBlank(request.getBankCurrency()));//币种
        return toXml(root);
    }

    /**
     * 当日交易明细查询（1003S），按起始记录号翻页
     *
     * @param pageTag 起始记录号，从 "0" 起每页加 10
     */
    public static String packTodayDetail(BankDetailRequest request, String pageTag) {
        // Start and end are both the local system date, so this page covers one day only.
        LocalDate today = LocalDate.now();
        return packDetail(request, "1003S", today, today, pageTag);
    }

    /**
     * 历史交易明细查询（1004S），按起始记录号翻页
     *
     * @param pageTag 起始记录号，从 "0" 起每页加 10
     */
    public static String packHisDetail(BankDetailRequest request, String pageTag) {
        return packDetail(request, "1004S", request.getStartDate(), request.getEndDate(), pageTag);
    }

    private static String packDetail(BankDetailRequest request, String tranCode, LocalDate startDate, LocalDate endDate, String pageTag) {
        Element root = JDomUtils.createRoot("ROOT");
        Element body = packHead(root, tranCode, Sequence.gen18Sequence());
        JDomUtils.addChild(body, "AcctNo", request.getAcnt().getAccNo());//账号
        JDomUtils.addChild(body, "CCY", nullAsBlank(request.getBankCurrency()));//币种
        JDomUtils.addChild(body, "StartDate", startDate.format(DATE));//起始日期
        JDomUtils.addChild(body, "EndDate", endDate.format(DATE));//终止日期
        // A null or empty pageTag falls back to record "0". QueryNo is always PAGE_SIZE, so
        // BeginNo 20 with QueryNo 10 asks for the ten records from 20 on.
        JDomUtils.addChild(body, "BeginNo", StringUtils.isEmpty(pageTag) ? "0" : pageTag);//起始记录号
        JDomUtils.addChild(body, "QueryNo", String.valueOf(PAGE_SIZE));//本次查询笔数
        return toXml(root);
    }

    /**
     * 行内转账（2001S/R），一笔一个请求，交易流水号即银行明细流水号，查询时原样带回
     */
    public static String packSameBankPay(BankPayRequest request) {
        // get(0) needs at least one payment in the list; any further entries are not packed into
        // this request.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = JDomUtils.createRoot("ROOT");
        Element body = packHead(root, "2001S/R", paymentInfo.getBankDetailSeqID());
        packTransfer(body, paymentInfo);
        return toXml(root);
    }

    /**
     * 跨行转账（2002S/R），比行内转账多收款行行号、行名和加急标志
     */
    public static String packDiffBankPay(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = JDomUtils.createRoot("ROOT");
        Element body = packHead(root, "2002S/R", paymentInfo.getBankDetailSeqID());
        packTransfer(body, paymentInfo);
        // These three nodes follow the shared transfer fields, so the body order is PayAcctNo
        // through Useage, then RecBankNo, RecBankName, UrgentFlag.
        JDomUtils.addChild(body, "RecBankNo", nullAsBlank(paymentInfo.getIncomeCnaps()));//收款行联行号
        JDomUtils.addChild(body, "RecBankName", nullAsBlank(paymentInfo.getIncomeBankName()));//收款行名称
        JDomUtils.addChild(body, "UrgentFlag", paymentInfo.is2Urgent() ? "1" : "0");//加急标志：1加急 0普通
        return toXml(root);
    }

    /**
     * 行内转账结果查询（1005S/R），以原交易流水号查询
     */
    public static String packQuerySameBankPay(BankPayRequest request) {
        return packQuerySingle(request, "1005S/R");
    }

    /**
     * 跨行转账结果查询（1006S/R），以原交易流水号查询
     */
    public static String packQueryDiffBankPay(BankPayRequest request) {
        return packQuerySingle(request, "1006S/R");
    }

    /**
     * 工资代发（3003S/R）：一批一个请求，明细放在代发文件中，文件按报文字符集编码后 gzip 压缩并转 Base64 放入 HPCont。
     * 文件首行为汇总行（总笔数|总金额|付款账号），之后每行一笔：明细流水号|收款账号|收款户名|金额|币种|用途
     */
    public static String packSalaryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo first = paymentInfos.get(0);
        // The total adds the unrounded amounts and is rounded once when formatted. For example,
        // 2500.00 + 1800.00 + 900.00 gives TotalAmt 5200.00.
        BigDecimal totalAmount = BigDecimal.ZERO;
        StringBuilder lines = new StringBuilder();
        for (PaymentInfo paymentInfo : paymentInfos) {
            totalAmount = totalAmount.add(paymentInfo.getAmount());
            // Only the explanation goes through clean; the payee account and name are appended
            // exactly as given.
            lines.append(paymentInfo.getBankDetailSeqID()).append('|')
                    .append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(formatAmount(paymentInfo.getAmount())).append('|')
                    .append(nullAsBlank(paymentInfo.getCurrency())).append('|')
                    .append(clean(paymentInfo.getExplanation())).append('\n');
        }
        // The summary line is built after the loop because it needs the count and total, yet it is
        // placed first in the file. Three rows totalling 5200 give "3|5200.00|" plus the payer
        // account and a newline.
        String header = paymentInfos.size() + "|" + formatAmount(totalAmount) + "|" + first.getAccNo() + "\n";
        String fileContent = header + lines;

        byte[] fileBytes;
        try {
            // The file is encoded in the same context charset as the XML before compression, so
            // the file bytes and the message share one charset.
            fileBytes = fileContent.getBytes(RequestContextUtils.getCharset());
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发文件编码失败：", "GxnxPacker_0", "ebg-aqap-banks-gxnx-dc"), e);
        }

        Element root = JDomUtils.createRoot("ROOT");
        // The first payment's batch sequence serves as TranSeq, BatchNo and file name; batch B001
        // sends HPFile "B001.txt".
        Element body = packHead(root, "3003S/R", first.getBankBatchSeqID());
        JDomUtils.addChild(body, "BatchNo", first.getBankBatchSeqID());//批次号
        JDomUtils.addChild(body, "PayAcctNo", first.getAccNo());//付款账号
        JDomUtils.addChild(body, "PayAcctName", nullAsBlank(first.getAccName()));//付款户名
        // Batch-level currency, payer name and use are all taken from the first payment only.
        JDomUtils.addChild(body, "CCY", nullAsBlank(first.getCurrency()));//币种
        JDomUtils.addChild(body, "TotalNo", String.valueOf(paymentInfos.size()));//总笔数
        JDomUtils.addChild(body, "TotalAmt", formatAmount(totalAmount));//总金额
        JDomUtils.addChild(body, "Useage", clean(first.getExplanation()));//用途
        JDomUtils.addChild(body, "HPFile", first.getBankBatchSeqID() + ".txt");//代发文件名
        JDomUtils.addChild(body, "HPCont", GzipUtil.gzipAndEncoder(fileBytes));//代发文件内容
        return toXml(root);
    }

    /**
     * 工资代发结果查询（3004S/R），以原批次号查询，银行以同样格式的结果文件返回每笔状态
     */
    public static String packQuerySalaryPay(BankPayRequest request) {
        // This query uses a newly generated TranSeq and points at the batch through OrgBatchNo,
        // unlike the payment itself, which used the batch sequence as TranSeq.
        PaymentInfo first = request.getPaymentInfos().get(0);
        Element root = JDomUtils.createRoot("ROOT");
        Element body = packHead(root, "3004S/R", Sequence.gen18Sequence());
        JDomUtils.addChild(body, "PayAcctNo", first.getAccNo());//付款账号
        JDomUtils.addChild(body, "OrgBatchNo", first.getBankBatchSeqID());//原批次号
        JDomUtils.addChild(body, "OrgTranDate", requestDate(first));//原交易日期
        return toXml(root);
    }

    /**
     * Shared by the two single-transfer result queries, which differ only in transaction code;
     * only the first payment in the request is queried.
     */
    private static String packQuerySingle(BankPayRequest request, String tranCode) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = JDomUtils.createRoot("ROOT");
        Element body = packHead(root, tranCode, Sequence.gen18Sequence());
        JDomUtils.addChild(body, "PayAcctNo", paymentInfo.getAccNo());//付款账号
        JDomUtils.addChild(body, "OrgTranSeq", paymentInfo.getBankDetailSeqID());//原交易流水号
        JDomUtils.addChild(body, "OrgTranDate", requestDate(paymentInfo));//原交易日期
        return toXml(root);
    }

    /**
     * 单笔转账的公共字段
     */
    private static void packTransfer(Element body, PaymentInfo paymentInfo) {
        JDomUtils.addChild(body, "PayAcctNo", paymentInfo.getAccNo());//付款账号
        JDomUtils.addChild(body, "PayAcctName", nullAsBlank(paymentInfo.getAccName()));//付款户名
        // The payee account and name are added without nullAsBlank, unlike the payer name,
        // currency and use.
        JDomUtils.addChild(body, "RecAcctNo", paymentInfo.getIncomeAccNo());//收款账号
        JDomUtils.addChild(body, "RecAcctName", paymentInfo.getIncomeAccName());//收款户名
        JDomUtils.addChild(body, "CCY", nullAsBlank(paymentInfo.getCurrency()));//币种
        JDomUtils.addChild(body, "TranAmt", formatAmount(paymentInfo.getAmount()));//金额
        JDomUtils.addChild(body, "Useage", clean(paymentInfo.getExplanation()));//用途
    }

    /**
     * 组装 REQ/REQHEAD，返回 REQBODY 供业务字段填写
     */
    private static Element packHead(Element root, String tranCode, String tranSeq) {
        // Head fields go in a fixed order: TranCode, UserID, ErpNo, TranSeq, TranDate, TranTime.
        // UserID and ErpNo are read from the current request context's bank parameters and become
        // blank when null.
        Element req = JDomUtils.addChild(root, "REQ");
        Element head = JDomUtils.addChild(req, "REQHEAD");
        // One timestamp feeds both TranDate and TranTime, so the two cannot fall on different
        // sides of midnight.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "TranCode", tranCode);//交易码
        JDomUtils.addChild(head, "UserID", nullAsBlank(RequestContextUtils.getBankParameterValue(GxnxMetaDataImpl.UserID)));//客户代码
        JDomUtils.addChild(head, "ErpNo", nullAsBlank(RequestContextUtils.getBankParameterValue(GxnxMetaDataImpl.ErpNo)));//企业代号
        JDomUtils.addChild(head, "TranSeq", tranSeq);//交易流水号
        JDomUtils.addChild(head, "TranDate", now.format(DATE));//请求日期
        JDomUtils.addChild(head, "TranTime", now.format(TIME));//请求时间
        // REQBODY is added after REQHEAD, so it follows the head in the serialised message.
        return JDomUtils.addChild(req, "REQBODY");
    }

    /**
     * Prefers the submit-success time, then the request time, and falls back to today's local date
     * only when both are null.
     */
    private static String requestDate(PaymentInfo paymentInfo) {
        LocalDateTime time = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime() : paymentInfo.getRequestTime();
        return (time != null ? time.toLocalDate() : LocalDate.now()).format(DATE);
    }

    /**
     * Serialises with the context charset, the same one the salary file is encoded in.
     */
    private static String toXml(Element root) {
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    private static String formatAmount(BigDecimal amount) {
        // Two decimals, half up: 12.345 becomes "12.35" and 100 becomes "100.00"; toPlainString
        // keeps large values out of exponent form.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 代发文件以 "|" 和换行分隔，用途中的这两种字符换成空格
     */
    private static String clean(String text) {
        // Also replaces '\r' and turns null into an empty string, so "A|B\nC" becomes "A B C".
        return nullAsBlank(text).replace('|', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private static String nullAsBlank(String text) {
        return text == null ? "" : text;
    }
}
