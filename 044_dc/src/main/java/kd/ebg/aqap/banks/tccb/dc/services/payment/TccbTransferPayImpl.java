/*
 * Shared packing and parsing for single-payment transfers. The subclass constructor fixes the
 * trade code, the business name used in messages and logs, and the resource key prefix. pack
 * rejects any request that is not exactly one payment, builds the common head via TPacker from the
 * login parameters, and writes one RequestRecord, calling packPayeeBank where a subclass may add
 * payee-bank fields. parse only ever sets SUBMITED or UNKNOWN, and configFactory points the
 * connection at TPacker's "pay" URL with an XML content type.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 行内转账、跨行转账的公共部分：一次一笔，报文相同（跨行另带收款行信息）。
 * 报文头与 DetailImpl 相同（TPacker.createCommonHead），银行流水号(transID)用付款的银行明细流水号，请求流水号用银行批次流水号。
 * 应答 RespondRecord 的 returnCode 为 0000 表示银行已受理，付款置为银行处理中；其他返回码置为交易未确认，不置失败。
 * 提示文字的资源键为子类给出的前缀加序号（如 InnerBankPayImpl_1）。
 */
public abstract class TccbTransferPayImpl extends AbstractPayImpl implements IPay {

    private static final String PROJECT = "ebg-aqap-banks-tccb-dc";

    /**
     * The logger is keyed by getClass(), so log lines carry the concrete subclass name rather than
     * this base class.
     */
    private final EBGLogger log = EBGLogger.getInstance().getLogger(getClass());

    private final String trCode;

    private final String bizName;

    /**
     * Resource keys are this prefix plus _1 to _5, so each subclass prefix needs all five keys
     * defined under PROJECT.
     */
    private final String resKeyPrefix;

    /**
     * @param trCode       交易码
     * @param bizName      业务名称（行内转账、跨行转账），用于提示和日志
     * @param resKeyPrefix 提示文字资源键的前缀（子类类名）
     */
    protected TccbTransferPayImpl(String trCode, String bizName, String resKeyPrefix) {
        this.trCode = trCode;
        this.bizName = bizName;
        this.resKeyPrefix = resKeyPrefix;
    }

    /**
     * 收款户名之后、币种之前的收款行信息，行内转账没有
     */
    protected void packPayeeBank(Element requestRecord, PaymentInfo paymentInfo) {
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return trCode;
    }

    @Override
    public int getBatchSize() {
        // A batch size of 1 matches the size check at the start of pack.
        return 1;
    }

    /**
     * 本行没有付款状态查询，付款结果以银行对提交的应答为准，所以没有默认查询实现
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        if (paymentInfos.size() != 1) {
            // For example, a request with two payments throws here before any message is built;
            // bizName is joined into the default text.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(bizName + "每次只能提交一笔付款。", resKeyPrefix + "_1", PROJECT));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        // The timestamp uses this server's local clock at second precision, with a literal T
        // between the date and the time.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element root = TPacker.createCommonHead(trCode, userID, userPassword, operatorID,
                paymentInfo.getBankBatchSeqID(), "1", time);

        Element requestBody = JDomUtils.addChild(root, "RequestBody");
        Element requestRecord = JDomUtils.addChild(requestBody, "RequestRecord");
        // transID is the payment's bank detail sequence, which is also logged below so that a
        // reply can be traced back to it.
        JDomUtils.addChild(requestRecord, "transID", paymentInfo.getBankDetailSeqID());//交易流水号
        JDomUtils.addChild(requestRecord, "PayAcctNo", paymentInfo.getAccNo());//付款账号
        JDomUtils.addChild(requestRecord, "PayAcctName", paymentInfo.getAccName());//付款户名
        JDomUtils.addChild(requestRecord, "RecvAcctNo", paymentInfo.getIncomeAccNo());//收款账号
        JDomUtils.addChild(requestRecord, "RecvAcctName", paymentInfo.getIncomeAccName());//收款户名
        // The hook runs between RecvAcctName and CurrType, so any payee-bank elements a subclass
        // adds land in that position; the base class adds nothing.
        packPayeeBank(requestRecord, paymentInfo);
        JDomUtils.addChild(requestRecord, "CurrType", paymentInfo.getCurrency());//币种
        JDomUtils.addChild(requestRecord, "TxAmount", amount(paymentInfo.getAmount()));//交易金额
        JDomUtils.addChild(requestRecord, "Note", paymentInfo.getExplanation());//附言

        String xmlMsg = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        log.info("---" + bizName + ":" + paymentInfo.getBankDetailSeqID());
        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element respondBody = root.getChild("RespondBody");
        // A missing RespondBody and a missing RespondRecord both lead to the header-only path.
        Element respondRecord = respondBody == null ? null : respondBody.getChild("RespondRecord");
        if (respondRecord == null) {
            // Without a record only the header tells what happened; the transfer may still have
            // been taken, so the state is unconfirmed rather than failed.
            BankResponse head = TCommon.parseBankResponse(JDomUtils.getChildElementNotNull(root, "RespondHeader"));
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行应答中没有交易结果，需查询确认", resKeyPrefix + "_2", PROJECT),
                    head.getResponseCode(), head.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        String returnCode = respondRecord.getChildTextTrim("returnCode");
        String returnInfo = respondRecord.getChildTextTrim("returnInfo");
        log.info(bizName + "返回码：" + returnCode + "，返回信息：" + returnInfo);
        // The comparison is exact on the trimmed text; a missing returnCode element yields null
        // and falls through to UNKNOWN.
        if ("0000".equals(returnCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理", resKeyPrefix + "_3", PROJECT), returnCode, returnInfo);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("银行返回非正常返回码%1$s，需查询确认", resKeyPrefix + "_4", PROJECT), returnCode),
                    returnCode, returnInfo);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding = TCommon.getEncoding();
        factory.setUri(TPacker.getHttpUrl("pay"));
        // The content-type charset comes from TCommon.getEncoding, while pack encodes with
        // RequestContextUtils.getCharset; the header describes the body correctly only when both
        // name the same charset.
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }

    /**
     * 两位小数的元，分以下有非零位时抛出业务异常，不做舍入
     */
    private String amount(BigDecimal amount) {
        try {
            // UNNECESSARY pads but never rounds: 12.5 becomes "12.50" and 1E+3 becomes "1000.00"
            // via toPlainString, while 12.345 throws, and that error is rethrown as a service
            // exception.
            return amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
        } catch (ArithmeticException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款金额%1$s超过两位小数。", resKeyPrefix + "_5", PROJECT), amount.toPlainString()), e);
        }
    }
}
