package kd.ebg.aqap.banks.bea.dc.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bea.dc.detail.DetailPage;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * Builds the request messages posted to the bank's servlet: a REQUEST_MESSAGE root holding one
 * opReq with the business code (opName), the request serial number, the request time and the
 * business fields under ReqParam. The answers come back as opRep and are read by BeaParser.
 */
public class BeaPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BeaPacker.class);

    /** 活期余额查询 */
    public static final String BIZ_BALANCE = "2204";
    /** 账户历史余额查询 */
    public static final String BIZ_HIS_BALANCE = "2203";
    /** 交易明细查询 */
    public static final String BIZ_DETAIL = "2301";
    /** 单笔转账支付 */
    public static final String BIZ_PAY = "2101";
    /** 转账支付结果查询 */
    public static final String BIZ_QUERY_PAY = "2102";

    /** The "KD" marker the detail parser looks for in MAK3 (the text before it is the flag). */
    public static final String KD_FLAG = "KD";

    /**
     * The formatters are immutable, so sharing them as statics across threads is fine.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static String packBalance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        Element root = createRoot(BIZ_BALANCE);
        Element reqParam = getReqParam(root);
        JDomUtils.addChild(reqParam, "ACCT_NO", acnt.getAccNo());
        JDomUtils.addChild(reqParam, "CCY", request.getBankCurrency());
        return toString(root);
    }

    /**
     * The date range is sent as given; the bank answers one opResult per day (TRAN_DATE).
     */
    public static String packHisBalance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        Element root = createRoot(BIZ_HIS_BALANCE);
        Element reqParam = getReqParam(root);
        JDomUtils.addChild(reqParam, "ACCT_NO", acnt.getAccNo());
        JDomUtils.addChild(reqParam, "CCY", request.getBankCurrency());
        JDomUtils.addChild(reqParam, "START_DATE", formatDate(request.getStartDate()));
        JDomUtils.addChild(reqParam, "END_DATE", formatDate(request.getEndDate()));
        return toString(root);
    }

    /**
     * The framework counts pages from 0; the bank pages by the number of the first record, so page
     * 0 asks from record 1, page 1 from record 51, and so on (see DetailPage).
     */
    public static String packDetail(BankDetailRequest request, String page) {
        BankAcnt acnt = request.getAcnt();
        // A null or blank page means page 0. Text that is not a number throws
        // NumberFormatException.
        int pageIndex = StringUtils.isEmpty(page) ? 0 : Integer.parseInt(page.trim());
        // For example, page 2 gives 2 × 50 + 1 = 101 with a page size of 50.
        int startNum = pageIndex * DetailPage.PAGENUMBER + 1;

        Element root = createRoot(BIZ_DETAIL);
        Element reqParam = getReqParam(root);
        JDomUtils.addChild(reqParam, "ACCT_NO", acnt.getAccNo());
        JDomUtils.addChild(reqParam, "CCY", request.getBankCurrency());
        JDomUtils.addChild(reqParam, "START_DATE", formatDate(request.getStartDate()));
        JDomUtils.addChild(reqParam, "END_DATE", formatDate(request.getEndDate()));
        JDomUtils.addChild(reqParam, "START_NUM", String.valueOf(startNum));
        // Each request asks for a full page, even when fewer records remain.
        JDomUtils.addChild(reqParam, "QUERY_NUM", String.valueOf(DetailPage.PAGENUMBER));
        logger.info("东亚银行明细查询，账号：" + acnt.getAccNo() + "，起始记录：" + startNum);
        return toString(root);
    }

    /**
     * One payment per message: the pay answer carries a single TRAN_FLAG for the whole request.
     * Amounts go in fen, as the bank's TRAN_AMT is in fen in its detail rows too.
     */
    public static String packPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // An empty list or more than one payment is refused before anything is packed.
        if (paymentInfos == null || paymentInfos.size() != 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("东亚银行付款每次只能提交一笔", "BeaPacker_0",
                    "ebg-aqap-banks-bea-dc", new Object[0]));
        }
        PaymentInfo info = paymentInfos.get(0);

        Element root = createRoot(BIZ_PAY);
        Element reqParam = getReqParam(root);
        // packQueryPay sends this same value to find the payment. It must not change between pay
        // and query.
        JDomUtils.addChild(reqParam, "CUST_SEQ_NO", info.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "PAYER_ACCT_NO", info.getAccNo());
        JDomUtils.addChild(reqParam, "PAYER_ACCT_NAME", info.getAccName());
        JDomUtils.addChild(reqParam, "PAYEE_ACCT_NO", info.getIncomeAccNo());
        JDomUtils.addChild(reqParam, "PAYEE_ACCT_NAME", info.getIncomeAccName());
        // Null names and codes become empty, so the element is always present. This applies to
        // same-bank payments without a CNAPS code.
        JDomUtils.addChild(reqParam, "PAYEE_BANK_NAME", nullAsBlank(info.getIncomeBankName()));
        JDomUtils.addChild(reqParam, "PAYEE_CNAPS", nullAsBlank(info.getIncomeCnaps()));
        // Y: 东亚银行行内转账; N: 跨行转账
        JDomUtils.addChild(reqParam, "SAME_BANK_FLAG", info.is2SameBank() ? "Y" : "N");
        // Y: 对私; N: 对公
        JDomUtils.addChild(reqParam, "PERSONAL_FLAG", info.is2Individual() ? "Y" : "N");
        JDomUtils.addChild(reqParam, "URGENT_FLAG", info.is2Urgent() ? "Y" : "N");
        JDomUtils.addChild(reqParam, "CCY", info.getCurrency());
        JDomUtils.addChild(reqParam, "TRAN_AMT", YtoF(info.getAmount()));
        JDomUtils.addChild(reqParam, "TRAN_DESC", nullAsBlank(info.getExplanation()));
        // With the KD flag on, MAK3 carries "<detail seq id>KD"; the bank echoes MAK3 in its
        // detail rows, and the detail parser takes the text before "KD" as the return flag.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // MAK3 is sent only when the KD flag is configured. Otherwise the element is absent.
            JDomUtils.addChild(reqParam, "MAK3", info.getBankDetailSeqID() + KD_FLAG);
            // The payment's KD flag id is set only when MAK3 was sent, so the detail matching
            // lines up with what the bank echoes.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
        }
        logger.info("东亚银行付款，流水号：" + info.getBankDetailSeqID() + "，付款账号：" + info.getAccNo()
                + "，收款账号：" + info.getIncomeAccNo() + "，金额：" + info.getAmount());
        return toString(root);
    }

    /**
     * Asks for the payment by the serial number it was sent with and the day it was submitted.
     */
    public static String packQueryPay(BankPayRequest request) {
        // Only the first payment is queried. The batch size of 1 keeps that the only one.
        PaymentInfo info = request.getPaymentInfos().get(0);
        Element root = createRoot(BIZ_QUERY_PAY);
        Element reqParam = getReqParam(root);
        JDomUtils.addChild(reqParam, "CUST_SEQ_NO", info.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "PAYER_ACCT_NO", info.getAccNo());
        LocalDateTime submitTime = info.getSubmitSuccessTime();
        // If there is no submit time, an empty TRAN_DATE is sent rather than a guessed day.
        JDomUtils.addChild(reqParam, "TRAN_DATE", submitTime == null ? "" : submitTime.format(DATE));
        return toString(root);
    }

    private static Element createRoot(String bizCode) {
        Element root = new Element("REQUEST_MESSAGE");
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "opName", bizCode);
        // This uses the context's bank request seq. Without one, it falls back to the current time
        // as 14 digits (yyyyMMddHHmmss).
        JDomUtils.addChild(opReq, "serialNo", getSerialNo());
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DATE_TIME));
        JDomUtils.addChild(opReq, "ReqParam");
        return root;
    }

    private static Element getReqParam(Element root) {
        // This follows the path createRoot builds: REQUEST_MESSAGE/opReq/ReqParam.
        return JDomUtils.getChildElement(JDomUtils.getChildElement(root, "opReq"), "ReqParam");
    }

    private static String getSerialNo() {
        EBContext context = RequestContextUtils.getRequestContext();
        String seq = context == null ? null : context.getBankRequestSeq();
        return StringUtils.isEmpty(seq) ? LocalDateTime.now().format(DATE_TIME) : seq;
    }

    private static String toString(Element root) {
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    private static String formatDate(LocalDate date) {
        // A null date is sent as an empty element, not left out.
        return date == null ? "" : date.format(DATE);
    }

    private static String nullAsBlank(String s) {
        return s == null ? "" : s;
    }

    // Converts an amount in yuan to fen, e.g. 123.45 becomes "12345".
    private static String YtoF(BigDecimal amount) {
        // Rounding to two places comes first, so 12.345 becomes 12.35 and then "1235". 100 becomes
        // 100.00 and then "10000". toPlainString keeps forms like 1E+4 out of the message.
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).movePointRight(2).toPlainString();
    }
}
