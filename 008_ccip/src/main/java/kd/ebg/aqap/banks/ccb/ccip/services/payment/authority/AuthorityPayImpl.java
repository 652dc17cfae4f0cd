/*
 * Builds and reads the bank exchange for one authorised payment, transaction P1CMSETB0. pack takes
 * the first payment in the request and logs in through LoginUtils. It then wraps a common header
 * and an authority entity in a Transaction element and fills the fields from the payment and the
 * bank parameters "cusname" and "custid". parse checks the pre-response from CommonParser, reads
 * the result code from Transaction_Body/response and sets the state of every payment in the
 * request. Results that are neither success nor failure stay submitted, and AuthorityQueryPayImpl
 * is named as the query class for them.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.authority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.PaymentUtils;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 人民币单笔提交
 *
 */
public class AuthorityPayImpl extends CommonPayImpl {
    /**
     * Logger handed to LoginUtils.login when a message is packed.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(AuthorityPayImpl.class);

    public AuthorityPayImpl() {
    }

    /**
     * One payment per request, matching pack, which reads only index 0 of the list.
     */
    public int getBatchSize() {
        return 1;
    }

    /**
     * Names AuthorityQueryPayImpl as the query paired with this payment, so follow-up status
     * checks use its journal-number lookup.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AuthorityQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "example_dev";
    }

    public String getBizCode() {
        return ResManager.loadKDString("人民币单笔付款申请及审核P1CMSETB0，查询人民币单笔单据流水列表P1CMSETA9",
                "AuthorityPayImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    public String getBizDesc() {
        return ResManager.loadKDString("二次审核支付接口",
                "AuthorityPayImpl_1", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    /**
     * Returns false for every payment info, whatever its content.
     */
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    public String pack(BankPayRequest payRequest) {

        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        // Only the first payment is packed; an empty list makes get(0) throw before login or any
        // XML is built.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        /*
         * 凯德序号
         */
        String kdFlag = PaymentUtils.getKD(paymentInfo);
        // Login runs on every call to pack, before the message is assembled.
        LoginUtils.login(this.logger);

        Element root = new Element("Transaction");/* 拼写Transaction */
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header carries code P1CMSETB0 and a sequence generated by Sequence.genSequence on
        // each call.
        Element headr = CommonPacker.packCommonHeader("P1CMSETB0"
        		, Sequence.genSequence());// 拼写公共请求头
        root.addContent(headr);
        Element request = CommonPacker.packComEntityForAuthority();
        body.addContent(request);

        String cusname = RequestContextUtils.getBankParameterValue("cusname");// 制单员名称
        // The maker name is mandatory: an empty value throws a service exception asking for it to
        // be configured, before any request field is added.
        if (StringUtils.isEmpty(cusname)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString(
                            "授权支付业务的'制单员名称'不能为空，请到银企平台的'前置机管理'中进行配置 ",
                            "AuthorityPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]));
        }
        /*
         * 请求参数
         */
        JDomExtUtils.addChildCDData(request, "TDP_Nm", cusname);// 制单员名称
        JDomExtUtils.addChildCDData(request, "Entp_Opr_TpCD", "01");// 企业操作类型代码
        JDomExtUtils.addChildCDData(request, "Pcs_Bsn_TpCd", "001");// 处理业务类型代码
        JDomExtUtils.addChildCDData(request, "EMP_ELCBNK_SVAR_ID",
                RequestContextUtils.getBankParameterValue("custid"));// 服务代码
        // The KD serial is sent as the customer journal number; AuthorityQueryPayImpl finds the
        // result by this same value, so both must derive it through PaymentUtils.getKD.
        JDomExtUtils.addChildCDData(request, "CstPty_Py_Jrnl_No", kdFlag);// 客户方支付流水号码凯德序号
        JDomExtUtils.addChildCDData(request, "Pyr_BkCgyCd", "01");// 付款人开户行类别代码同行
        JDomExtUtils.addChildCDData(request, "Pyr_Cst_AccNo", paymentInfo.getAccNo());// 付款人客户账号
        JDomExtUtils.addChildCDData(request, "Pyr_AccNm", paymentInfo.getAccName());// 付款人账户名称
        JDomExtUtils.addChildCDData(request, "Pyr_Acc_CgyCd", "02");// 付款人账户类型代码对公账号
        // "01" when the payee bank is the same bank, otherwise "02".
        JDomExtUtils.addChildCDData(request, "RcvPrt_BkCgyCd",
                paymentInfo.is2SameBank() ? "01" : "02");// 收款方银行类别代码 01 同行
        JDomExtUtils.addChildCDData(request, "RcvPrt_Cst_AccNo", paymentInfo.getIncomeAccNo());// 收款方客户账号
        JDomExtUtils.addChildCDData(request, "RcvPrt_DpBkNm", paymentInfo.getIncomeBankName());// 收款方开户行名称
        JDomExtUtils.addChildCDData(request, "RcvPtAc_Nm", paymentInfo.getIncomeAccName());// 收款方账户名称
        JDomExtUtils.addChildCDData(request, "RcvPrt_BnkCD",
                paymentInfo.getIncomeCnaps());// 收款方银行代码银联号
        JDomExtUtils.addChildCDData(request, "RcvPrt_Adr", paymentInfo.getIncomeBankAddress());// 收款方开户地址
        JDomExtUtils.addChildCDData(request, "Rmrk", paymentInfo.getExplanation());// 附言

        JDomExtUtils.addChildCDData(request, "Py_Cnd_TpCd", "00");// 支付条件类型代码
        JDomExtUtils.addChildCDData(request, "RvPy_ExMd_Cd", "0");// 退汇资金处理方式
        JDomExtUtils.addChildCDData(request, "Cst_Dlv_Dt", DateUtil.formatDate(new Date()));// 客户方交易日期
        // Hours, minutes, seconds and milliseconds with no separators, for example 14:05:09.123
        // becomes "140509123".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmssSSS");
        try {
            JDomExtUtils.addChildCDData(request, "Cst_Dlv_Tm", dateFormat.format(new Date()));// 客户方交易时间
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "格式化时间出错", "AuthorityPayImpl_3", "ebg-aqap-banks-ccb-ccip",
                    new Object[0]), e);
        }
        JDomExtUtils.addChildCDData(request, "Rqs_Amt", paymentInfo.getAmount().toString());// 请求金额
        // Urgent payments send "02", all others "01".
        JDomExtUtils.addChildCDData(request, "Urgnt_TpCd",paymentInfo.is2Urgent()? "02" /* 加急 */: "01"/* 正常 */);
        // Only capital-allocation payments, with the sub-business type compared ignoring case, get
        // a Use_Nm field holding the localized internal-transfer text.
        if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {//资金调拨
            JDomExtUtils.addChildCDData(request, "Use_Nm", ResManager.loadKDString("内部资金调拨", "AuthorityPayImpl_4", "ebg-aqap-banks-ccb-ccip",
    				new Object[0]));
        }

