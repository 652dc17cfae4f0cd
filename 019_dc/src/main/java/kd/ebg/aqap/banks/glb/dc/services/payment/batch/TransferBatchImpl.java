/*
 * Sends a batch of payments to the bank in two signed XML round trips. pack first posts a
 * batch-number request built from the first payment's totals and payer account, then uses the
 * string it gets back as batchNo in a second request that lists every payment as a row. parse
 * reads the reply's head and body and sets one shared state on all payments in the batch, with
 * final status left to QryTransferBatchImpl. Both requests are built the same way: the head and
 * body are serialized, concatenated, signed, and then hand-wrapped with the sign element into the
 * outgoing text.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.batch;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBParser;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.banks.glb.dc.services.utils.HttpSendAndRecUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class TransferBatchImpl extends AbstractPayImpl implements IPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TransferBatchImpl.class);
    /**
     * Service code put into the head of the batch-number request; getBizCode returns the same
     * literal.
     */
    private final String SERVICE_QUERY_BATCH_CODE = "CBE020110";
    /**
     * Service code put into the head of the actual payment request built by createBatchPacker.
     */
    private final String SERVICE_BATCH_CODE = "CBE020111";

    @Override
    public int getBatchSize() {
        // Up to 1000 payments may share one batch, and each one becomes a row under list in the
        // body.
        return 1000;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE020110";
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Later status checks for payments sent here go through QryTransferBatchImpl.
        return QryTransferBatchImpl.class;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this implementation is never picked by matching on a single
        // PaymentInfo.
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Both round trips use this path and header: the one made in pack through
        // HttpSendAndRecUtils, and the request whose text pack returns.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // The batch-number call must finish before the payment body is built, because batchNo is
        // written into that body; a failure in sendAndRecv stops pack before any payment message
        // exists.
        logger.info("#################获取银行批次流水号#################");
        // The batch number the bank hands out (CBE020110) goes into the payment body.
        String batchNo = HttpSendAndRecUtils.sendAndRecv(createQueryBatchPacker(paymentInfos));
        logger.info("#################构建批量付款报文#################");
        return createBatchPacker(paymentInfos, batchNo);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        logger.info("接受到的报文信息为：" + response);
        String encoding = RequestContextUtils.getCharset();
        // The reply is parsed with the request context charset, while the outgoing text always
        // declares UTF-8.
        Element ebank_root = JDomUtils.string2Root(response, encoding);
        Element head = ebank_root.getChild("head");
        Element body = ebank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        String orderFlowNo = JDomUtils.getChildTextTrim(head, "orderFlowNo");
        // orderFlowNo is stored only on the first payment, even though the state below is applied
        // to the whole array.
        PaymentInfoSysFiled.set(paymentInfos[0],"orderFlowNo",orderFlowNo);
        // Any head code other than "000000" marks every payment FAIL with the head's message, and
        // the body is not read.
        if (!"000000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
            logger.info("失败到的报文信息为：" + response);
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        String orderState = body.getChildTextTrim("orderState");
        body.getChildTextTrim("errorCode");
        String errorMessage = body.getChildTextTrim("errorMessage");
        // orderState decides the state for all payments at once: "90" gives SUCCESS, "99" gives
        // FAIL with the body's errorMessage, "50" gives SUBMITED (still pending a query), and any
        // other value, including a missing one, gives UNKNOWN.
        if ("90".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", orderState, ResManager.loadKDString("交易成功", "TransferBatchImpl_0", "ebg-aqap-banks-glb-dc", new Object[0]));
        } else if ("99".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", orderState, errorMessage);
        } else if ("50".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", orderState, ResManager.loadKDString("桂林银行接收了转账请求，请稍后查询状态！", "TransferBatchImpl_1", "ebg-aqap-banks-glb-dc", new Object[0]));
        }else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", orderState, "");
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    private String createBatchPacker(PaymentInfo[] paymentInfos, String batchNo) {
        Element ebank_root = new Element("ebank");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(SERVICE_BATCH_CODE));
        JDomUtils.addChild(ebank_root, getBatchRequestBody(paymentInfos,batchNo));
        //start signature
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        // The signature covers the plain head text followed by the body text, in that order;
        // changing either element after this line would leave the signature out of step with what
        // is sent.
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        // The outgoing text is assembled by hand from the same signed head+body string plus the
        // serialized sign element, each passed through replaceBlank, rather than by serializing
        // ebank_root.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    private Element getBatchRequestBody(PaymentInfo[] paymentInfos, String batchNo) {
        Element body = new Element("body");
        // batchNo is the raw return value of the batch-number call, inserted without parsing.
        JDomUtils.addChild(body, "batchNo", batchNo);
        Element list = new Element("list");
        JDomUtils.addChild(body, list);
        for (PaymentInfo pInfo : paymentInfos) {
            Element row = new Element("row");
            JDomUtils.addChild(list, row);
            // Each row carries its own bank detail sequence id as serialNo, so the payments in a
            // batch can be told apart.
            JDomUtils.addChild(row, "serialNo", pInfo.getBankDetailSeqId());
            JDomUtils.addChild(row, "recAccount", pInfo.getIncomeAccNo());
            JDomUtils.addChild(row, "recAccountName", pInfo.getIncomeAccName());
            JDomUtils.addChild(row, "recAccountOpenBank", pInfo.getIncomeBankName());
            JDomUtils.addChild(row, "unionBankNo", pInfo.getIncomeCnaps());
            JDomUtils.addChild(row, "payAmount", pInfo.getAmount().toString());
            JDomUtils.addChild(row, "payUse", pInfo.getExplanation());
            JDomUtils.addChild(row, "businessCode", "020104");
            JDomUtils.addChild(row, "currencyType", pInfo.getCurrency());

            // 汇款方式 根据转账金额这银行内置的金额来控制
            BigDecimal limit = new BigDecimal("50000");
            // BigDecimal.compareTo ignores scale. For 50000.00 the result is 0, so rmtType is "0";
            // for 50000.01 the limit is smaller, the result is negative, and rmtType is "1".
            int result = limit.compareTo(pInfo.getAmount());
            if (0 > result) {
                JDomUtils.addChild(row, "rmtType", "1");
            } else {
                JDomUtils.addChild(row, "rmtType", "0");
            }
            // 收款方账号属性(收款银行类别，行内 行外 0-行内 1-行外)
            if (pInfo.is2SameBank()) {
                JDomUtils.addChild(row, "recBankType", "0");
            } else {
                JDomUtils.addChild(row, "recBankType", "1");
            }
            // pubPriFlag is "1" when the payee is an individual and "0" otherwise.
            if (pInfo.is2Individual()) {
                JDomUtils.addChild(row, "pubPriFlag", "1");
            } else {
                JDomUtils.addChild(row, "pubPriFlag", "0");
            }
        }
        return body;
    }


    private String createQueryBatchPacker(PaymentInfo[] paymentInfos) {
        Element ebank_root = new Element("ebank");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(SERVICE_QUERY_BATCH_CODE));
        // Only paymentInfos[0] is read, so the batch totals must already sit on the first payment;
        // an empty array fails here with an index error.
        JDomUtils.addChild(ebank_root, getQueryBatchRequestBody(paymentInfos[0]));
        //start signature
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    private Element getQueryBatchRequestBody(PaymentInfo paymentInfo) {
        Element body = new Element("body");
        // totalNumber and totalAmount come from the first payment's batch totals, not from a sum
        // over the rows.
        JDomUtils.addChild(body, "totalNumber", paymentInfo.getTotalCount() + "");
        JDomUtils.addChild(body, "totalAmount", paymentInfo.getTotalAmount().toString());
        JDomUtils.addChild(body, "payAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "payAccountName", paymentInfo.getAccName());
        return body;
    }


}
