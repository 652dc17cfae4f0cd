/*
 * Queries the state of one payment sent by CZPaymentImpl. pack uses the same bank batch sequence
 * id for the entity and the same batch sequence id as CstPty_TxnSrlNo that the payment request
 * used. parse maps the reply to a PaymentState for every payment in the request. When the reply
 * header does not report success, every payment is marked UNKNOWN; otherwise the bank's Bsn_St_CD
 * status code is looked up in PaymentStateEnum.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import java.util.List;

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

public class CZQueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(CZQueryPaymentImpl.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        LoginUtils.login(logger);
        // getBatchSize returns 1, so the first payment is the only one.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        Element headr = CommonPacker.packCommonHeader("P1G015005", Sequence.genSequence());
        root.addContent(headr);

        // The bank batch sequence id links this query to the entity of the original payment
        // request.
        Element request = CommonPacker.packComEntity("O0220001", paymentInfo.getBankBatchSeqId());
        body.addContent(request);

        PaymentInfoSysFiled.get(paymentInfo, "Cst_Dlv_Dt");

        JDomExtUtils.addChildCDData(request, "WF_FCN_ID", "G0010000");
        JDomExtUtils.addChildCDData(request, "BIZ_SUB_FCN_ID", "G0010002");
        JDomExtUtils.addChildCDData(request, "EBnk_SvAr_ID", RequestContextUtils.getBankParameterValue("CoustomerNo"));
        JDomExtUtils.addChildCDData(request, "Aply_Aprv_Ind", "0");
        // The transaction serial number is the batch sequence id that CZPaymentImpl sent for the
        // same payment.
        JDomExtUtils.addChildCDData(request, "CstPty_TxnSrlNo", paymentInfo.getBatchSeqId());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        rspStr = CommonParser.preParse(rspStr);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A failed query does not prove the payment failed, so every payment is marked UNKNOWN and
        // keeps the bank's code and message instead of being marked failed.
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行处理中，或银行返回未知结果，请联系银行确认交易结果。", "CZQueryPaymentImpl_0", "ebg-aqap-banks-cdb-ccip", new Object[0]),
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");

        Element response = JDomExtUtils.getChildElement(body, "response");

        // Despite the variable name, this holds the business status code that is mapped to a
        // payment state.
        String recNum = JDomExtUtils.getChildText(response, "Bsn_St_CD");

        // The lookup is scoped to this query's business code together with the returned status.
        PaymentStateEnum state = PaymentStateEnum.getEnumByTypeAndPid("P1G015005", recNum);

        String bankMsg = state.getBankMsg();
        PaymentState paymentState = state.getState();
        // Every payment in the request gets the mapped state. The state's Chinese name becomes the
        // message, and the status code and the enum's bank message are passed along.
        EBGBusinessUtils.setPaymentState(paymentInfos, paymentState, paymentState.getCnName(), recNum, bankMsg);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "P1G015005";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("财资户查询转账", "CZQueryPaymentImpl_1", "ebg-aqap-banks-cdb-ccip", new Object[0]);
    }


}
