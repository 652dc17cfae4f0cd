/*
 * Turns a single same-bank payment in any currency except SGD into one fixed-width text record and
 * hands it to the bank as a file. The framework picks this class through match. pay then calls
 * pack to build the record, writes it with OcbcUtil.writePayFile under the batch sequence id and
 * uploads it with OcbcUtil.sendPayFileToBank. pack reads only the first PaymentInfo, and
 * getBatchSize keeps that consistent by allowing one payment per batch. pay sets the payment state
 * itself instead of calling parse, and the final result is left to the query class returned by
 * defaultQueryClass.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.ift;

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
 * 同行转账
 *
 */


public class PayImpl extends AbstractPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);


    /**
     * If packing or writing the file fails, the payment is marked FAIL and the method returns at
     * once, because nothing reached the bank. Once a file exists, every upload outcome (true,
     * false or an exception) marks the payment UNKNOWN with a different note, since an uploaded
     * file does not show that the bank booked the payment.
     */
    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Stays empty only on the failure path, and that path returns before sendPayFileToBank, so
        // the upload step always receives the path returned by writePayFile.
        String filePath = "";
        try {
            String requestStr = this.pack(request);
            // There is one file per batch: a batch sequence id of B1 gives the file name B1.txt.
            String payFileName = paymentInfo.getBankBatchSeqID() + ".txt";
            filePath = OcbcUtil.writePayFile(requestStr, payFileName);
        } catch (Exception e) {
            logger.error("生成付款文件异常", e);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayImpl_0", "ebg-aqap-banks-ocbcsg-dc"), "", ResManager.loadKDString("生成付款文件异常", "PayImpl_1", "ebg-aqap-banks-ocbcsg-dc"));
            return new EBBankPayResponse(paymentInfos);
        }

        try{
            boolean submitSuccess=OcbcUtil.sendPayFileToBank(filePath);
            if(submitSuccess){
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-ocbcsg-dc"), "", ResManager.loadKDString("文件上传至SFTP成功", "PayImpl_3", "ebg-aqap-banks-ocbcsg-dc"));
            }else{
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-ocbcsg-dc"), "", ResManager.loadKDString("文件上传至SFTP失败,请确认付款结果","PayImpl_4","ebg-aqap-banks-ocbcsg-dc"));
            }
        }catch (Exception e) {
            logger.error("付款文件上传sftp异常", e);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PayImpl_2", "ebg-aqap-banks-ocbcsg-dc"), "", ResManager.loadKDString("文件上传至SFTP异常，请确认付款结果","PayImpl_5","ebg-aqap-banks-ocbcsg-dc"));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        // pack and pay read only index 0 of the payment list, so a batch size of one keeps each
        // batch to the single payment they handle.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Because pay ends at UNKNOWN, the real outcome of the payment is settled by QueryPayImpl.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();


        // The product id matches getBizCode, and padding gives IFT plus one space, four characters
        // in all.
        String productid = StringUtils.rightPad("IFT", 4, " ");
        sb.append(productid); // 15.1 product id

        // rightPad never cuts, so the detail id must be at most 16 characters; an 8-character id
        // gets 8 trailing spaces.
        String bankDetailSeqID = StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ");
        sb.append(bankDetailSeqID); // 15.2 reference No

        String accNo = StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ");
        sb.append(accNo); // 15.3 customer account no

        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        sb.append(currency); // 15.4 currency

        // The date is the booking time if one is set and today otherwise, written in both cases as
        // eight digits: year, month, day.
        String bookTime;
        if (paymentInfo.getBookingTime() != null){
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }else {
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        sb.append(bookTime); // 15.5 Tran data

        // Reuses the 3-character padded currency from field 15.4, so the same code fills the
        // account, amount and, further on, beneficiary currency fields.
        sb.append(currency); // 15.6 amount currency

        // The amount text is padded but not cut to 15 characters; the text 1234.5 takes 6
        // positions followed by 9 spaces.
        String amount = StringUtils.rightPad(paymentInfo.getAmount().toString(), 15, " ");
        sb.append(amount); // 15.7 amount

        sb.append("N"); // 15.8 notificaiton

        // After the N flag, a space and three blanks make a five-position span; the TT record
        // fills the same span with two spaces and SHA.
        sb.append(" ");
        sb.append(StringUtils.rightPad("", 3, " "));

        // left followed by rightPad always gives exactly 35 characters. A 40-character number
        // keeps its first 35, and a 10-character one gets 25 spaces.
        String incomeAccNo = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccNo(), 35), 35, " ");
        sb.append(incomeAccNo); //15.9 bene account no

        sb.append(currency); // 15.10 bene currency

        String incomeAccName = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ");
        sb.append(incomeAccName); //15.11 bene name

        // These seven 35-character blocks stay blank for a same-bank transfer; the TT record fills
        // the last four with the beneficiary bank's name, two address lines and country.
        sb.append(StringUtils.rightPad("", 35, " ")); //15.12 Identification number
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " ")); //15.13 Address Line1, Line2
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " ")); //15.13 Town Name, Country sub-division, Post code, country

        sb.append(StringUtils.rightPad("", 4, " ")); //15.14 data of Birth
        sb.append(StringUtils.rightPad("", 3, " ")); //15.15 country of residence
        sb.append(StringUtils.rightPad("", 35, " ")); //15.16
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));

        sb.append(StringUtils.rightPad("", 2, " ")); //15.17 CP tran code, SW Tran code

        sb.append(StringUtils.rightPad("", 2, " ")); //Fee by its own
        sb.append(StringUtils.rightPad("", 140, " ")); //Files for future use
        // A null explanation becomes 180 spaces, and longer text is cut to 180 characters.
        sb.append(StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(paymentInfo.getExplanation()), 180), 180, " ")); // Text "Purpose of payment"

        sb.append(StringUtils.rightPad("", 30, " ")); // 15.18
        String emails = paymentInfo.getEmails();
        // Non-blank emails choose notification type E with at most the first 50 characters of the
        // address text, so a 60-character list loses its last 10. Blank or null emails give type M
        // and 50 spaces. Either way the block is 51 characters.
        if (StringUtils.isNotBlank(emails)) {
            sb.append("E"); // 15.19 notification type
            sb.append(StringUtils.rightPad(StringUtils.left(emails, 50), 50, " ")); // 15.20 receiver address
        } else {
            sb.append("M"); // 15.19 notification type
            sb.append(StringUtils.rightPad("", 50, " ")); // 15.20 receiver address
        }
        sb.append(StringUtils.rightPad("", 24, " ")); // 15.21 received name

        sb.append(StringUtils.rightPad("", 256, " ")); // 15.22 Filler

        // The card type is the fixed letter C, and the card number that follows is left blank.
        sb.append("C"); // 15.23 bene car type
        sb.append(StringUtils.rightPad("", 12, " ")); // 15.23 bene car No

        sb.append(StringUtils.rightPad("", 11, " ")); // 15.24 SGW node no
        sb.append(StringUtils.rightPad("", 35, " ")); // 15.25 SGW Ref No

        sb.append(StringUtils.rightPad("", 12, " ")); // 15.26 SGW Inst code, SGW account No, SGW End to End ID, SGW start date, SGW end date
        sb.append(StringUtils.rightPad("", 12, " "));
        sb.append(StringUtils.rightPad("", 12, " "));
        sb.append(StringUtils.rightPad("", 12, " "));
        sb.append(StringUtils.rightPad("", 12, " "));

        sb.append(StringUtils.rightPad("", 15, " ")); // 15.27 Field1, field2, field3, field4, field5
        sb.append(StringUtils.rightPad("", 15, " "));
        sb.append(StringUtils.rightPad("", 15, " "));
        sb.append(StringUtils.rightPad("", 15, " "));
        sb.append(StringUtils.rightPad("", 15, " "));

        sb.append(StringUtils.rightPad("", 11, " ")); // 15.28 Item code and beneficiary bank code
        sb.append(StringUtils.rightPad("", 11, " "));

        sb.append(StringUtils.rightPad("", 16, " ")); // 15.29 Sender correspondent bank, Receiver correspondent bank
        sb.append(StringUtils.rightPad("", 16, " "));
        sb.append(StringUtils.rightPad("", 180, " ")); // 15.30 Intermediary bank information

        sb.append(StringUtils.rightPad("", 4, " ")); // 15.31 FED proof of delivery code
        sb.append(StringUtils.rightPad("", 30, " "));// 15.32 FED information
        sb.append(StringUtils.rightPad("", 4, " ")); // 15.33 Fed 1st ID, 2nd ID, 3rd ID
        sb.append(StringUtils.rightPad("", 30, " "));
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad("", 30, " "));


        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "IFT";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Same-bank payments go here when the currency is not SGD, compared ignoring case; a null
        // currency also passes that test. The TT class takes the other-bank side of the same rule.
        return paymentInfo.is2SameBank() && !"SGD".equalsIgnoreCase(paymentInfo.getCurrency());
    }
}
