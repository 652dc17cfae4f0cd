/*
 * Checks the outcome of batch payments by asking the bank for every order on one account for one
 * day. pack uses only the first payment's account and submit date. parse indexes the returned rows
 * by orderFlowNo and matches each payment to a row through its bank detail sequence id. Matched
 * payments become success on state 90, failure on 99 and unknown otherwise. Unmatched payments are
 * left unchanged.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.batch;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 查询批量付款
 *
 */
public class QryTransferBatchImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QryTransferBatchImpl.class);

    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Requires a non-empty list whose first entry has a submit-success time. The query window
        // is built only from that entry.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // 构建根节点
        Element ebank_root = new Element("ebank");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(this.getBizCode()));

        String submitTime = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        logger.info("submitTime2:" + submitTime);

        // 构建正文
        Element body = new Element("body");
        JDomUtils.addChild(body, "searchPayAccount", paymentInfo.getAccNo());
        // Begin and end date are the same day. With batchNo and orderFlowNo left empty, the bank
        // returns all orders of that account on that day, up to 5000 rows starting at position 0.
        JDomUtils.addChild(body, "beginDate", submitTime);
        JDomUtils.addChild(body, "endDate", submitTime);
        JDomUtils.addChild(body, "batchNo", "");
        JDomUtils.addChild(body, "orderFlowNo", "");
        JDomUtils.addChild(body, "turnPageBeginPos", "0");
        JDomUtils.addChild(body, "turnPageShowNum", "5000");
        JDomUtils.addChild(body, "orderState", "");
        // Selects the batch-transfer records within the transfer query named by getBizCode.
        JDomUtils.addChild(body, "businessCode", "020104");

        JDomUtils.addChild(ebank_root, body);

        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        String reqstMsg = (headtosign + bodytosign);
        // The signature covers the serialized head plus body; the sign element is added after
        // signing and is not signed itself.
        String sign = GLBPacker.sign(reqstMsg);
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());

        String requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
        logger.info("requestMessage:" + requestXml);
        return requestXml;
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element ebenk = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        logger.info("同步返回报文rspStr：" + responseStr);
        Element head = ebenk.getChild("head");
        // Any retCode other than 000000 fails the whole query, and no payment state is changed.
        if (!"000000".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%s", "QryTransferBatchImpl_4",
                    "ebg-aqap-banks-glb-dc",new Object[0]), head.getChildText("retMessage"));
            logger.info("返回信息：" + responseStr);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = ebenk.getChild("body");
        Element list = JDomUtils.getChildElement(body, "list");
        List<Element> Elements = list.getChildren("row");

        Map<String, String> result = getResultFromBank(Elements);
        for (PaymentInfo paymentInfo : paymentInfos) {
            logger.info("bankDetailSeqId:" + paymentInfo.getBankDetailSeqId());
            // 取交易明细和我方流水号orderFlowNo匹配的交易明细
            String orderFlowNo = paymentInfo.getBankDetailSeqId();
            // Payments are matched by their bank detail sequence id; a payment with no matching
            // row is skipped and keeps its current state.
            String resultInfo = result.get(orderFlowNo);
            logger.info("resultInfo:" + resultInfo);
            if (StringUtils.isEmpty(resultInfo)) {
                continue;
            }
            // 交易状态
            String[] resultInfos = resultInfo.split("@_", -1);
            String status = resultInfos[0];
            String errCode = "";
            String errMessage = "";
            if (resultInfos.length == 3) {
                errCode = resultInfos[1];
                errMessage = resultInfos[2];
            }
            logger.info("status:" + status);
            logger.info("is equals:" + "90".equalsIgnoreCase(status));
            // State 90 is success and records the state itself as the bank code. State 99 is
            // failure and carries the bank's error code and message. Any other state, including an
            // empty one, leaves the payment unknown.
            if ("90".equalsIgnoreCase(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                        "QryTransferBatchImpl_1",
                        "ebg-aqap-banks-glb-dc",new Object[0]), status, ResManager.loadKDString("交易成功",
                        "QryTransferBatchImpl_1",
                        "ebg-aqap-banks-glb-dc",new Object[0]));
            } else if ("99".equalsIgnoreCase(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QryTransferBatchImpl_2",
                        "ebg-aqap-banks-glb-dc",new Object[0]), errCode, errMessage);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QryTransferBatchImpl_3",
                        "ebg-aqap-banks-glb-dc",new Object[0]), errCode, errMessage);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 解析银行流水明细
     *
     * @param elements 明细集合
     * @return
     */
    public static Map<String, String> getResultFromBank(List<Element> elements) {
        // Each row becomes one entry packed as state@_code@_message, which parse splits again. If
        // two rows share an orderFlowNo, the later row replaces the earlier one.
        Map<String, String> map = new HashMap<String, String>(1);
        for (Element element : elements) {
            String orderFlowNo = JDomUtils.getChildTextTrim(element, "orderFlowNo");
            String orderState = JDomUtils.getChildTextTrim(element, "orderState");
            String errorCode = JDomUtils.getChildTextTrim(element, "errorCode");
            String errorMessage = JDomUtils.getChildTextTrim(element, "errorMessage");

            String resultInfo = orderState + "@_" + errorCode + "@_" + errorMessage;

            map.put(orderFlowNo, resultInfo);
        }
        return map;
    }

    //开发者名称
    @Override
    public String getDeveloper() {
        return null;
    }

    //业务代码：转账交易查询，与单笔转账的查询同一交易，以 businessCode 020104 查批量转账
    @Override
    public String getBizCode() {
        return "CBE020105";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same endpoint and content type as the other services of this bank.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    //方法名描述
    @Override
    public String getBizDesc() {
        return null;
    }
}
