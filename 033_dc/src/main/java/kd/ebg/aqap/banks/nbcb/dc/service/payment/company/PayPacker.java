/*
 * Builds the request text for one company payment. packPay uses only the first payment and picks
 * the inner or outer transfer service with is2SameBank. It writes the header through
 * NBCBEBankDataHelper.add with the payment session id from LoginAndOut, then fills opReq and its
 * ReqParam. Finally it signs opReq and appends the signature as signData, so opReq must be
 * complete before SignService.sign is called.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.company;

import java.util.Date;
import java.util.List;

import kd.ebg.aqap.banks.nbcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.nbcb.dc.service.sign.SignService;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 单位付款（单笔）：同行为行内转账（srv006_singleInnerTransfer），他行为跨行汇款（srv007_singleOuterTransfer）
 * 请求流水号为付款包号，查询时凭它找到这笔付款；opReq 签名后放入 signData
 */
public class PayPacker {

    public static final String INNER_TRANSFER = "srv006_singleInnerTransfer";

    public static final String OUTER_TRANSFER = "srv007_singleOuterTransfer";

    public static String packPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        // Payments after the first are ignored; CompanyPayImpl keeps batches at one payment.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        boolean sameBank = paymentInfo.is2SameBank();

        Element NBCBEBankData = new Element("NBCBEBankData");
        // Same-bank payments use the inner transfer service and bizType, all others the outer
        // ones.
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Pay(),
                sameBank ? INNER_TRANSFER : OUTER_TRANSFER,
                sameBank ? EBBizType.PAY_SAME_BANK : EBBizType.PAY_DIFF_BANK);
        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        // The package id serves as the request serial number that the result query uses to find
        // this payment.
        JDomUtils.addChild(opReq, "serialNo", paymentInfo.getPackageId());
        // Request time is the current time formatted by DateUtil.formatDateTime.
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        JDomUtils.addChild(ReqParam, "FKZH", paymentInfo.getAccNo());// 付款账号
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfo.getIncomeAccNo());// 收款账号
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfo.getIncomeAccName());// 收款户名
        JDomUtils.addChild(ReqParam, "JYJE", BigDecimalHelper.plain2(paymentInfo.getAmount()));// 交易金额
        JDomUtils.addChild(ReqParam, "BIZH", paymentInfo.getCurrency());// 币种
        // Payee bank, region, clearing number and transfer flags are sent only for cross-bank
        // payments.
        if (!sameBank) {
            JDomUtils.addChild(ReqParam, "SKYH", paymentInfo.getIncomeBankName());// 收款银行
            JDomUtils.addChild(ReqParam, "SKSH", paymentInfo.getIncomeProvince());// 收款省
            JDomUtils.addChild(ReqParam, "SKSI", paymentInfo.getIncomeCity());// 收款市
            JDomUtils.addChild(ReqParam, "ZZLX", "02");// 支付类型：现转
            // 1 同城跨行及城外跨行综合业务（加急）；0 跨行同城汇款/城外汇款
            JDomUtils.addChild(ReqParam, "ZZLB", paymentInfo.is2Urgent() ? "1" : "0");
            JDomUtils.addChild(ReqParam, "SKHH", paymentInfo.getIncomeCnaps());// 收款行号
            JDomUtils.addChild(ReqParam, "JQHH", "1");// 交换号
        }
        String remark = paymentInfo.getExplanation();
        // When the setting is on, the bank detail sequence id is appended to the purpose after
        // "|KD@"; e.g. purpose "rent" and id 123 give "rent|KD@123", and an empty purpose gives
        // "|KD@123". setKdFlagIDByBankDetailSeqID runs first, so the id read afterwards is
        // whatever it leaves on the payment.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            remark = (StringUtils.isEmpty(remark) ? "" : remark) + "|KD@" + paymentInfo.getBankDetailSeqId();
        }
        // A null purpose is sent as an empty element.
        JDomUtils.addChild(ReqParam, "YOTU", remark == null ? "" : remark);// 用途

        // Signed after ReqParam is filled, and added after opReq, so signData is the last child of
        // the root.
        JDomUtils.addChild(NBCBEBankData, "signData", SignService.sign(opReq));
        // Written with the request context charset, the same one named in the Content-Type header.
        return DomHelper.doc2StringPlain(new Document(NBCBEBankData), RequestContextUtils.getCharset());
    }
}
