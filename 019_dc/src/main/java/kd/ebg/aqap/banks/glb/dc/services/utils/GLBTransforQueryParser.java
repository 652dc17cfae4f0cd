/*
 * Parses a bank's XML payment-status query response and writes a resulting state onto each
 * PaymentInfo. parseQueryPay first checks the response head and throws a service exception if the
 * bank reports an error. Otherwise it passes the body's list rows to getResultFromBank, which
 * builds a map from order flow number to order state. Each payment is then looked up in that map
 * by its own orderFlowNo system field and marked success, failure or unconfirmed.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class GLBTransforQueryParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GLBTransforQueryParser.class);

    public static void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        // Any retCode other than "000000", including a missing one, fails the whole query. No
        // payment state is changed, and the raw response is logged before the exception carries
        // the bank's retMessage.
        if (!"000000".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%s", "GLBTransforQueryParser_4", "ebg-aqap-banks-glb-dc", new Object[0]), new Object[]{head.getChildText("retMessage")});
            logger.info("返回信息：" + rspStr);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = root.getChild("body");
        Element list = JDomUtils.getChildElement(body, "list");
        List<Element> rows = list.getChildren("row");
        // Matching is by flow number only, so the order of rows in the response does not need to
        // follow the order of paymentInfos.
        Map<String, String> result = getResultFromBank(rows);
        PaymentInfo[] payments = paymentInfos;
        int count = paymentInfos.length;

        for(int i = 0; i < count; ++i) {
            PaymentInfo paymentInfo = payments[i];
            // The flow number comes from the payment's system field. A payment without one cannot
            // be matched and takes the empty-key branch below.
            String key = PaymentInfoSysFiled.get(paymentInfo, "orderFlowNo");
            if (!StringUtils.isEmpty(key)) {
                // If the bank returned no row for this flow number, status is null. The payment
                // then falls to the unconfirmed branch, with null as its bank status code.
                String status = result.get(key);
                // bank order state: 90 = success, 99 = failure, anything else is unconfirmed
                if ("90".equalsIgnoreCase(status)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "GLBTransforQueryParser_1", "ebg-aqap-banks-glb-dc", new Object[0]), status, ResManager.loadKDString("交易成功", "GLBTransforQueryParser_1", "ebg-aqap-banks-glb-dc", new Object[0]));
                } else if ("99".equalsIgnoreCase(status)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "GLBTransforQueryParser_2", "ebg-aqap-banks-glb-dc", new Object[0]), status, ResManager.loadKDString("交易失败", "GLBTransforQueryParser_2", "ebg-aqap-banks-glb-dc", new Object[0]));
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "GLBTransforQueryParser_3", "ebg-aqap-banks-glb-dc", new Object[0]), status, ResManager.loadKDString("交易未确认", "GLBTransforQueryParser_3", "ebg-aqap-banks-glb-dc", new Object[0]));
                }
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "GLBTransforQueryParser_3", "ebg-aqap-banks-glb-dc", new Object[0]), "", ResManager.loadKDString("交易未确认", "GLBTransforQueryParser_3", "ebg-aqap-banks-glb-dc", new Object[0]));
            }
        }

    }

    public static Map<String, String> getResultFromBank(List<Element> elements) {
        // If two rows share a flow number, the later row's state overwrites the earlier one. The
        // initial capacity of 1 only sizes the map at the start, and it grows as rows are added.
        Map<String, String> map = new HashMap(1);
        Iterator<Element> iterator = elements.iterator();

        while(iterator.hasNext()) {
            Element element = iterator.next();
            String orderFlowNo = JDomUtils.getChildTextTrim(element, "orderFlowNo");
            String orderState = JDomUtils.getChildTextTrim(element, "orderState");
            map.put(orderFlowNo, orderState);
        }

        return map;
    }
}
