/*
 * Asks the bank for the status of one earlier transfer and turns the reply into payment states.
 * pack logs in, then builds a P1CMSET36 XML request that names the payment by its bank batch
 * sequence id and limits the search to the day in the Cst_Dlv_Dt system field. parse checks the
 * common response header first, then reads the LIST1 records through PayParseUtil. It matches each
 * record to a payment by bank detail sequence id and sets SUCCESS, SUBMITED, UNKNOWN or FAIL.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    /**
     * Passed to LoginUtils.login, so the login step logs under this class.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPaymentImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per query; pack reads only the first entry of the request's list.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Login runs on every pack call, before the request is built.
        LoginUtils.login(logger);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);
        Element Transaction = new Element("Transaction");
        Element body = JDomExtUtils.addChild(Transaction, "Transaction_Body");
        // The header uses the same P1CMSET36 code that getBizCode returns, with a new sequence
        // number for each request.
        Element headr =  CommonPacker.packCommonHeader("P1CMSET36",Sequence.genSequence());
        Transaction.addContent(headr);
        // The request entity carries the bank batch sequence id, while parse matches results by
        // the bank detail sequence id.
        Element request = CommonPacker.packComEntity("O0220001",info.getBankBatchSeqId());
        body.addContent(request);
        // The same stored date fills both the start and the end of the enquiry window, so the bank
        // searches only that day.
        String Cst_Dlv_Dt = PaymentInfoSysFiled.get(info,"Cst_Dlv_Dt");
        JDomExtUtils.addChildCDData(request, "Enqr_StDt",Cst_Dlv_Dt);
        JDomExtUtils.addChildCDData(request, "Enqr_CODt",Cst_Dlv_Dt);

        // Serialized with the request-context charset, the same one parse uses to read the reply.
        return JDomExtUtils.root2String(Transaction, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // preParse runs first, so both getBankPreResponse and string2Root see the prepared text.
        rspStr = CommonParser.preParse(rspStr);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A failed header leaves the outcome open, so every payment is set UNKNOWN rather than
        // FAIL, keeping the bank's code and message.
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行处理中，或银行返回未知结果，请联系银行确认交易结果。","QueryPaymentImpl_0","ebg-aqap-banks-cdb-ccip"), bankResp.getResponseCode(), bankResp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        Element Transaction = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(Transaction, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body,"response");
        String recNum = JDomExtUtils.getChildText(response,"Rvl_Rcrd_Num");
        // Only the literal count "0" leads to the empty-result branch; any other value goes on to
        // parse the LIST1 records.
        if(!"0".equals(recNum)){
            List<Element> resultList = response.getChildren("LIST1");
            // Results are keyed so that each payment's bank detail sequence id can look up its own
            // record.
            Map<String, CDBBankResponse> bankResponse = PayParseUtil.getParseredPayStatus(resultList);
            for (PaymentInfo info : paymentInfos){
                CDBBankResponse resultCode = bankResponse.get(info.getBankDetailSeqId());
                // A payment with no matching record is set UNKNOWN with an empty response code.
                if(null == resultCode){
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("无法匹配结果明细","QueryPaymentImpl_1","ebg-aqap-banks-cdb-ccip") , "", ResManager.loadKDString("交易结果未知","QueryPaymentImpl_2","ebg-aqap-banks-cdb-ccip"));
                    continue;
                }
                // Checks run in the order success, submitted, unknown; a record matching none of
                // them falls through to FAIL. Each call passes the whole paymentInfos list, not
                // just info.
                if(resultCode.isSuccess()){
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功","QueryPaymentImpl_3","ebg-aqap-banks-cdb-ccip"), resultCode.getResponseCode(), ResManager.loadKDString("交易成功","QueryPaymentImpl_3","ebg-aqap-banks-cdb-ccip"));
                    continue;
                }
                if(resultCode.isSubmited()){
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中","QueryPaymentImpl_4","ebg-aqap-banks-cdb-ccip"), resultCode.getResponseCode(), ResManager.loadKDString("银行处理中","QueryPaymentImpl_4","ebg-aqap-banks-cdb-ccip"));
                    continue;
                }
                if(resultCode.isUnkown()){
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易未确认","QueryPaymentImpl_5","ebg-aqap-banks-cdb-ccip"), resultCode.getResponseCode(), ResManager.loadKDString("交易未确认","QueryPaymentImpl_5","ebg-aqap-banks-cdb-ccip"));
                    continue;
                }
                // FAIL keeps the bank's own response message as the detail text, unlike the other
                // branches, which use fixed texts.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败","QueryPaymentImpl_6","ebg-aqap-banks-cdb-ccip"), resultCode.getResponseCode(),
                        resultCode.getResponseMessage());
            }
        }else {
            // A zero record count is set UNKNOWN, not FAIL, with the unknown-result text as both
            // response code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("查询结果集为空交易结果未知。","QueryPaymentImpl_7","ebg-aqap-banks-cdb-ccip"),ResManager.loadKDString("交易结果未知","QueryPaymentImpl_2","ebg-aqap-banks-cdb-ccip"),ResManager.loadKDString("交易结果未知","QueryPaymentImpl_2","ebg-aqap-banks-cdb-ccip"));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Same code that pack writes into the request header.
        return "P1CMSET36";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("普通户查询转账","QueryPaymentImpl_8","ebg-aqap-banks-cdb-ccip");
    }
}
