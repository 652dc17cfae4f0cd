/*
 * Runs one query round trip for a payment request, using the same pack, connect, send, receive and
 * parse stages as the payment path, each marked by a process flag in EBContext. Unlike the payment
 * path, a failed send or receive is not caught separately, and a bad front-end reply sets no
 * payment state. Both simply end in a service exception.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;

/**
 * 普通查询
 */
public abstract class CommonQuerypayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        try {
            EBContext.getContext().setProcessFlag(PROCESS_PACK);

            String rqstStr = pack(bankPayRequest);

            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            ConnectionFactory connectionFactory = getConnectionFactory();
            IConnection conn = getConnection(connectionFactory);
            openConnection(conn);

            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);

            // Both streams are closed by try-with-resources once the reply has been parsed or an
            // exception leaves the block.
            try (OutputStream outputStream = getOutputStream(conn)) {
                send(outputStream, rqstStr);

                try (InputStream inputStream = getInputStream(conn)) {

                    String rspStr = recv(inputStream);

                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    // The reply is an envelope. A non-success front-end result stops processing
                    // here, before the bank message is looked at.
                    CCBHCBankResponse front = CommonParser.getFrontResponse(rspStr);
                    if (!front.isSuccess()) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("星河前置机返回异常。%s", "CommonQuerypayImpl_1",
                                "ebg-aqap-banks-ccb-ccip", new Object[0]), front.getResponseCode() + front.getResponseMessage()));
                    }
                    rspStr = front.getBankMsg();
                    // The returned response wraps the request's own payment infos, so parse must
                    // record its results on them.
                    parse(bankPayRequest, rspStr);
                    return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
                }
            }

        } catch (Exception e) {
            // Any failure, including the front-end exception above, is stored in the context and
            // rethrown as a service exception.
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
