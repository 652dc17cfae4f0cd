/*
 * Queries the status of a submitted salary batch and writes each returned row's order state onto
 * the matching payment. pack builds an XML root with a header from GLBPacker and a body carrying
 * the batch number that SalaryPayImpl stored on the payments. It signs the serialized head
 * followed by the body, then joins the signed text and the sign element into the request string.
 * parse rejects the whole reply on a non-success header code. Otherwise it matches each returned
 * row to a payment by payee account, payee name and formatted amount, and maps the row's order
 * state onto that payment.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

/**
 * Description:发工资状态查询
 * 交易码	CBE070711
 */
public class QrySalaryPayImpl extends AbstractQueryPayImpl implements IQueryPay{

    /**
     * Used only to record returned rows that match none of the request's payments.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QrySalaryPayImpl.class);


    /**
     * Equals the turnPageShowNum of 100 sent in the query body, so a full batch fits in the one
     * page requested from position 1.
     */
    @Override
    public int getBatchSize() {
        return 100;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ebank");
        // 银企互连头部
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(getBizCode()));
        // 报文体
        JDomUtils.addChild(ebank_root, getTransforQueryRequestBody(paymentInfos));
        // 获取待签名字符串 headtosign /bodytosign
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        String reqstMsg = headtosign + bodytosign;
        // 签名 signValue
        String sign = GLBPacker.sign(reqstMsg);
        // 签名节点
        JDomUtils.addChild(ebank_root, "sign", sign);
        // sign now holds the markup of the whole sign element, not the bare signature, so it can
        // be appended after head and body as XML.
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        return "<?xml version=\"1.0\" encoding=\"" + RequestContextUtils.getCharset() + "\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        // Every payment in the request is matched against the rows returned for its batch.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // 将返回xml字符串转换成Element根标签
        Element ebenk = JDomUtils.string2Root(responseText, RequestContextUtils.getCharset());

        Element head = ebenk.getChild("head");

        // A header code other than 000000 throws with the bank's retMessage, so no payment state
        // is changed here; the submit step instead marks the batch UNKNOWN in this case.
        if(!"000000".equals(head.getChildTextTrim("retCode"))){//处理失败
            String errorMsg = head.getChildText("retMessage");
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element body = ebenk.getChild("body");
        Element list = JDomUtils.getChildElement(body, "list");

        // Each row under body/list is handled on its own, and the order of rows does not matter.
        List<Element> Elements = list.getChildren("row");
        for(Element element:Elements) {
            String recAccount = JDomUtils.getChildTextTrim(element, "recAccount");
            String recAccountName = JDomUtils.getChildTextTrim(element, "recAccountName");
            String payAmount = JDomUtils.getChildTextTrim(element, "payAmount");
            BigDecimal biga = new BigDecimal(payAmount);
            // 组装key,同一收款单位名称，收款账号，金额，视作同一笔交易
            String key = recAccount + "_" + recAccountName + "_" + BigDecimalHelper.plain2(biga);
            // Returns the first payment in array order whose key is identical, so the payee
            // account, name and amount must all agree with the row.
            PaymentInfo info = selectPaymentInfo(paymentInfos, key);
            // A row that matches no payment is skipped, and nothing else in this loop changes any
            // payment's state.
            if (null == info) {
                logger.info("info为空，key：" + key);
                continue;
            }

            String orderState = JDomUtils.getChildTextTrim(element, "orderState");
            String errorMessage = JDomUtils.getChildTextTrim(element, "errorMessage");
            /**
             * 交易成功
             * 90
             * */
            if ("90".equalsIgnoreCase(orderState)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, "", orderState, "");
            }
            /**
             * 发送失败
             * 99-人行受理失败（退款）
             * 71-人行处理失败（收）
             * 92-交易失败
             * */
            else if ("99".equalsIgnoreCase(orderState) || "71".equalsIgnoreCase(orderState) || "92".equalsIgnoreCase(orderState)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, "", orderState, errorMessage);
            }
            /**
             * 处理中
             * 50、51、20
             * */
            else if("50".equalsIgnoreCase(orderState)||"51".equalsIgnoreCase(orderState)||"20".equalsIgnoreCase(orderState)){
                // These codes leave the payment as SUBMITED so that it can be queried again later.
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", orderState, errorMessage);
            }
            /**
             * 代未知处理
             * */
            else {
                EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "", orderState, errorMessage);
            }
        }

        // Returns every payment of the request, including any left unchanged because no row
        // matched them.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE070711";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * 组装请求节点 body
     *
     **/
    private Element getTransforQueryRequestBody(PaymentInfo[] paymentInfos) {
        // Only the first payment is read for the batch number, because the submit step sets the
        // same batchNo on every payment of the batch. The array must not be empty.
        PaymentInfo info = paymentInfos[0];
        Element body = new Element("body");
        // This is the batchNo system field written by SalaryPayImpl.parse when the bank accepts a
        // batch with status 90.
        String batchNo = PaymentInfoSysFiled.get(info, "batchNo");
        // 批次号
        JDomUtils.addChild(body, "batchNo", batchNo);
        // 起始位置
        JDomUtils.addChild(body, "turnPageBeginPos", "1");
        // 单页最大返回值
        JDomUtils.addChild(body, "turnPageShowNum", "100");
        return body;
    }

    private PaymentInfo selectPaymentInfo(PaymentInfo[] paymentInfos, String key) {
        // A linear scan that rebuilds each payment's key in the same account_name_amount format
        // used for the rows.
        for (int i = 0; i < paymentInfos.length; i++) {
            // The amount here is formatted with plain2, the same as the key, so amounts of any
            // scale print alike, e.g. 100 and 100.0 both print as 100.00.
            if (key.equals(paymentInfos[i].getIncomeAccNo() + "_" + paymentInfos[i].getIncomeAccName() + "_" + BigDecimalHelper.plain2(paymentInfos[i].getAmount()))) {
                return paymentInfos[i];
            }
        }
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the same endpoint path and content type as the salary submit request.
        factory.setUri("/corporbank/httpAccess");// 设置后缀
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");// 设置请求头
    }


}
