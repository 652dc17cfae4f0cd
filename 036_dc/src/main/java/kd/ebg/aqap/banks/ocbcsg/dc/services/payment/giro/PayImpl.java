/*
 * Sends one SGD payment as a single fixed-width GIRO record. pay builds the record with pack,
 * writes it through OcbcUtil.writePayFile, then uploads the file with OcbcUtil.sendPayFileToBank.
 * A failure before the upload starts marks the payment FAIL. Once the upload has started, every
 * outcome is UNKNOWN, and QueryPayImpl, named by defaultQueryClass, works out the result later.
 * match picks this class for any payment whose currency is SGD, ignoring case. getBatchSize
 * returns 1, and both pay and pack read only the first payment in the request.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.giro;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 新加坡元付款 GIRO（本地清算），同行他行的 SGD 付款都走 GIRO
 * 付款文件与 IFT、TT 同一定长格式（产品代码 GIRO），收款行以 SWIFT 代码标识；生成文件后上传 SFTP，结果由回执确认
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * Resource project name passed to ResManager.loadKDString together with each message key.
     */
    private static final String PROJECT = "ebg-aqap-banks-ocbcsg-dc";

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment supplies the file name, but the state calls below set every entry
        // in paymentInfos.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String filePath;
        try {
            String requestStr = this.pack(request);
            // The file name is the batch sequence ID plus .txt. OcbcUtil.getAckFileName builds the
            // acknowledgement name from it, so B123.txt waits for B123_ACK.txt.
            filePath = OcbcUtil.writePayFile(requestStr, paymentInfo.getBankBatchSeqID() + ".txt");
        } catch (Exception e) {
            // 文件尚未交给银行，可以确定失败
            logger.error("生成付款文件异常", e);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayImpl_0", PROJECT), "",
                    ResManager.loadKDString("生成付款文件异常", "PayImpl_1", PROJECT));
            return new EBBankPayResponse(paymentInfos);
        }
        try {
            // 开始上传后银行可能已收到文件，结果一律待回执确认
            boolean submitSuccess = OcbcUtil.sendPayFileToBank(filePath);
            // A false return from the upload changes only the bank message. The state is UNKNOWN
            // either way.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", PROJECT), "",
                    submitSuccess ? ResManager.loadKDString("文件上传至SFTP成功", "PayImpl_3", PROJECT)
                            : ResManager.loadKDString("文件上传至SFTP失败,请确认付款结果", "PayImpl_4", PROJECT));
        } catch (Exception e) {
            logger.error("付款文件上传sftp异常", e);
            // An exception thrown during the upload is logged and handled like a false return;
            // only the message text differs.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", PROJECT), "",
                    ResManager.loadKDString("文件上传至SFTP异常，请确认付款结果", "PayImpl_5", PROJECT));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        // One payment per request, which matches pay and pack reading only index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Names QueryPayImpl as the class that queries the results of payments sent here.
        return QueryPayImpl.class;
    }

    /**
     * 一条付款记录，字段宽度与 IFT、TT 相同
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Builds the record by appending fixed-width fields in a fixed order. Each field is
        // right-padded with spaces, and free-text fields are first cut with StringUtils.left so
        // they stay within their width.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        // The currency is padded to 3 characters once and reused for the account, amount and
        // beneficiary currency fields.
        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        sb.append(StringUtils.rightPad("GIRO", 4, " ")); // product id
        sb.append(StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ")); // reference No
        sb.append(StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ")); // customer account no
        sb.append(currency); // currency
        // Uses the booking time if present, otherwise today's local date, formatted as yyyyMMdd;
        // for example, 2025-03-04 gives 20250304.
        String tranDate = paymentInfo.getBookingTime() != null
                ? paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                : LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        sb.append(tranDate); // tran date
        sb.append(currency); // amount currency
        // toPlainString keeps the amount out of exponent notation. For example, 100.00 becomes
        // "100.00" followed by 9 spaces to fill 15 characters.
        sb.append(StringUtils.rightPad(paymentInfo.getAmount().toPlainString(), 15, " ")); // amount
        sb.append("N"); // notification
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccNo(), 35), 35, " ")); // bene account no
        sb.append(currency); // bene currency
        sb.append(StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ")); // bene name
        sb.append(StringUtils.rightPad("", 35 * 3, " ")); // identification
        sb.append(StringUtils.rightPad("", 35 * 4, " ")); // address lines
        sb.append(StringUtils.rightPad("", 4, " ")); // date of birth
        sb.append(StringUtils.rightPad("", 3, " ")); // country of residence
        sb.append(StringUtils.rightPad("", 35 * 4, " "));
        sb.append(StringUtils.rightPad("", 2, " ")); // CP tran code, SW tran code
        sb.append(StringUtils.rightPad("", 2, " ")); // fee
        sb.append(StringUtils.rightPad("", 140, " ")); // future use
        // defaultString turns a null explanation into "", so the 180-character purpose field is
        // then all blanks.
        sb.append(StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(paymentInfo.getExplanation()), 180), 180, " ")); // purpose of payment
        sb.append(StringUtils.rightPad("", 30, " "));
        String emails = paymentInfo.getEmails();
        // With e-mail addresses the marker is E followed by the first 50 characters; otherwise it
        // is M followed by 50 blanks. Both branches append 51 characters, so the offsets of later
        // fields do not move.
        if (StringUtils.isNotBlank(emails)) {
            sb.append("E").append(StringUtils.rightPad(StringUtils.left(emails, 50), 50, " "));
        } else {
            sb.append("M").append(StringUtils.rightPad("", 50, " "));
        }
        sb.append(StringUtils.rightPad("", 24, " ")); // receiver name
        sb.append(StringUtils.rightPad("", 256, " ")); // filler
        sb.append("C").append(StringUtils.rightPad("", 12, " ")); // bene car type / no
        sb.append(StringUtils.rightPad("", 11, " ")); // SGW node no
        sb.append(StringUtils.rightPad("", 35, " ")); // SGW ref no
        sb.append(StringUtils.rightPad("", 12 * 5, " ")); // SGW fields
        sb.append(StringUtils.rightPad("", 15 * 5, " ")); // field1 - field5
        sb.append(StringUtils.rightPad("", 11, " ")); // item code
        // The beneficiary bank is identified by its SWIFT code in an 11-character field. An
        // 8-character code such as OCBCSGSG gets 3 trailing spaces, and a null code gives all
        // blanks.
        sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getIncomeSwiftCode()), 11, " ")); // bene bank code
        sb.append(StringUtils.rightPad("", 16 * 2, " ")); // correspondent banks
        sb.append(StringUtils.rightPad("", 180, " ")); // intermediary bank
        // Three pairs of blank 4- and 30-character fields close the record.
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad("", 30, " "));
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad("", 30, " "));
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad("", 30, " "));
        // No line ending is added; writePayFile writes this string as the entire file content.
        return sb.toString();
    }

    /**
     * 结果由回执确认，没有同步应答
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        // pay never calls parse; results come only from acknowledgement files.
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Same value as the product id written at the start of each record.
        return "GIRO";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新加坡元付款（GIRO）", "PayImpl_6", PROJECT);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A null currency gives false, because the constant is the receiver of equalsIgnoreCase.
        return "SGD".equalsIgnoreCase(paymentInfo.getCurrency());
    }
}
