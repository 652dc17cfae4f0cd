/*
 * Asks the bank for the current state of allocation transfers sent by AllocationPayImpl. pack,
 * while holding the shared login ticket, writes one b2e0007-rq per payment with the insid and
 * obssid that the pay service recorded. parse finds the payment of each answered record through
 * AllocationPayImpl.findPayment and maps its trnsta to SUCCESS, FAIL, SUBMITED or UNKNOWN. A
 * failure of the whole answer throws without touching any payment. A record whose own status is
 * not successful only passes on its code and message.
 */
package kd.ebg.aqap.banks.boc.net.global.service.payment.allocation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.service.BocNetUtils;
import kd.ebg.aqap.banks.boc.net.global.service.Packer;
import kd.ebg.aqap.banks.boc.net.global.service.Parser;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccess;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccessManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

/**
 * Status query of allocation transfers (b2e0007) by the insid sent with the payment and the
 * bank's obssid. Each answered record carries trnsta: S succeeded, F failed, P still being
 * processed; a record the bank could not find keeps the payment's state.
 */
public class AllocationQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(AllocationQueryPayImpl.class);

    /** 交易成功 */
    public static final String TRNSTA_SUCCESS = "S";
    /** 交易失败 */
    public static final String TRNSTA_FAIL = "F";
    /** 银行处理中 */
    public static final String TRNSTA_PROCESSING = "P";

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return Packer.TRNCOD_QUERY_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨状态查询", "AllocationQueryPayImpl_0", "ebg-aqap-banks-boc-net-global", new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // One payment per query, though pack and parse handle a list.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        LoginAccess la = LoginAccessManager.searchLock();
        try {
            String token = la.getToken();
            Element root = Packer.getHeader(token, Packer.TRNCOD_QUERY_PAY);
            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0007-rq");
            for (PaymentInfo info : paymentInfos) {
                Element rq = JDomUtils.addChild(trn, "b2e0007-rq");
                JDomUtils.addChild(rq, "insid", getInsid(info));
                // Empty when the pay answer carried no obssid, or when parse never reached the
                // record, for example because the whole message was refused.
                JDomUtils.addChild(rq, "obssid", StringUtils.defaultString(info.getSys(AllocationPayImpl.SYS_OBSSID)));
            }
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } finally {
            // In finally, like the other services, so the next request of this login is not left
            // waiting on a failed build.
            la.unavailableRelease();
        }
    }

    /**
     * The insid the payment was sent with; for a payment that did not record it, its detail
     * sequence id as the pay service would send it.
     */
    private static String getInsid(PaymentInfo info) {
        String insid = info.getSys(AllocationPayImpl.SYS_INSID);
        // getBankDetailSeqId is the same call AllocationPayImpl.pack uses, so the fallback gives
        // the insid that pack would have sent.
        return StringUtils.isNotEmpty(insid) ? insid : BocNetUtils.getBankDetailSeqId(info);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // An error answer to a query says nothing about the payments: it is reported, states stay.
        Parser.parserB2eError(root);
        Element trn = root.getChild("trans").getChild("trn-b2e0007-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // Throwing here means no payment in the request changes state, and the query can simply be
        // repeated.
        if (!Packer.SUCCESS_CODE.equalsIgnoreCase(rspcod)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询付款状态失败:%1$s,%2$s", "AllocationQueryPayImpl_1", "ebg-aqap-banks-boc-net-global", new Object[0]), rspcod, rspmsg));
        }

        List<Element> records = trn.getChildren("b2e0007-rs");
        for (Element rs : records) {
            String insid = rs.getChildTextTrim("insid");
            // Uses the same matching as the pay answer: stored insid first, then the detail
            // sequence id.
            PaymentInfo info = AllocationPayImpl.findPayment(paymentInfos, insid);
            if (info == null) {
                log.info("中行付款状态查询应答中的insid没有对应的付款：" + insid);
                continue;
            }
            Element rsStatus = rs.getChild("status");
            String code = rsStatus.getChildTextTrim("rspcod");
            String msg = rsStatus.getChildTextTrim("rspmsg");
            // A record the bank could not report on only passes its code and message through
            // setPaymentWithoutStauts, and the payment keeps its state.
            if (!Packer.SUCCESS_CODE.equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentWithoutStauts(info, code, msg);
                continue;
            }
            String trnsta = rs.getChildTextTrim("trnsta");
            String obssid = rs.getChildTextTrim("obssid");
            // Only the bank serial number is refreshed here; the stored SYS_OBSSID stays as the
            // pay answer set it.
            if (StringUtils.isNotEmpty(obssid)) {
                info.setBankSerialNo(obssid);
            }
            // trnsta is compared ignoring case and passed on as the code, so "s" counts as success
            // too.
            if (TRNSTA_SUCCESS.equalsIgnoreCase(trnsta)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "AllocationQueryPayImpl_2", "ebg-aqap-banks-boc-net-global", new Object[0]), trnsta, msg);
            } else if (TRNSTA_FAIL.equalsIgnoreCase(trnsta)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "AllocationQueryPayImpl_3", "ebg-aqap-banks-boc-net-global", new Object[0]), trnsta, msg);
            } else if (TRNSTA_PROCESSING.equalsIgnoreCase(trnsta)) {
                // Processing leaves the payment SUBMITED, the same state the pay answer gave it.
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "AllocationQueryPayImpl_4", "ebg-aqap-banks-boc-net-global", new Object[0]), trnsta, msg);
            } else {
                // Any other value, a missing trnsta included, becomes UNKNOWN rather than a
                // guessed outcome.
                EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "AllocationQueryPayImpl_5", "ebg-aqap-banks-boc-net-global", new Object[0]), trnsta, msg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same servlet path as the pay service and sign-on.
        factory.setUri("/B2EC/E2BServlet");
    }
}
