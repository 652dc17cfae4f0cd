/*
 * Turns a single payment to another bank in any currency except SGD into one fixed-width text
 * record and delivers it to the bank as a file. The framework selects this class through match.
 * pay then packs the first payment with pack, writes it with OcbcUtil.writePayFile as the batch
 * sequence id plus .txt and uploads it with OcbcUtil.sendPayFileToBank. Unlike the same-bank
 * record, pack also fills in the beneficiary bank's name, address, country and SWIFT code. The
 * payment state is set inside pay, parse is not used, and the final result is left to
 * QueryPayImpl.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.tt;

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
 * 跨行转账 Telegraphic Transfer
 *
 */


public class PayImpl extends AbstractPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);


    /**
     * A failure to pack or write the file sets FAIL and returns early, since no file exists to
     * send. After the file is written, success, a false result and an exception from the upload
     * all set UNKNOWN with separate notes, because only the later query can show whether the bank
     * carried out the transfer.
     */
    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Is replaced by writePayFile's result before any upload; the catch block returns first,
        // so an empty path never reaches sendPayFileToBank.
        String filePath = "";
        try {
            String requestStr = this.pack(request);
            // A batch sequence id of B7 names the file B7.txt, one file per batch.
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
        // Matches pack and pay, which both read only the first payment of the list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The UNKNOWN state left by pay is resolved through this query class.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();


        // Padding turns TT into TT plus two spaces; this is the same code getBizCode returns.
        String productid = StringUtils.rightPad("TT", 4, " ");
        sb.append(productid); // 15.1 product id

        // Must be at most 16 characters; a 12-character id is followed by 4 spaces.
        String bankDetailSeqID = StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ");
        sb.append(bankDetailSeqID); // 15.2 reference No

        String accNo = StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ");
        sb.append(accNo); // 15.3 customer account no

        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        sb.append(currency); // 15.4 currency

        //如果bookingTime为空则取当前时间,如果不为空则取bookingTime(付款日期)
        String bookTime;
        if (paymentInfo.getBookingTime() != null){
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }else {
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        sb.append(bookTime); // 15.5 Tran data

        // Repeats the padded currency from field 15.4; unlike the same-bank record, the
        // beneficiary currency further on is left blank.
        sb.append(currency); // 15.6 amount currency

        // Not cut, only padded to 15 characters: the amount text 250.00 is followed by 9 spaces.
        String amount = StringUtils.rightPad(paymentInfo.getAmount().toString(), 15, " ");
        sb.append(amount); // 15.7 amount

        // These two spaces and the literal SHA fill the five positions between the amount and the
        // beneficiary account.
        sb.append(" "); // 15.8 notification
        sb.append(" ");
        sb.append("SHA");

        // Always exactly 35 characters: longer numbers lose everything past 35, and shorter ones
        // are space-filled.
        String incomeAccNo = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccNo(), 35), 35, " ");
        sb.append(incomeAccNo); //15.9 bene account no

        sb.append(StringUtils.rightPad("", 3, " ")); // 15.10 bene currency

        String incomeAccName = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ");
        sb.append(incomeAccName); //15.11 bene name

        sb.append(StringUtils.rightPad("", 35, " ")); //15.12 Identification number
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));

        // Padded without left(), so a bank name longer than 35 characters pushes every later field
        // out of place.
        String incomeBankName = StringUtils.rightPad(paymentInfo.getIncomeBankName(), 35, " ");
        sb.append(incomeBankName); // bene bank name

        // bene bank address, split into two lines of 35
        String incomeBankAddress = paymentInfo.getIncomeBankAddress();
        // The address always takes 70 characters. A 50-character address gives its first 35
        // characters, then the remaining 15 padded with 20 spaces. An 80-character address loses
        // everything after character 70. One of 35 characters or fewer is padded and followed by a
        // blank line. A blank or null address gives two blank lines.
        if (StringUtils.isNotBlank(incomeBankAddress)) {
            if (incomeBankAddress.length() > 35) {
                // The address is longer than 35 here, so the first 35 characters fill the first
                // line exactly with no padding.
                sb.append(incomeBankAddress, 0, 35);
                // StringUtils.substring stops at the string's end, so an address of 36 to 69
                // characters gives a shorter second line that rightPad fills to 35.
                sb.append(StringUtils.rightPad(StringUtils.substring(incomeBankAddress, 35, 70), 35, " "));
            } else {
                sb.append(StringUtils.rightPad(incomeBankAddress, 35, " "));
                sb.append(StringUtils.rightPad("", 35, " "));
            }
        } else {
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
        }

        String incomeCountry = paymentInfo.getIncomeCountry();
        // A null country becomes 35 spaces through defaultString; a value longer than 35 is not
        // cut.
        sb.append(StringUtils.rightPad(StringUtils.defaultString(incomeCountry), 35, " ")); // bene country

        sb.append(StringUtils.rightPad("", 4, " ")); //15.14 data of Birth
        sb.append(StringUtils.rightPad("", 3, " ")); //15.15 country of residence
        sb.append(StringUtils.rightPad("", 35, " ")); //15.16
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));
        sb.append(StringUtils.rightPad("", 35, " "));

        sb.append(StringUtils.rightPad("", 2, " ")); //15.17 CP tran code, SW Tran code

        sb.append(StringUtils.rightPad("", 2, " ")); //Fee by its own
        sb.append(StringUtils.rightPad("", 140, " ")); //Files for future use
        // A null explanation becomes 180 spaces, and a longer purpose text keeps only its first
        // 180 characters.
        sb.append(StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(paymentInfo.getExplanation()), 180), 180, " ")); // Text "Purpose of payment"

        sb.append(StringUtils.rightPad("", 30, " ")); // 15.18
        String emails = paymentInfo.getEmails();
        // A non-blank emails value gives type E followed by its first 50 characters. Otherwise
        // type M is followed by 50 spaces, so both branches take 51 characters.
        if (StringUtils.isNotBlank(emails)) {
            sb.append("E"); // 15.19 notification type
            sb.append(StringUtils.rightPad(StringUtils.left(emails, 50), 50, " ")); // 15.20 receiver address
        } else {
            sb.append("M"); // 15.19 notification type
            sb.append(StringUtils.rightPad("", 50, " ")); // 15.20 receiver address
        }
        sb.append(StringUtils.rightPad("", 24, " ")); // 15.21 received name

        sb.append(StringUtils.rightPad("", 256, " ")); // 15.22 Filler

        // The card type is the fixed letter C, and the card number after it stays blank.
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
        // The beneficiary bank code is the SWIFT code padded to 11, so an 8-character code gets 3
        // trailing spaces.
        sb.append(StringUtils.rightPad(paymentInfo.getIncomeSwiftCode(), 11, " "));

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
        return "TT";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This is the other-bank half of the rule used by the same-bank class. A non-SGD payment,
        // compared ignoring case, comes here when is2SameBank is false, and a null currency also
        // counts as non-SGD.
        return !paymentInfo.is2SameBank() && !"SGD".equalsIgnoreCase(paymentInfo.getCurrency());
    }
}
