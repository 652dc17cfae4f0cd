/*
 * Builds the bank's XML request for a batch non-salary agency payment (business code NTAGCAPY) and
 * turns the bank's reply into payment states. The batch header takes currency, area code, payer
 * account, use, booking time and reference number from the first payment only. pack then adds one
 * detail element per payment and fills the two amount totals after the loop. parse marks every
 * payment in the batch with one shared state taken from the response code. Status follow-up goes
 * through IndividualBatchQueryPayImpl.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual.batch;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.banks.cmb.dc.service.payment.UseConvertor;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.core.utils.TimeUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

// 批量代发实现类（工资除外）：支付
public class IndividualBatchPayImpl extends AbstractPayImpl implements IPay {
    /**
     * 设置业务请求最大条数限制
     */
    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class's match accepts payments whose implementation class name equals this
        // class's name, so payments sent here are followed up there.
        return IndividualBatchQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "hpf";
    }

    @Override
    public String getBizCode() {
        return "NTAGCAPY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发非工资", "IndividualBatchPayImpl_0",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Reports no match for any payment.
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The list must not be empty: header fields read get(0), which throws
        // IndexOutOfBoundsException on an empty list.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        TimeUtils timeUtils = new TimeUtils();


        String encoding = RequestContextUtils.getCharset();
        Element root = CMB_DC_Packer.packRoot("NTAGCAPY");

        //上送笔数
        String count = String.valueOf(paymentInfos.size());
        // The bank parameter BUSMOD4Agent must be configured; if it is empty, packing stops with a
        // service exception and no request string is returned.
        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4Agent");
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护代发业务（工资除外）的'业务模式编号'", "IndividualBatchPayImpl_1",
                    "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        // 业务模式记录
        Element ntbusmody = JDomUtils.addChild(root, "NTBUSMODY");
        JDomUtils.addChild(ntbusmody, "BUSMOD", busmod);

        // 报文记录
        Element ntagcagcx1 = JDomUtils.addChild(root, "NTAGCAGCX1");
        //1.起始报文标识(必须输入)
        JDomUtils.addChild(ntagcagcx1, "BEGTAG", "Y");
        //2.结束报文标识(必须输入)
        JDomUtils.addChild(ntagcagcx1, "ENDTAG", "Y");
        //5.金额(必须输入)
        Element ttlamt = JDomUtils.addChild(ntagcagcx1, "TTLAMT");
        //6.笔数(必须输入)
        JDomUtils.addChild(ntagcagcx1, "TTLCNT", count);
        //7.批数(一般输入'1'即可)
        JDomUtils.addChild(ntagcagcx1, "TTLNUM", "1");

        // CURAMT is also filled after the loop, with the same sum as TTLAMT, because the request
        // holds a single batch.
        Element curamt = JDomUtils.addChild(ntagcagcx1, "CURAMT");
        //10.该批笔数(必须输入)
        JDomUtils.addChild(ntagcagcx1, "CURCNT", count);
        //11.币种(本次支付交易采用的币种)(必须输入)
        JDomUtils.addChild(ntagcagcx1, "CCYNBR", paymentInfos.get(0).getCurrency());
        //12.开户地编号(省地区号上送)(注意：不是开户行号)(必须输入)
        JDomUtils.addChild(ntagcagcx1, "BBKNBR", paymentInfos.get(0).getAreaCode());
        //13.付方账号(主账号)(必须输入)
        JDomUtils.addChild(ntagcagcx1, "ACCNBR", paymentInfos.get(0).getAccNo());
        //14.兑换标志(上送零)(必须输入)
        JDomUtils.addChild(ntagcagcx1, "CCYMKT", "0");

        // Text after the last "|" of the first explanation is a configuration key: "Rent|K1" gives
        // "K1". Without a "|" the key stays empty.
        String explanationConfig = "";
        //解析KD传入的用途字段
        if (paymentInfos.get(0).getExplanation() != null && paymentInfos.get(0).getExplanation().indexOf("|") != -1)
        {
            explanationConfig = paymentInfos.get(0).getExplanation().substring(paymentInfos.get(0).getExplanation().lastIndexOf("|") + 1);
        }
        //15.交易类型(必须输入)
        String c_trstyp = BankBusinessConfig.getC_TRSTYP(paymentInfos.get(0).getAccNo(),explanationConfig);
        String trstyp = "BYBK";

        if(!StringUtils.isEmpty(c_trstyp)){
            trstyp = UseConvertor.convert2CMBTRSTYP(c_trstyp);
        }else {
            trstyp = UseConvertor.convert2CMBTRSTYP(paymentInfos.get(0).getUseCn());
        }
        JDomUtils.addChild(ntagcagcx1, "TRSTYP", trstyp);
        //16.用途
        final String explain = paymentInfos.get(0).getExplanation();
        // Like the check above, a null explanation is allowed and skips the suffix handling.
        if (explain != null && explain.indexOf("|") != -1)
        {
            // The usage sent is the explanation without its "|key" suffix, cut by substringChinese
            // to a limit of 42 under the request charset.
            JDomUtils.addChild(ntagcagcx1, "NUSAGE", StringUtils.substringChinese(explain.substring(0, explain.lastIndexOf("|")), encoding, 42));
        }
        else
        {
            JDomUtils.addChild(ntagcagcx1, "NUSAGE", StringUtils.substringChinese(paymentInfos.get(0).getExplanation(), encoding, 42));
        }
        //17.有效日期
        //18.有效时间
        LocalDateTime bookDateTime = paymentInfos.get(0).getBookingTime();
        // Each of EPTDAT and EPTTIM is sent only when its own check says the booking time is later
        // than now; otherwise it is sent empty. No booking time gives two empty elements.
        if (null != paymentInfos.get(0).getBookingTime())
        {
            java.util.Date bookDate = LocalDateUtil.localDateTime2Date(bookDateTime);
            if (DateTimeUtils.dayAfter(bookDate, new java.util.Date()))
            {
                JDomUtils.addChild(ntagcagcx1, "EPTDAT", DateTimeUtils.format(bookDate, "yyyyMMdd"));
            }
            else
            {
                JDomUtils.addChild(ntagcagcx1, "EPTDAT", "");
            }
            //比较时间
            if (timeUtils.TimeAfter(bookDate, new java.util.Date()))
            {
                JDomUtils.addChild(ntagcagcx1, "EPTTIM", DateTimeFormatter.ofPattern("HHmmss").format(bookDateTime));
            }
            else
            {
                JDomUtils.addChild(ntagcagcx1, "EPTTIM", "");
            }
        }
        else
        {
            JDomUtils.addChild(ntagcagcx1, "EPTDAT", "");
            JDomUtils.addChild(ntagcagcx1, "EPTTIM", "");
        }


        //	21.业务参考号
        JDomUtils.addChild(ntagcagcx1, "YURREF", PaymentUtil.getBankBatchSeqId(paymentInfos.get(0)));

        // When this switch is on, every payment's KD flag ID is set from its bank batch sequence
        // ID.
        if (BankBusinessConfig.isAddKDFlagToPay())
        {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        // The running total starts at scale 1, so the sum keeps at least one decimal place.
        // Amounts 20 and 30 give "50.0", and 100.50 plus 20 gives "120.50".
        BigDecimal bigDecimal = BigDecimal.valueOf(0.0);

        for (PaymentInfo paymentInfo : paymentInfos) {

            Element ntagcdtly1 = JDomUtils.addChild(root, "NTAGCDTLY1");
            // The bank serial number zero-padded to 8 digits, so "42" becomes "00000042"; an empty one
            // becomes the in-batch sequence.
            JDomUtils.addChild(ntagcdtly1, "TRXSEQ", PaymentUtil.getTrxseq(paymentInfo, paymentInfos.indexOf(paymentInfo)));

            JDomUtils.addChild(ntagcdtly1, "ACCNBR", paymentInfo.getIncomeAccNo());
            BigDecimal amount = paymentInfo.getAmount();
            // A null amount makes BigDecimal.add throw NullPointerException and aborts the whole
            // pack.
            bigDecimal = bigDecimal.add(amount);
            JDomUtils.addChild(ntagcdtly1, "ACCNAM",paymentInfo.getIncomeAccName());
            JDomUtils.addChild(ntagcdtly1, "TRSAMT", amount.toString());
            if (paymentInfo.getExplanation() != null && paymentInfo.getExplanation().indexOf("|") != -1)
            {
                // Unlike NUSAGE, the per-payment description drops the "|key" suffix but is not
                // shortened.
                JDomUtils.addChild(ntagcdtly1, "TRSDSP", paymentInfo.getExplanation().substring(0, paymentInfo.getExplanation().lastIndexOf("|")));
            }
            else
            {
                JDomUtils.addChild(ntagcdtly1, "TRSDSP", paymentInfo.getExplanation());
            }

            JDomUtils.addChild(ntagcdtly1, "BNKFLG", paymentInfo.is2SameBank() ? "Y" : "N");
            // Payees at another bank also need the receiving bank name and city; same-bank payees
            // leave these elements out.
            if (!paymentInfo.is2SameBank()) {
                JDomUtils.addChild(ntagcdtly1, "EACBNK", paymentInfo.getIncomeBankName());
                JDomUtils.addChild(ntagcdtly1, "EACCTY", paymentInfo.getIncomeCity());
            }
            // FSTFLG and CPRACT are always sent as empty elements.
            JDomUtils.addChild(ntagcdtly1, "FSTFLG");
            JDomUtils.addChild(ntagcdtly1, "CPRACT");

        }
        ttlamt.addContent(bigDecimal.toString());
        curamt.addContent(bigDecimal.toString());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();


        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        // parseINFO pulls the return code and message out of the response header. The code decides
        // one state for every payment in the batch.
        BankResponse response = CMB_DC_Parser.parseINFO(root);

        // "0" only means the bank accepted the batch, so payments become SUBMITED and the final
        // result is left to the query.
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());

        } else if (isRetCodeMeanFail(response.getResponseCode())){

            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());

        }else {

            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());

        }

        return new EBBankPayResponse(paymentInfos);
    }
    /**
     * Only the codes "-2" through "-8" mean failure. Any other non-zero code, including "-1" or
     * null, leaves the payments UNKNOWN rather than failed.
     */
    private static boolean isRetCodeMeanFail(String retCode) {
        if ("-2".equalsIgnoreCase(retCode)) {
            return true;
        }
        if ("-3".equalsIgnoreCase(retCode)) {
            return true;
        }
        if ("-4".equalsIgnoreCase(retCode)) {
            return true;
        }
        if ("-5".equalsIgnoreCase(retCode)) {
            return true;
        }
        if ("-6".equalsIgnoreCase(retCode)) {
            return true;
        }
        if ("-7".equalsIgnoreCase(retCode)) {
            return true;

        }
        if ("-8".equalsIgnoreCase(retCode)) {
            return true;

        }
        return false;
    }

}
