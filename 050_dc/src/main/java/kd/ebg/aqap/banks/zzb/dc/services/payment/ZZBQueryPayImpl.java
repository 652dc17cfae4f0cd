/*
 * Shared base for the bank's payment-result queries. Subclasses supply the transaction code, the
 * query body and how the reply body maps onto payment states; this class wraps them in the common
 * message head and checks the head's return code. pack builds the message around packBody. parse
 * reads the head first, then either throws with queryFailedText filled in from the bank's message,
 * or hands the Body to parseBody together with the head's code and message. The transaction code
 * given to the constructor also names the message, keys the connection setup and is returned as
 * the business code.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment;

import java.util.List;

import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 付款结果查询的公共部分：请求流水号每次新生成，查询类交易不签名；
 * 报文头返回码不是 000000 时查询失败，抛出异常，付款保持原状态以便再查，否则由子类按 Body 设置状态
 */
public abstract class ZZBQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * Fixed by each subclass through the constructor and read by pack, configFactory and
     * getBizCode.
     */
    private final String transCode;

    protected ZZBQueryPayImpl(String transCode) {
        this.transCode = transCode;
    }

    /**
     * 查询失败的提示，%s 为银行返回信息
     */
    protected abstract String queryFailedText();

    /**
     * 查询条件
     */
    protected abstract void packBody(Element body, List<PaymentInfo> paymentInfos);

    /**
     * 按应答 Body 设置付款状态，headMsg 为报文头返回信息
     */
    protected abstract void parseBody(Element body, List<PaymentInfo> paymentInfos, String bankStatus, String headMsg);

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The head's request sequence comes from Sequence.gen18Sequence and not from any payment,
        // so a query carries no payment's sequence id in its head.
        Element root = ZZB_Packer.buildMessage(transCode, Sequence.gen18Sequence());
        packBody(root.getChild("Body"), bankPayRequest.getPaymentInfos());
        return ZZB_Packer.toXml(root);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The reply is decoded with the charset held by the current request context.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        String bankStatus = headRsp.getResponseCode();
        // A head code other than SUCCESS_CODE with message M becomes an exception whose text is
        // queryFailedText() with its %s replaced by M; no payment state is set on this path.
        if (!BankBusinessConfig.SUCCESS_CODE.equals(bankStatus)) {
            throw EBExceiptionUtil.serviceException(String.format(queryFailedText(), headRsp.getResponseMessage()));
        }
        // Body is fetched with getChildElementNotNull here, whereas the transfer payment parse
        // accepts a missing Body.
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        // bankStatus always equals SUCCESS_CODE at this point; it is passed so subclasses can
        // record it with each state they set.
        parseBody(body, paymentInfos, bankStatus, headRsp.getResponseMessage());
        // The request's own list is returned, so whatever parseBody set on its items is the
        // result.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Passes false for the flag where the payment classes in this package pass true.
        ZZB_Packer.configFactory(factory, transCode, false);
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
