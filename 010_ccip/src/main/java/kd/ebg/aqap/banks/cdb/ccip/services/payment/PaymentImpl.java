/*
 * Builds the bank's single-payment XML request for ordinary-account "pay" payments and turns the
 * bank's reply into payment states. pack delegates to packCommonPay, which logs in, then assembles
 * a Transaction_Header and a Transaction_Body from the first PaymentInfo and serializes it with
 * the request charset. parse first checks the bank's pre-response and marks every payment FAIL if
 * it is not a success. Otherwise it reads SYS_TX_STATUS from the header and a result code from the
 * response element, and maps them to a state through PaymentStateEnum. QueryPaymentImpl is the
 * query class used by default for these payments.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.cdb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    /**
     * One payment per request matches packCommonPay, which reads every field from
     * paymentInfos.get(0) alone.
     */
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        return packCommonPay(paymentInfos);
    }


    /**
     * The list must not be empty, since List.get(0) on an empty list throws
     * IndexOutOfBoundsException. LoginUtils.login runs on each call before any element is built.
     */
    public String packCommonPay(List<PaymentInfo> paymentInfos) {
        LoginUtils.login(logger);
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header's transaction code is the same value getBizCode returns, and each request
        // gets a new sequence. The body entity carries the batch sequence id.
        Element headr = CommonPacker.packCommonHeader("P1CMSET35", Sequence.genSequence());
        root.addContent(headr);
        Element request = CommonPacker.packComEntity("O0120002", paymentInfos.get(0).getBankBatchSeqId());
        body.addContent(request);
        JDomExtUtils.addChildCDData(request, "RvPy_Txn_TpCd", "01");
        // The detail sequence id goes into CstPty_Py_Jrnl_No, the same element PayParseUtil uses
        // as its map key when reading status results.
        JDomExtUtils.addChildCDData(request, "CstPty_Py_Jrnl_No", paymentInfos.get(0).getBankDetailSeqId());
        JDomExtUtils.addChildCDData(request, "Pyr_BkCgyCd", "01");
        JDomExtUtils.addChildCDData(request, "Pyr_Cst_AccNo", paymentInfos.get(0).getAccNo());
        JDomExtUtils.addChildCDData(request, "Pyr_AccNm", paymentInfos.get(0).getAccName());
        JDomExtUtils.addChildCDData(request, "Pyr_Acc_CgyCd", "02");
        // A same-bank payee gets category "01" and any other payee gets "02", matching the payer's
        // own "01" category.
        JDomExtUtils.addChildCDData(request, "RcvPrt_BkCgyCd", paymentInfos.get(0).is2SameBank() ? "01" : "02");
        JDomExtUtils.addChildCDData(request, "RcvPrt_Cst_AccNo", paymentInfos.get(0).getIncomeAccNo());
        JDomExtUtils.addChildCDData(request, "RcvPrt_DpBkNm", paymentInfos.get(0).getIncomeBankName());
        JDomExtUtils.addChildCDData(request, "RcvPtAc_Nm", paymentInfos.get(0).getIncomeAccName());
        JDomExtUtils.addChildCDData(request, "RcvPrt_BnkCD", paymentInfos.get(0).getIncomeCnaps());
        JDomExtUtils.addChildCDData(request, "RcvPrt_Adr", paymentInfos.get(0).getIncomeBankAddress());
        JDomExtUtils.addChildCDData(request, "Rmrk", paymentInfos.get(0).getExplanation());
        JDomExtUtils.addChildCDData(request, "Py_Cnd_TpCd", "00");
        JDomExtUtils.addChildCDData(request, "RvPy_ExMd_Cd", "0");

        //这里 设置创建交易的日期和时间(含毫秒)
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The yyyyMMdd pattern gives eight digits, for example "20240315". The same string is also
        // stored on the payment records as a system field.
        JDomExtUtils.addChildCDData(request, "Cst_Dlv_Dt", date);
        PaymentInfoSysFiled.set(paymentInfos, "Cst_Dlv_Dt", date);//添加到系统字段
        try {
            // HHmmssSSS gives nine digits including milliseconds, so 14:05:09.123 becomes
            // "140509123". Unlike the date, the time is only written into the request.
            String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS"));
            JDomExtUtils.addChildCDData(request, "Cst_Dlv_Tm", time);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("格式化时间出错。",
                    "PaymentImpl_0", "ebg-aqap-banks-cdb-ccip"), e);
        }
        JDomExtUtils.addChildCDData(request, "Rqs_Amt", paymentInfos.get(0).getAmount().toString());
        //加急
        JDomExtUtils.addChildCDData(request, "Urgnt_TpCd", paymentInfos.get(0).is2Urgent() ? "02" : "01");

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        //根据返回的报文判断是否已经提交到银行系统
        rspStr = CommonParser.preParse(rspStr);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A failed pre-response sets all payments to FAIL with the bank's code and message and
        // returns before the body is read.
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(
                    paymentInfos,
                    PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentImpl_1",
                            "ebg-aqap-banks-cdb-ccip"),
                    bankResp.getResponseCode(),
                    bankResp.getResponseMessage()
            );
            return new EBBankPayResponse(paymentInfos);
        }
        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        Element head = JDomExtUtils.getChildElement(root, "Transaction_Header");
        String headCode = JDomExtUtils.getChildText(head, "SYS_TX_STATUS");
        String resultCode = "";
        String bankMsg = "";
        String bankCode = "";
        // With a response element, JG accounts take their status from Bsn_St_CD and their message
        // from the P1G015011 enum entry. Other accounts take code, message and error code from the
        // CshMgt/Err_Inf fields.
        if (null != response) {
            if (BankBusinessConfig.isJGAcc(paymentInfos.get(0).getAccNo())) {
                resultCode = JDomExtUtils.getChildText(response, "Bsn_St_CD");
                //直接返回银行的错误信息
                PaymentStateEnum state = PaymentStateEnum.getEnumByTypeAndPid("P1G015011", resultCode);
                bankMsg = state.getBankMsg();
                bankCode = bankResp.getResponseCode();
            } else {
                resultCode = JDomExtUtils.getChildText(response, "CshMgt_Txn_Rslt_Cd");
                bankMsg = JDomExtUtils.getChildText(response, "Err_Inf");
                bankCode = JDomExtUtils.getChildText(response, "CshMgt_Err_Cd");
            }
        } else {
            // Without a response element, resultCode stays empty, so the branches below can only
            // give UNKNOWN. Only the message and code come from the pre-response.
            bankMsg = bankResp.getBankMsg();
            bankCode = bankResp.getResponseCode();
        }
        // Only a header status of "00" lets the result code decide the state. The enum is chosen
        // by account type: P1CMSET35 for ordinary accounts and P1G015011 for JG accounts.
        if ("00".equals(headCode)) {
            String typeCode = "P1CMSET35";
            //判断是否JG账户
            if (BankBusinessConfig.isJGAcc(paymentInfos.get(0).getAccNo())) {
                typeCode = "P1G015011";
            }
            if (!StringUtils.isEmpty(resultCode)) {
                PaymentStateEnum stateEnum = PaymentStateEnum.getEnumByTypeAndPid(typeCode, resultCode);
                // The stored message is the enum's bank message, not Err_Inf; only bankCode comes
                // from the reply.
                EBGBusinessUtils.setPaymentState(paymentInfos, stateEnum.getState(), stateEnum.getEnName(), bankCode, stateEnum.getBankMsg());
            } else {
                // Header "00" with an empty result code still gives UNKNOWN, carrying whatever
                // code and message were gathered above.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "PaymentImpl_2", "ebg-aqap-banks-cdb-ccip"), bankCode, bankMsg);
            }
        } else {
            //头部不是00 都为不确定
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "PaymentImpl_2", "ebg-aqap-banks-cdb-ccip"), bankCode, bankMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This is the same code packCommonPay puts in the request header.
        return "P1CMSET35";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("普通户支付转账", "PaymentImpl_3",
                "ebg-aqap-banks-cdb-ccip");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        String accNo = paymentInfo.getAccNo();
        // The sub-type check ignores case, so "PAY" on an ordinary account matches. Any account
        // BankBusinessConfig reports as JG is excluded, whatever its sub-type.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !BankBusinessConfig.isJGAcc(accNo);
    }

}
