/*
 * Queries the status of corporate payments, one per request. pack builds the query message with
 * RequestPacker, and parse maps the bank's reply onto the request's payment infos through
 * ResponseParser. A missing, empty or "-1" reply is not parsed as XML; the payments go through
 * parserPaymentMessage with "-1" as the raw reply and an empty map. Any other reply has its body
 * area taken out by JDOMHelper and flattened by queryPaymentMessage. That map is then passed on
 * together with the raw reply text.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.company;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.BankCode;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return RequestPacker.getQueryPayMessage(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rps) {

        // The null test comes first so that isEmpty and equals are never called on a null reply. A
        // reply of exactly "-1" is handled the same way as no reply at all.
        if (rps == null || rps.isEmpty() || rps.equals("-1")) {
            //无有效响应时按 "-1" 处理
            ResponseParser.parserPaymentMessage(bankPayRequest.getPaymentInfoAsArray(), "-1", new HashMap<>(1));
        } else {
            //得到响应报文的数据区
            Map<String, Object> resBankMessage = JDOMHelper.getBodyData(rps);
            //将内层的数据取出来，作为另一个map
            // 里层map--->外层map的过程
            Map<String, Object> map = ResponseParser.queryPaymentMessage(resBankMessage);
            ResponseParser.parserPaymentMessage(bankPayRequest.getPaymentInfoAsArray(), rps, map);
        }
        // Returns the request's own payment infos, carrying whatever parserPaymentMessage set on
        // them in either branch.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return BankCode.TRANSFER_STATUS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询对公付款", "QueryPayImpl_0", "ebg-aqap-banks-crcb-dc", new Object[]{});
    }


}
