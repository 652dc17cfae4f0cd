package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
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
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 单笔对外支付（行内、跨行），交易码 300001
 * 报文头的请求流水号为付款的银行批次流水号，结果由 QueryPaymentImpl（200205）按它查询
 */
public class OtherBankPaymentImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankPaymentImpl.class);

    private static final String TRANCODE = "300001";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款", "OtherBankPaymentImpl_0",
                    "ebg-aqap-banks-xtb-dc", new Object[0]));
        }
        PaymentInfo info = paymentInfos[0];
        Element ebank_root = new Element("ap");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(TRANCODE, paymentInfos, "0"));
        Element body = JDomUtils.addChild(ebank_root, "body");
        JDomUtils.addChild(body, "pay_acno", info.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", info.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", info.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", info.getIncomeAccNo()); // 收款账号
        JDomUtils.addChild(body, "rcv_cur_code", info.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", info.getIncomeAccName()); // 收款户名
        JDomUtils.addChild(body, "rcv_bank_no", blank(info.getIncomeCnaps())); // 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", blank(info.getIncomeBankName())); // 收款行名
        JDomUtils.addChild(body, "same_bank_flag", info.is2SameBank() ? "1" : "0"); // 行内标志：1 行内，0 跨行
        JDomUtils.addChild(body, "personal_flag", info.is2Individual() ? "1" : "0"); // 对私标志
        JDomUtils.addChild(body, "urgent_flag", info.is2Urgent() ? "1" : "0"); // 加急标志
        JDomUtils.addChild(body, "amt", info.getAmount().toPlainString()); // 金额
        JDomUtils.addChild(body, "purpose", blank(info.getUseCN())); // 用途
        JDomUtils.addChild(body, "postscript", blank(info.getExplanation())); // 附言
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        String message = TCommon.createCommonMsg(requestXml);
        logger.info("单笔支付请求报文，内容：" + message);
        return message;
    }

    /**
     * 返回码 0000 只表示银行已受理，置为银行处理中，结果由查询确认；其他返回码置为交易未确认
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), RequestContextUtils.getCharset());
        BankResponse headRsp = GLBParser.parseHeader(bank_root.getChild("head"));
        String bankStatus = headRsp.getResponseCode();
        if ("0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "OtherBankPaymentImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "OtherBankPaymentImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    private static String blank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 PretreatmentImpl 一致：付款且本次只有一笔
        return "pay".equals(paymentInfo.getSubBizType()) && Integer.valueOf(1).equals(paymentInfo.getTotalCount());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔对外支付", "OtherBankPaymentImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
