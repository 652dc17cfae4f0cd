/*
 * Builds the signed XML request that asks the bank for the status of earlier transfers. It follows
 * the same steps as the transfer packer: a head from GLBPacker, a body built from the payments,
 * signing of head plus body, then string assembly with the sign node. The body needs the
 * orderFlowNo that GLBTransferParser stored on each payment when the transfer reply came back. A
 * missing orderFlowNo stops the request before any signing call.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class GLBTransforQueryPacker {
    public static String packQueryPay(PaymentInfo[] paymentInfos, String transCode) {
        //----------------------------添加请求报文-------------------------//
        //1.获取请求报文头
        Element ebank_root = new Element("ebank");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(transCode));
        //2.获取请求报文体
        JDomUtils.addChild(ebank_root, getTransforQueryRequestBody(paymentInfos));
        //3.对请求报文头+体进行电签
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        // The signature covers head text followed by body text, and the same text, blank-stripped,
        // is what gets sent.
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        //4.组合为请求报文
        JDomUtils.addChild(ebank_root, "sign", sign);//签名内容sign节点
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    /**
     * 获取交易状态的请求报文内容体
     */
    private static Element getTransforQueryRequestBody(PaymentInfo[] paymentInfos) {
        Element body = new Element("body");
        // Each payment appends its own set of tags to the one body element, so two payments give
        // two of each tag, in payment order.
        for (int i = 0; i < paymentInfos.length; i++) {
            JDomUtils.addChild(body, "searchPayAccount", paymentInfos[i].getAccNo());    //查询付款账号
            JDomUtils.addChild(body, "searchRecAccount", paymentInfos[i].getIncomeAccNo());//查询收款账号
            // Date range, page position and state filter are sent as empty elements, so the lookup
            // relies on the account numbers and orderFlowNo.
            JDomUtils.addChild(body, "beginDate", "");            //交易日期起始时间
            JDomUtils.addChild(body, "endDate", "");                //交易日期终止时间
            String orderFlowNo = PaymentInfoSysFiled.get(paymentInfos[i], "orderFlowNo");//付款时保存的网银流水号
            // Without a stored orderFlowNo the whole query fails here, before signing.
            if(StringUtils.isEmpty(orderFlowNo))
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行未返回网银流水号",
                        "GLBTransforQueryPacker_0", "ebg-aqap-banks-glb-dc", new Object[0]));
            JDomUtils.addChild(body, "orderFlowNo", orderFlowNo);            //交易发起单号/网银流水号
            JDomUtils.addChild(body, "turnPageBeginPos", "");//翻页查询起始位置
            JDomUtils.addChild(body, "orderState", "");    //订单状态

            // Same-bank payments send 020100, the code the same-bank transfer request uses. All
            // others send 020102.
            if (paymentInfos[i].is2SameBank()) {
                JDomUtils.addChild(body, "businessCode", "020100");//行内转账
            } else {
                JDomUtils.addChild(body, "businessCode", "020102");//跨行转账
            }
        }
        return body;
    }
}
