/*
 * Sends one payment package and records each payment's outcome on the request's own PaymentInfo
 * objects: doBiz packs, opens a connection, writes, reads and hands the answer to the subclass's
 * parse. Failures are split at the moment an output stream exists; before it every payment becomes
 * FAIL with a pay-failure exception, after it UNKNOWN with a service exception. Every state change
 * goes through EBGBusinessUtils.setPaymentState, and process flags and exceptions go to the
 * request context when one exists.
 */
package kd.ebg.aqap.business.payment.atomic;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款原子服务的模板：打包 → 连接前置机 → 发送、接收 → 解析
 * 银行实现 pack、parse、match、getBatchSize、defaultQueryClass，需要时复写 configFactory、recv、doBiz、pay
 * 付款的状态规则：
 * 请求发出前出错，银行没有收到付款，全部置为失败；发出时全部置为正在提交银行，之后出错（银行可能已受理）全部置为交易未确认；
 * 解析后（无论是否出错）仍为正在提交银行的付款，即解析没有设置结果的，置为交易未确认，由查询确认
 */
public abstract class AbstractPayImpl extends AbstractBankXmlImpl implements IPay {

    /**
     * Resource project name used by every message lookup in this class.
     */
    private static final String PROJECT = "ebg-aqap-business";

    /**
     * 付款请求报文
     */
    public abstract String pack(BankPayRequest request);

    /**
     * 解析银行应答，按银行结果设置每笔付款的状态
     */
    public abstract EBBankPayResponse parse(BankPayRequest request, String responseStr);

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 一次完整的付款交互，见类说明中的状态规则；出错时在上下文记录异常后抛出
     */
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // This is the request's own list, so states set below are also seen by the caller through
        // the request.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // Declared outside the try blocks; they count as assigned later only because each catch
        // path ends in a throw.
        String requestStr;
        IConnection connection;
        try {
            setProcessFlag(PROCESS_PACK);
            requestStr = pack(request);
            setProcessFlag(PROCESS_CONNECTION);
            connection = getConnection(getConnectionFactory());
            openConnection(connection);
        } catch (RuntimeException e) {
            // notSent returns its exception so that this throw ends the path.
            throw notSent(paymentInfos, e);
        }

        String responseStr;
        // Becomes true once an output stream exists, marking the point after which the bank may
        // hold the request.
        boolean sending = false;
        try {
            setProcessFlag(PROCESS_CONNECTED);
            try (OutputStream outputStream = getOutputStream(connection)) {
                sending = true;
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITTING, "", "", "");
                send(outputStream, requestStr);
                try (InputStream inputStream = getInputStream(connection)) {
                    responseStr = recv(inputStream);
                }
            }
        } catch (Exception e) {
            // Here setProcessFlag or getOutputStream failed, so the payments are failed as never
            // sent; the finally still closes the connection.
            if (!sending) {
                throw notSent(paymentInfos, e);
            }
            EBContext context = RequestContextUtils.getRequestContext();
            if (context != null) {
                context.setThrowableAfterSend(e);
            }
            String message = String.format(ResManager.loadKDString("付款请求已发出，未收到银行应答：%s", "AbstractPayImpl_1", PROJECT, new Object[0]), e.getMessage());
            // UNKNOWN also stamps submitSuccessTime when it is still null.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, message, "", "");
            recordException(e);
            throw EBExceiptionUtil.serviceException(message, e);
        } finally {
            // Runs on every path through the send step, the notSent throw included.
            connection.closeConnection();
        }

        try {
            setProcessFlag(PROCESS_PARSE);
            EBBankPayResponse response = parse(request, responseStr);
            // Sweeps up payments that parse left at SUBMITTING; for example, if parse marks 2 of 3
            // payments SUCCESS, the third becomes UNKNOWN with the no-result message.
            markSubmittingAsUnknown(paymentInfos,
                    ResManager.loadKDString("银行应答中没有该笔付款的结果，需查询确认", "AbstractPayImpl_2", PROJECT, new Object[0]));
            // A null from parse becomes a response over the request's list, whose states are all
            // set by now.
            return response == null ? new EBBankPayResponse(paymentInfos) : response;
        } catch (RuntimeException e) {
            String message = String.format(ResManager.loadKDString("解析银行付款应答出错：%s", "AbstractPayImpl_3", PROJECT, new Object[0]), e.getMessage());
            // Results that parse set before it failed are kept; only payments still at SUBMITTING
            // change.
            markSubmittingAsUnknown(paymentInfos, message);
            recordException(e);
            throw EBExceiptionUtil.serviceException(message, e);
        }
    }

    /**
     * 对公付款：子业务类型为 pay 且收款方不是个人
     */
    public boolean isCompany(PaymentInfo paymentInfo) {
        // Matching ignores case, and a null sub-business type satisfies none of these type checks.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2Individual();
    }

    /**
     * 对私付款：子业务类型为 pay 且收款方是个人
     */
    public boolean isIndividual(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2Individual();
    }

    /**
     * 代发工资：子业务类型为 pay_for_salary
     */
    public boolean isSalary(PaymentInfo paymentInfo) {
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * 资金调拨：子业务类型为 pay_for_capital_allocation
     */
    public boolean isAllocation(PaymentInfo paymentInfo) {
        return "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * 收款（批扣）：子业务类型为 income
     */
    public boolean isIncome(PaymentInfo paymentInfo) {
        return "income".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * 请求没有发出：全部置为失败，抛出付款失败异常
     */
    private RuntimeException notSent(List<PaymentInfo> paymentInfos, Exception e) {
        String message = String.format(ResManager.loadKDString("付款请求未发出：%s", "AbstractPayImpl_0", PROJECT, new Object[0]), e.getMessage());
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, message, "", "");
        recordException(e);
        return EBExceiptionUtil.payFailException(message, e);
    }

    /**
     * 解析没有设置结果（仍为正在提交银行）的付款置为交易未确认
     */
    private static void markSubmittingAsUnknown(List<PaymentInfo> paymentInfos, String message) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            if (paymentInfo.getStatus() == PaymentState.SUBMITTING.getId()) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, message, "", "");
            }
        }
    }

    /**
     * Both context helpers do nothing when no request context is present, so doBiz also runs
     * without one.
     */
    private static void setProcessFlag(int processFlag) {
        EBContext context = RequestContextUtils.getRequestContext();
        if (context != null) {
            context.setProcessFlag(processFlag);
        }
    }

    private static void recordException(Exception e) {
        EBContext context = RequestContextUtils.getRequestContext();
        if (context != null) {
            context.setExceptionMsg(e);
        }
    }
}
