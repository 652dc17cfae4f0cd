/*
 * Sends one payment request through the bank front end and turns its reply into payment states.
 * doBiz packs the request, opens a connection, sends and receives over its streams, unwraps the
 * front-end envelope with CommonParser and passes the inner bank message to parse. The returned
 * response wraps the request's own payment infos, so parse reports its results through them. Each
 * stage is set as a process flag in EBContext before it starts, so a failure can be tied to
 * packing, connecting, exchange or parsing.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * 普通全功能支付
 */
public abstract class CommonPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        try {
            EBContext.getContext().setProcessFlag(PROCESS_PACK);

            String rsqt = pack(bankPayRequest);

            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            ConnectionFactory connectionFactory = getConnectionFactory();
            IConnection conn = getConnection(connectionFactory);
            openConnection(conn);

            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);

            try (OutputStream outputStream = getOutputStream(conn)) {
                // Starts empty so that parsing still runs when sending or receiving fails and
                // nothing was read.
                String rsp = "";
                try {
                    send(outputStream, rsqt);
                    try (InputStream inputStream = getInputStream(conn)) {
                        rsp = recv(inputStream);
                    }
                } catch (Throwable e) {
                    // A failure here is recorded rather than rethrown, because the request may
                    // already have reached the bank. The code then parses whatever reply was read,
                    // which may be the empty string.
                    RequestContextUtils.getRequestContext().setThrowableAfterSend(e);
                }
                EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                CCBHCBankResponse front = CommonParser.getFrontResponse(rsp);
                if (!front.isSuccess()) {
                    // Every payment in the request is marked UNKNOWN with the front-end code and
                    // message before the exception is thrown, so those payments carry a state even
                    // though the call fails.
                    EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, ResManager.loadKDString("交易未知，星河前置机返回异常", "CommonPayImpl_0",
                            "ebg-aqap-banks-ccb-ccip", new Object[0]), front.getResponseCode(), front.getResponseMessage());
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("星河前置机返回异常。%s", "CommonPayImpl_2",
                            "ebg-aqap-banks-ccb-ccip", new Object[0]), front.getResponseCode() + front.getResponseMessage()));
                }
                // Only the inner bank message from the envelope reaches parse; the envelope fields
                // are used just for the success check above.
                rsp = front.getBankMsg();
                parse(bankPayRequest, rsp);
                return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
            }

        } catch (Exception e) {
            // Catches the front-end exception thrown above as well as packing and connection
            // errors. Each is stored in the context and rethrown as a service exception.
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
