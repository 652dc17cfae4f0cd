/*
 * Asks the bank for the results of a batch sent by CompanyBatchPayImpl using trade BY0003, and
 * sets each payment's state from the rows returned. The match method accepts only payments
 * recorded as sent by CompanyBatchPayImpl. The pack method builds the query from the first
 * payment's detail and batch sequence ids, with the same header-number prefix and TCommon wrapping
 * as the pay request. The parse method walks the loopData rows and finds each row's payment by
 * erpReqNo. It maps the row's payState to SUCCESS, FAIL or UNKNOWN. The configFactory method takes
 * the connection URI from the "uri" bank parameter.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyBatchPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayQueryImpl.class);
    private static final String tradeName = "BY0003";
    private static final String BOS_HZYQ_DC = "ebg-aqap-banks-hzyq-dc";
    /**
     * Uses the same limit of 20 payments per request as the pay class.
     */
    public int getBatchSize() {
        return 20;
    }
    @Override
    public String getDeveloper() {
        // 开发者
        return "";
    }

    /**
     * Unlike the pay class, the business code and description are empty strings here.
     */
    @Override
    public String getBizCode() {
        // 编码
        return "";
    }

    @Override
    public String getBizDesc() {
        // 描述
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return paymentInfo.getImplClassName().equals(CompanyBatchPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only paymentInfos[0]'s detail and batch sequence ids are sent. Results for the batch
        // come back as rows that parse matches to payments one by one, so the list must not be
        // empty.
        PaymentInfo[] paymentInfos = Utils.listToArray(bankPayRequest.getPaymentInfos());

        Element root = new Element("body");
        Element head =HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);
        Element map = new Element("map");
        JDomUtils.addChild(map, "erpReqNo", paymentInfos[0].getBankDetailSeqId());
        // billCode is sent empty, so the query is keyed by erpReqNo and erpBatchNo alone.
        JDomUtils.addChild(map, "billCode", "");
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());
        JDomUtils.addChild(root, map);

        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // Uses the same framing as CompanyBatchPayImpl.pack: the header number for the trade, then
        // the XML, wrapped by TCommon.createCommonMsg.
        String rspmsg =  HZYQ_Packer.headnumber(tradeName) + RspMsg ;
        log.info("批量查询请求报文-内容" + TCommon.createCommonMsg(rspmsg));

        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(bankPayRequest.getPaymentInfos());
        Element root =JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head =JDomUtils.getChildElement(root,"head");
        JDomUtils.getChildText(head,"erpSysCode");
        JDomUtils.getChildText(head,"custNo");
        JDomUtils.getChildText(head,"tradeName");
        JDomUtils.getChildText(head,"retCode");
        JDomUtils.getChildText(head,"retMsg");

        // Each row is resolved to its own payment, so rows may come in any order and one batch can
        // end with mixed states. A payment with no returned row keeps the state it already had.
        Element loopData =JDomUtils.getChildElement(root,"loopData");
        List<Element> list = loopData.getChildren("row");
        for (int i = 0; i < list.size(); i++) {
            Element row = list.get(i);
            String erpReqNo = row.getChildTextTrim("erpReqNo");  //银企互联平台流水号
            row.getChildTextTrim("erpBatchNo");  //银企互联平台批量流水
            row.getChildTextTrim("billCode");
            row.getChildTextTrim("payeeAccNo");  //收款人账号
            row.getChildTextTrim("payMoney");  //金额(元)
            String payState = row.getChildTextTrim("payState");  //业务处理状态
            String payMsg = row.getChildTextTrim("payMsg");  //交易状态描述

            // erpReqNo holds the value CompanyBatchPayImpl.pack wrote from getBankDetailSeqId. If
            // a row names no known payment, the parse stops with a service exception. States
            // already applied from earlier rows stay on those payment objects.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, erpReqNo);
            if (null == paymentInfo) {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("返回了意外的付款顺序号:erpReqNo=%s",
                                "CompanyBatchPayQueryImpl_11", BOS_HZYQ_DC, new Object[0]), erpReqNo));
            }

            log.info("###本次付款结果查询查询返回状态" + payState);
            // 状态为空时按其他状态处理
            switch (payState == null ? "" : payState) {
                // "00" is the only code that marks the row's payment SUCCESS; its message is a fixed
                // text instead of the bank's payMsg.
                case "00":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                            "CompanyBatchPayQueryImpl_1", BOS_HZYQ_DC, new Object[0]), payState, ResManager.loadKDString("处理成功", "CompanyBatchPayQueryImpl_2",
                            BOS_HZYQ_DC, new Object[0]));
                    break;
                // Each of the codes 01 to 97 and 99 keeps the payment UNKNOWN and passes the
                // bank's payMsg through. Only the fixed label differs per code. For example, "03"
                // yields UNKNOWN with the label 等待银行结果.
                case "01":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("付款待提交",
                            "CompanyBatchPayQueryImpl_3", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "02 ":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("付款流程中",
                            "CompanyBatchPayQueryImpl_4", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "03":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("等待银行结果",
                            "CompanyBatchPayQueryImpl_5", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "95":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("付款已删除",
                            "CompanyBatchPayQueryImpl_6", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "96":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("付款已打回",
                            "CompanyBatchPayQueryImpl_7", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "97":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("付款不存在",
                            "CompanyBatchPayQueryImpl_8", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                // "98" is the only code that marks the row's payment FAIL; every other known or unknown
                // code leaves it UNKNOWN with the bank's payMsg kept.
                case "98":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("付款失败",
                            "CompanyBatchPayQueryImpl_9", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                case "99":
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("其他状态",
                            "CompanyBatchPayQueryImpl_10", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
                    break;
                // Example: if payState is missing, the switch gets "", so the row falls here and
                // ends UNKNOWN with the label used for "99". The code then stored with the state
                // is null, not "".
                default:
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,ResManager.loadKDString("其他状态",
                            "CompanyBatchPayQueryImpl_10", BOS_HZYQ_DC, new Object[0]), payState, payMsg);
            }
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // As in the pay class, the URI comes from the "uri" bank parameter. If reading it throws,
        // the error is logged and an empty URI is set.
        super.configFactory(factory);
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }
}
