/*
 * Builds and reads the single-payment transfer messages shared by same-bank and other-bank
 * transfers. pack refuses more than one payment, uses that payment's bank detail sequence id as
 * the request sequence, and writes payer, payee, an optional payee-bank block from packPayeeBank,
 * amount, currency, private flag, remark and voucher fields in a fixed order. parse keeps the
 * head's core journal number when present, sets every payment to unconfirmed on a non-success
 * head, and otherwise to success, failure or processing from Body.ProcessState. Subclasses give
 * the transaction code, the resource-key prefix and, for other-bank transfers, the payee-bank
 * fields.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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
 * 行内、跨行转账的公共部分（B2EInnerTransfer、B2EOuterTransfer 报文相同，跨行多收款行信息）
 * 一次一笔，请求流水号为该笔付款的银行明细流水号，对应的结果查询按它查询
 * 提示文字的资源键为子类给出的前缀加序号（如 OtherPayImpl_0）
 */
public abstract class ZZBTransferPayImpl extends AbstractPayImpl implements IPay {

    /**
     * Resource project under which every message text of this class is looked up.
     */
    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    private final String transCode;

    /**
     * Suffixes _0, _1 and _2 are appended below for the multi-payment refusal, the unconfirmed
     * text and the processing text.
     */
    private final String resKeyPrefix;

    /**
     * @param transCode    交易码
     * @param resKeyPrefix 提示文字资源键的前缀（子类类名）
     */
    protected ZZBTransferPayImpl(String transCode, String resKeyPrefix) {
        this.transCode = transCode;
        this.resKeyPrefix = resKeyPrefix;
    }

    /**
     * 收款户名之后、金额之前的收款行信息，行内转账没有
     */
    protected void packPayeeBank(Element body, PaymentInfo info) {
    }

    @Override
    public int getBatchSize() {
        // One payment per request is what lets the detail sequence id serve as the request
        // sequence in pack.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Enforces the one-payment rule even if a caller ignores getBatchSize; an empty list
        // passes this check and then fails at get(0).
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款",
                    resKeyPrefix + "_0", PROJECT, new Object[0]));
        }
        PaymentInfo info = paymentInfos.get(0);
        // This sequence id is what ZZBTransferQueryPayImpl later sends as OrigReqSeqNo, so it has
        // to stay the same between payment and query.
        Element root = ZZB_Packer.buildMessage(transCode, info.getBankDetailSeqId());
        Element body = root.getChild("Body");
        JDomUtils.addChild(body, "PayAcNo", info.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "PayAcName", info.getAccName()); // 付款户名
        JDomUtils.addChild(body, "RcvAcNo", info.getIncomeAccNo()); // 收款账号
        JDomUtils.addChild(body, "RcvAcName", info.getIncomeAccName()); // 收款户名
        // Called between payee name and amount so the payee-bank elements keep their place in the
        // fixed element order; the default writes nothing.
        packPayeeBank(body, info);
        // Rounded half-up to two decimals and written without exponent, e.g. 12.345 becomes 12.35
        // and 1E+3 becomes 1000.00.
        JDomUtils.addChild(body, "Amount", info.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()); // 金额
        // A null or empty currency is sent as CNY.
        JDomUtils.addChild(body, "Currency", StringUtils.isEmpty(info.getCurrency()) ? "CNY" : info.getCurrency()); // 币种
        JDomUtils.addChild(body, "PrivateFlag", info.is2Individual() ? "1" : "0"); // 对私标志
        // A null explanation is written as an empty element, so the element is present either way.
        JDomUtils.addChild(body, "Remark", nullAsBlank(info.getExplanation())); // 附言
        // 凭证信息：支持时凭证类型为102，凭证号码为用途；否则为空
        if (BankBusinessConfig.isSupportVoucherInfosInPayment()) {
            JDomUtils.addChild(body, "VoucherType", "102");
            JDomUtils.addChild(body, "VoucherNo", nullAsBlank(info.getUseCN()));
        } else {
            JDomUtils.addChild(body, "VoucherType", "");
            JDomUtils.addChild(body, "VoucherNo", "");
        }
        return ZZB_Packer.toXml(root);
    }

    /**
     * 报文头返回码为 000000 时按 Body.ProcessState：OK 成功，FL 失败，其他为银行处理中；
     * 其他返回码（超时、校验错误等）银行可能已受理，置为交易未确认，由查询确认
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        String bankStatus = headRsp.getResponseCode();
        // McJnlno is read before the return code is checked, so it is stored even for an
        // unconfirmed reply.
        String mcJnlno = root.getChild("Head").getChildTextTrim("McJnlno");
        if (!StringUtils.isEmpty(mcJnlno)) {
            //保存核心交易流水号
            PaymentInfoSysFiled.set(paymentInfos, "McJnlno", mcJnlno);
        }
        // For example a timeout code sets the whole list to UNKNOWN, keeping the head code and
        // message as the bank's status and message, and returns without reading Body.
        if (!BankBusinessConfig.SUCCESS_CODE.equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", resKeyPrefix + "_1", PROJECT, new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("Body");
        // A missing Body gives an empty ProcessState, which falls into the processing branch below
        // instead of throwing.
        String processState = body == null ? "" : body.getChildTextTrim("ProcessState");
        String errMsg = body == null ? null : body.getChildTextTrim("ErrMsg");
        // Body.ErrMsg wins when present; with ErrMsg empty and head message M, bankMsg is M.
        String bankMsg = StringUtils.isEmpty(errMsg) ? headRsp.getResponseMessage() : errMsg;
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Compared ignoring case, so ok or Fl count as OK and FL; any other value, empty
            // included, leaves the payment SUBMITED for the query to settle.
            if ("OK".equalsIgnoreCase(processState) || "FL".equalsIgnoreCase(processState)) {
                ZZB_Parser.setPaymentState(paymentInfo, processState, bankStatus, bankMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", resKeyPrefix + "_2", PROJECT, new Object[0]), bankStatus, bankMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Protected and static so subclasses can write optional fields as empty elements too.
     */
    protected static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Passes true for the flag where the query base class passes false.
        ZZB_Packer.configFactory(factory, transCode, true);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }
}
