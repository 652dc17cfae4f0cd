/*
 * Queries the status of salary payments in batches of up to 200. pack builds one query message
 * covering every payment info in the request, and parse maps the reply back onto them. A null,
 * empty or "-1" reply skips XML parsing and calls parserSalaryMessage with "-1" and an empty map,
 * so the batch still passes through the parser. Any other reply has its body area taken out by
 * JDOMHelper and flattened by submitQuerySalaryMessage. That map goes, with the raw reply, to the
 * same parserSalaryMessage that handles salary submission replies.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.individual;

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
        // This matches the submission batch size, so one query message can cover as many payments
        // as one salary submission message.
        return 200;
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return RequestPacker.getQueryPaySalaryMessage(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rps) {
        // The null test comes first so that isEmpty and equals are never called on a null reply.
        // An exact "-1" reply is treated like no reply at all.
        if (rps == null || rps.isEmpty() || rps.equals("-1")) {
            //无有效响应时按 "-1" 处理
            ResponseParser.parserSalaryMessage(bankPayRequest.getPaymentInfoAsArray(),"-1",new HashMap<>(1));
        } else {
            //得到响应报文的数据区
            Map<String, Object> resBankMessage = JDOMHelper.getBodyData(rps);
            //将内层的数据取出来，作为另一个map
            // 里层map--->外层map的过程
            Map<String, Object> map = ResponseParser.submitQuerySalaryMessage(resBankMessage);
            ResponseParser.parserSalaryMessage(bankPayRequest.getPaymentInfoAsArray(), rps, map);
        }
        // The response wraps the request's own payment infos, holding whatever parserSalaryMessage
        // set on them in either branch.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return BankCode.QUERY_PAY_FOR_SALARY_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询对私付款", "QueryPayImpl_1", "ebg-aqap-banks-crcb-dc", new Object[]{});
    }

}
