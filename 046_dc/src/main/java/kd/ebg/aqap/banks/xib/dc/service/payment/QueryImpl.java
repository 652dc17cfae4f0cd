/*
 * Queries the transfer status of one payment under business code IESI109008 and turns the bank's
 * JSON reply into payment states. configFactory sets the endpoint and headers. pack sends the
 * payment's bank detail sequence ID through XMB_Packer, which builds the head and signs it. parse
 * first reads respCode and respMsg with XMB_Parser.paseHeadRoot, then reads the body only when the
 * head reports success.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class QueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryImpl.class);

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The endpoint and headers are set on the factory the framework passes in, so they apply
        // to the connection used for this query.
        connectionFactory.setUri("/ifspesi/dbe/api");
        connectionFactory.setHttpHeader("Content-Type", "text/json");
        connectionFactory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public int getBatchSize() {
        // With a batch size of 1, pack and parse can read only element 0 of the payment list.
        return 1;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        JsonObject reqBody = new JsonObject();
        // The bank finds the transfer by transId, which is the detail sequence ID stored on the
        // payment.
        reqBody.addProperty("transId", paymentInfos.get(0).getBankDetailSeqID());
        String headStr = XMB_Packer.createHeadRoot("IESI109008", reqBody);
        return XMB_Packer.sign(headStr);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        logger.info("银行返回报文为"+respMsg);
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        logger.info("银行返回码为"+rsp.getResponseCode()+"，解析完成------------！");
        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        // Only head code 00000 leads to the body being read. Any other code marks the payments
        // UNKNOWN with the bank's own code and message, not FAIL.
        if("00000".equalsIgnoreCase(responseCode)){
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(respMsg).getAsJsonObject();
            JsonObject bodyJson = jsonObject.get("body").getAsJsonObject();
            // body and transStatus must be present, since get returns null for a missing key and
            // getAsInt would then throw.
            int transStatus = bodyJson.get("transStatus").getAsInt();
            // Missing errCode or errMsg become empty strings, so a failure detail can read as
            // respMsg followed by "||" and nothing after it.
            String errCode = bodyJson.get("errCode") == null ? "" : (bodyJson.get("errCode").getAsString());
            String errMsg = bodyJson.get("errMsg") == null ? "" : (bodyJson.get("errMsg").getAsString());

            // Maps the status: 0 is SUCCESS, 2 is SUBMITED, 1 is FAIL, and any other value, for
            // example 3, is UNKNOWN. The success branch leaves errMsg out of the detail.
            if(transStatus == 0) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,ResManager.loadKDString("交易成功","QueryImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]),errCode,responseMessage);
            }else if(transStatus == 2) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,ResManager.loadKDString("银行处理中","QueryImpl_1", "ebg-aqap-banks-xib-dc", new Object[0]),errCode,responseMessage+ "||" + errMsg);
            }else if(transStatus == 1) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,ResManager.loadKDString("交易失败","QueryImpl_2", "ebg-aqap-banks-xib-dc", new Object[0]),errCode,responseMessage+ "||" + errMsg);
            }else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,ResManager.loadKDString("交易状态未知","QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]),errCode,responseMessage+ "||" + errMsg);
            }
        }else{
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,ResManager.loadKDString("交易状态未知","QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]),responseCode,responseMessage);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "IESI109008";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("5.8转账状态查询(IESI109008)","QueryImpl_4", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

}
