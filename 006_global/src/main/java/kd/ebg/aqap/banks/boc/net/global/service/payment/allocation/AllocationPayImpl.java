/*
 * Sends capital allocation transfers and records the bank's first answer for each one. pack, while
 * holding the login ticket, writes one b2e0009-rq per payment: paying and receiving accounts,
 * currency, amount rounded to two places, urgency and transfer date. It also stores the insid it
 * sent in the payment's sys fields. parse matches each answered record back to its payment by that
 * insid, keeps the bank's obssid, and marks the payment SUBMITED or FAIL. AllocationQueryPayImpl
 * later sends the stored insid and obssid to learn the final result.
 */
package kd.ebg.aqap.banks.boc.net.global.service.payment.allocation;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.service.BocNetUtils;
import kd.ebg.aqap.banks.boc.net.global.service.Packer;
import kd.ebg.aqap.banks.boc.net.global.service.Parser;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccess;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccessManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

/**
 * Capital allocation (b2e0009): one transfer instruction per payment, identified by insid (the
 * bank detail sequence id, "KD/"-prefixed when the KD flag is on). An accepted instruction is
 * only submitted; AllocationQueryPayImpl confirms its result.
 */
public class AllocationPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(AllocationPayImpl.class);

    /** 付款时送银行的 insid，查询时按它查询 */
    public static final String SYS_INSID = "insid";
    /** 银行受理的流水号 */
    public static final String SYS_OBSSID = "obssid";

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return Packer.TRNCOD_ALLOCATION_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨", "AllocationPayImpl_0", "ebg-aqap-banks-boc-net-global", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo);
    }

    @Override
    public int getBatchSize() {
        // Batch size is 1, but pack and parse still loop over the whole list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The status query that follows a submitted allocation.
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        LoginAccess la = LoginAccessManager.searchLock();
        try {
            String token = la.getToken();
            Element root = Packer.getHeader(token, Packer.TRNCOD_ALLOCATION_PAY);
            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0009-rq");
            for (PaymentInfo info : paymentInfos) {
                // The insid is stored before sending, so findPayment here and
                // AllocationQueryPayImpl.getInsid both use the value that was actually sent.
                String insid = BocNetUtils.getBankDetailSeqId(info);
                info.setSys(SYS_INSID, insid);

                Element rq = JDomUtils.addChild(trn, "b2e0009-rq");
                JDomUtils.addChild(rq, "insid", insid);
                Element fractn = JDomUtils.addChild(rq, "fractn");
                // defaultString turns a null code or name into an empty element instead of leaving
                // the tag out.
                JDomUtils.addChild(fractn, "fribkn", StringUtils.defaultString(info.getAreaCode()));
                JDomUtils.addChild(fractn, "actacn", info.getAccNo());
                JDomUtils.addChild(fractn, "actnam", info.getAccName());
                Element toactn = JDomUtils.addChild(rq, "toactn");
                JDomUtils.addChild(toactn, "toibkn", StringUtils.defaultString(info.getIncomeCnaps()));
                JDomUtils.addChild(toactn, "actacn", info.getIncomeAccNo());
                JDomUtils.addChild(toactn, "toname", info.getIncomeAccName());
                JDomUtils.addChild(toactn, "tobknm", StringUtils.defaultString(info.getIncomeBankName()));
                JDomUtils.addChild(rq, "trncur", info.getCurrency());
                // Rounded half up to two places: 100.005 becomes "100.01" and 12 becomes "12.00".
                // toPlainString prevents exponent notation such as 1E+3.
                JDomUtils.addChild(rq, "trnamt", info.getAmount().setScale(2, java.math.BigDecimal.ROUND_HALF_UP).toPlainString());
                // 0: 普通; 1: 加急
                JDomUtils.addChild(rq, "priolv", info.is2Urgent() ? "1" : "0");
                JDomUtils.addChild(rq, "furinfo", StringUtils.defaultString(info.getExplanation()));
                JDomUtils.addChild(rq, "trfdate", transferDate(info));
                log.info("中行资金调拨，insid：" + insid + "，付款账号：" + info.getAccNo() + "，收款账号：" + info.getIncomeAccNo()
                        + "，金额：" + info.getAmount());
            }
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } finally {
            la.unavailableRelease();
        }
    }

    /**
     * A booking time in the future asks for that day; otherwise today.
     */
    private static String transferDate(PaymentInfo info) {
        LocalDateTime bookingTime = info.getBookingTime();
        // Only a booking time strictly after now picks its own day. A null booking time, or one
        // now or in the past, gives today.
        LocalDate date = bookingTime != null && bookingTime.isAfter(LocalDateTime.now()) ? bookingTime.toLocalDate() : LocalDate.now();
        return date.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // A true result ends parsing here, and the payments are returned without the per-record
        // handling below.
        if (Parser.parserB2eError(root, paymentInfos)) {
            return new EBBankPayResponse(paymentInfos);
        }
        Element trn = root.getChild("trans").getChild("trn-b2e0009-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The message as a whole was not taken: whether the bank acted on it is not known.
        if (!Packer.SUCCESS_CODE.equalsIgnoreCase(rspcod)) {
            // Every payment in the message becomes UNKNOWN rather than FAIL, since a refusal of
            // the whole message does not show whether any transfer was made.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行返回不确定状态码请联系银行处理。", "AllocationPayImpl_1", "ebg-aqap-banks-boc-net-global", new Object[0]),
                    rspcod, rspmsg);
            return new EBBankPayResponse(paymentInfos);
        }

        List<Element> records = trn.getChildren("b2e0009-rs");
        for (Element rs : records) {
            String insid = rs.getChildTextTrim("insid");
            // A record is tied to its payment through findPayment. A record with no matching
            // payment is logged and skipped, and a payment the bank did not answer keeps its
            // state.
            PaymentInfo info = findPayment(paymentInfos, insid);
            if (info == null) {
                log.info("中行资金调拨应答中的insid没有对应的付款：" + insid);
                continue;
            }
            Element rsStatus = rs.getChild("status");
            String code = rsStatus.getChildTextTrim("rspcod");
            String msg = rsStatus.getChildTextTrim("rspmsg");
            String obssid = rs.getChildTextTrim("obssid");
            // obssid goes both into the bank serial number and into the sys field that
            // AllocationQueryPayImpl sends back.
            if (StringUtils.isNotEmpty(obssid)) {
                info.setBankSerialNo(obssid);
                info.setSys(SYS_OBSSID, obssid);
            }
            // Acceptance only gives SUBMITED, not SUCCESS; the final state comes from the status
            // query.
            if (Packer.SUCCESS_CODE.equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已受理", "AllocationPayImpl_2", "ebg-aqap-banks-boc-net-global", new Object[0]), code, msg);
            } else {
                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                        ResManager.loadKDString("银行拒绝该笔付款", "AllocationPayImpl_3", "ebg-aqap-banks-boc-net-global", new Object[0]), code, msg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * The payment the bank answers for: the insid sent with it, or its detail sequence id.
     */
    static PaymentInfo findPayment(List<PaymentInfo> paymentInfos, String insid) {
        // A record without insid matches no payment.
        if (insid == null) {
            return null;
        }
        for (PaymentInfo info : paymentInfos) {
            // First an exact match on the insid stored by pack.
            if (insid.equals(info.getSys(SYS_INSID))) {
                return info;
            }
        }
        // Otherwise the prefix is stripped with getSeqIdFromInsid and the payment is looked up by
        // its detail sequence id. This covers a payment whose sys field does not hold the insid.
        return EBGBusinessUtils.selectPaymentInfo(paymentInfos, BocNetUtils.getSeqIdFromInsid(insid));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/B2EC/E2BServlet");
    }
}