        // Serialised with the request context charset, the same one parse uses to read the reply.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // On a failed pre-response every payment is marked FAIL with the bank's code and message,
        // and the body is never parsed.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        if (!bankResp.isSuccess()) {// 交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString(
                    "交易失败", "AuthorityPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        // Empty defaults let a reply without a response element still reach the state choice
        // below.
        String resultCode = "", bankMsg = "", bankCode = "";
        if (null != response) {
            resultCode = JDomExtUtils.getChildText(response, "CshMgt_Txn_Rslt_Cd");
            bankMsg = JDomExtUtils.getChildText(response, "Err_Inf");
            bankCode = JDomExtUtils.getChildText(response, "CshMgt_Err_Cd");
        } else {
            // With no response element, message and code come from the pre-response while
            // resultCode stays empty, which lands in the SUBMITED branch.
            bankMsg = bankResp.getBankMsg();
            bankCode = bankResp.getResponseCode();
        }

        // "1" is success and "2" is failure; any other value, including an empty one, marks the
        // payments SUBMITED for the bank to settle later.
        if ("1".equalsIgnoreCase(resultCode)) {// 交易成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString(
                    "交易成功", "AuthorityPayImpl_6", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankCode,
                    ResManager.loadKDString("交易成功", "AuthorityPayImpl_6", "ebg-aqap-banks-ccb-ccip", new Object[0]));
        } else if ("2".equalsIgnoreCase(resultCode)) {// 交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString(
                    "交易失败", "AuthorityPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankCode,
                    bankMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString(
                    "银行处理中", "AuthorityPayImpl_7", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                    bankCode, bankMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
