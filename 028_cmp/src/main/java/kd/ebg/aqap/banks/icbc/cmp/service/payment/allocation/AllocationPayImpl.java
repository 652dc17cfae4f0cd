/*
 * Submits a single loan-account-pool allocation payment to ICBC CMP as a signed GCOLDIS XML
 * instruction and maps the reply to a payment state. pay hands the request to the inherited doBiz;
 * pack builds the request text and parse reads the reply. pack fills the in element from the
 * payment, the per-account agreement number and a signing timestamp, then signs the XML and wraps
 * it with the pay head. parse checks the header return code first and reads the out Result only
 * when that code is "0". Later status checks go through AllocationQueryPayImpl.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.ICBC_CMP_FailErrorCodes;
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
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

public class AllocationPayImpl extends AbstractPayImpl implements IPay {
    /**
     * Used both as the transaction code in the request root and head and as the business code
     * returned by getBizCode.
     */
    private static final String transCode = "GCOLDIS";

    @Override
    public EBBankPayResponse pay(BankPayRequest bankPayRequest) {
        return doBiz(bankPayRequest);
    }

    @Override
    public int getBatchSize() {
        // Each request carries exactly one payment, which is why pack and parse read only the
        // first entry of the list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent here are checked later by AllocationQueryPayImpl, whose match accepts only
        // payments recorded with this class name.
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("《全球归集下拨指令提交.xls》和《全球归集下拨指令查询.xls》;交易码分别为'GCOLDIS'和'GQCOLDIS'",
                "AllocationPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Set after the base configuration, so requests of this interface go out with a
        // form-encoded content type.
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both conditions must hold: the sub business type is pay_for_capital_allocation (case
        // ignored), and BankBusinessConfig must recognize the payer and payee accounts as a loan
        // account pool.
        return "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType()) && BankBusinessConfig.isLoanAccountPool(paymentInfo.getAccNo(), paymentInfo.getIncomeAccNo());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);

        // The root carries the transaction code and the payment's bank batch sequence id; the same
        // id goes into the message head at the end of pack.
        Element root = ICBC_CMP_Packer.createICBCCMPRootForPay(transCode, info.getBankBatchSeqId());
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "BankType", "102");
        JDomUtils.addChild(in, "AccNo", info.getAccNo());
        JDomUtils.addChild(in, "MemberAccNo", info.getIncomeAccNo());
        JDomUtils.addChild(in, "CurrType", info.getCurrency());
        JDomUtils.addChild(in, "ColDisAmt", PackerUtils.convertYuan2CentStr(info.getAmount()));
        JDomUtils.addChild(in, "ColDisType", "1");
        // 1 上划
        // 2 下拨
        // 其余为 5
        if (ResManager.loadKDString("资金下拨", "AllocationPayImpl_1", "ebg-aqap-banks-icbc-cmp", new Object[0]).equalsIgnoreCase(info.getUseCN())) {
            JDomUtils.addChild(in, "ColDisFlag", "2");
        } else if (ResManager.loadKDString("资金上划", "AllocationPayImpl_2", "ebg-aqap-banks-icbc-cmp", new Object[0]).equalsIgnoreCase(info.getUseCN())) {
            JDomUtils.addChild(in, "ColDisFlag", "1");
        } else {
            JDomUtils.addChild(in, "ColDisFlag", "5");
        }
        JDomUtils.addChild(in, "InterAcctNo", "");
        JDomUtils.addChild(in, "DayCalFlag", "1");

        // The agreement number is configured per payer account. If it is missing, pack throws a
        // service exception before anything is signed or sent.
        String allocationNo = BankBusinessConfig.getAllocationNo(info.getAccNo());
        if (StrUtil.isEmpty(allocationNo)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未找账号：%s配置的委贷协议号，请在账户管理附件属性里进行维护。", "AllocationPayImpl_7",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]), info.getAccNo()));
        }
        JDomUtils.addChild(in, "AgreeNo", allocationNo);
        JDomUtils.addChild(in, "MainAcctNo", "");
        JDomUtils.addChild(in, "RtclsFlag", "1");

        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        // An empty signDate4Test bank parameter means production, and SignTime is the current time
        // in 17 digits (yyyyMMddHHmmssSSS). Otherwise the parameter stands in for the date part
        // and only the 9-digit HHmmssSSS time is appended, so an 8-character value keeps the
        // 17-character width.
        String signDate4Test = parameter.getBankParameter("signDate4Test");
        boolean isProduct = StrUtil.isEmpty(signDate4Test);
        if (isProduct) {
            JDomUtils.addChild(in, "SignTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        } else {
            JDomUtils.addChild(in, "SignTime", signDate4Test + LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        }

        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", info.getCurrency());
        JDomUtils.addChild(in, "MainAccNoCur", "");
        String encoding = EBContext.getContext().getCharsetName();
        String reqstMsg = JDomUtils.root2String(root, encoding);
        String msgSigned = ICBC_CMP_Packer.sign(reqstMsg);
        return ICBC_CMP_Packer.createMessageWithHeadForPay(msgSigned, transCode, "0.0.1.0", 0, info.getBankBatchSeqId());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankResponse) {
        List<PaymentInfo> infos = bankPayRequest.getPaymentInfos();

        PaymentInfo paymentInfo = infos.get(0);

        // The reply is decoded before XML parsing, and the header under eb/pub supplies the return
        // code and message used for every state set below.
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(bankResponse, true);

        String simplifyRspCode4Cpic = EBContext.getContext().getParameter().getBankParameter("simplifyRspCode4Cpic");
        // With simplifyRspCode4Cpic set to true, the bare code is stored as the bank status, e.g.
        // "0"; otherwise it is wrapped, e.g. "<RetCode>0</RetCode>".
        boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);

        // eb解析
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        pub.getChildText("fSeqno");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        String bankStatus = "";
        if (cpic) {
            bankStatus = headRsp.getResponseCode();
        } else {
            bankStatus = "<RetCode>" + headRsp.getResponseCode() + "</RetCode>";
        }
        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {

            Element out = eb.getChild("out");

            // An accepted header with no out element marks the payments submitted, with a hint to
            // query later; the UNKNOWN branch is reached only for an empty list.
            if (null == out) {
                if (0 != infos.size()) {
                    EBGBusinessUtils.setPaymentState(infos, PaymentState.SUBMITED, ResManager.loadKDString("工行接收了批量付款，请稍后查询状态", "AllocationPayImpl_5",
                            "ebg-aqap-banks-icbc-cmp", new Object[0]), bankStatus, headRsp.getResponseMessage());
                    return new EBBankPayResponse(infos);
                }

                EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
                return new EBBankPayResponse(infos);
            }
            // A missing Result element gives null, which matches none of the codes and so falls
            // through to SUBMITED.
            String result = JDomUtils.getChildText(out, "Result");
            // 7 成功
            // 6、8 失败
            // 其余按已提交处理
            if ("7".equalsIgnoreCase(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", bankStatus, headRsp.getResponseMessage());
            } else if ("6".equalsIgnoreCase(result) || "8".equalsIgnoreCase(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
                if ("B0083".equalsIgnoreCase(headRsp.getResponseCode())) {
                    paymentInfo.setStatusMsg(ResManager.loadKDString("银企中间件建议您检查收款账号,付款失败的原因可能是:工行的同行支付时,收款账号填写错误",
                            "AllocationPayImpl_6", "ebg-aqap-banks-icbc-cmp", new Object[0]));
                }
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
            }
        } else if (ICBC_CMP_FailErrorCodes.isFailed(headRsp.getResponseCode()) || "D0089".equals(headRsp.getResponseCode())) {
            // D0089：响应错误中的指令流水号好象不正确，按失败处理
            EBGBusinessUtils.setPaymentState(infos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(infos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());

        }
        return new EBBankPayResponse(infos);

    }
}
