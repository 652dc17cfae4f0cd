/*
 * Builds the bank's batch transfer request and reads the bank's first reply for company payments
 * sent as a batch of more than one. The match method picks the payments this class handles. The
 * pack method writes a body holding the trade BY0002 head, a map of payer fields and one loopData
 * row per payment. It prepends the trade header number and passes the result through
 * TCommon.createCommonMsg. The parse method checks the reply's structure, then applies one state
 * to the payments, chosen from retCode in the head. Per-item results are left to
 * CompanyBatchPayQueryImpl, the query class returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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

public class CompanyBatchPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayImpl.class);
    private static final String tradeName = "BY0002";
    private static final String BOS_HZYQ_DC = "ebg-aqap-banks-hzyq-dc";

    /**
     * Limits a batch to 20 payments, and pack places all of them in one loopData.
     */
    public int getBatchSize() {
        return 20;
    }

    /**
     * CompanyBatchPayQueryImpl.match accepts exactly the payments whose recorded implementation
     * class is this class, so the two classes pair up through that name.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyBatchPayQueryImpl.class;
    }

    @Override
    public String getDeveloper() {
        // 开发者
        return "";
    }

    @Override
    public String getBizCode() {
        // 编码
        return tradeName;
    }

    @Override
    public String getBizDesc() {
        // 描述
        return ResManager.loadKDString("杭州银行批量转账","CompanyBatchPayImpl_0",BOS_HZYQ_DC,new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A single payment (total count 1) or a salary payment, as judged by HZYQ_Packer.isSalary,
        // is not taken by this class even when the sub-business type is "pay".
        return "pay".equals(paymentInfo.getSubBizType()) && !HZYQ_Packer.isSalary(paymentInfo) && paymentInfo.getTotalCount() > 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The payer account, department, name and batch sequence id are read from paymentInfos[0]
        // only, so pack needs a non-empty list and treats these fields as shared by the whole
        // batch.
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);
        Element map = new Element("map");

        JDomUtils.addChild(map, "payerAccNo", paymentInfos[0].getAccNo());
        JDomUtils.addChild(map, "payerCorpCode", paymentInfos[0].getAccDept());
        JDomUtils.addChild(map, "payerCorpName", paymentInfos[0].getAccName());
        // This value comes from the bank parameters of the request context, not from any payment.
        JDomUtils.addChild(map, "erpPayerCorpCode", RequestContextUtils.getBankParameterValue("erpPayerCorpCode"));
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());//批量流水
        JDomUtils.addChild(map, "erpReqUser", "");
        JDomUtils.addChild(map, "isErpCode", "0");
        JDomUtils.addChild(root, map);

        Element loopData = new Element("loopData");
        JDomUtils.addChild(root, loopData);
        for (int i = 0; i < paymentInfos.length; i++) {
            // One row is written per payment, in list order. Its erpReqNo (the bank detail
            // sequence id, set below) is the key the query side uses to find the payment again.
            Element row = JDomUtils.addChild(loopData, "row");
            JDomUtils.addChild(row, "payeeAccNo", paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(row, "payeeAccName", paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(row, "payeeBankName", paymentInfos[i].getIncomeBankName());
            JDomUtils.addChild(row, "payeeBankCode", paymentInfos[i].getIncomeCnaps());
            JDomUtils.addChild(row, "payMoney", paymentInfos[i].getAmount().toString());
            // A payment to an individual is written as "1", any other as "0".
            JDomUtils.addChild(row, "isForindividual", paymentInfos[i].is2Individual() ? "1" : "0");
//				difSign 0 同行 1 跨行
            JDomUtils.addChild(row, "difSign", paymentInfos[i].is2SameBank() ? "0" : "1");
            JDomUtils.addChild(row, "quick", "0");//紧急标识
            // payFlow, payType and quick are fixed constants and do not depend on the payment.
            JDomUtils.addChild(row, "payFlow", "2");
            JDomUtils.addChild(row, "payType", "34");
            // The request time is converted through the JVM's default time zone into a
            // java.util.Date, the type that HZYQ_Packer.formateY2SDate takes.
            ZoneId zoneId = ZoneId.systemDefault();
            ZonedDateTime zdt = paymentInfos[i].getRequestTime().atZone(zoneId);
            JDomUtils.addChild(  row, "wishPayDate", HZYQ_Packer.formateY2SDate(Date.from(zdt.toInstant())));
            JDomUtils.addChild(row, "payPurpose", paymentInfos[i].getUseCn());
            JDomUtils.addChild(row, "rmk", paymentInfos[i].getExplanation());
            JDomUtils.addChild(row, "erpReqNo", paymentInfos[i].getBankDetailSeqId());
        }

        // The XML is serialized in the charset from the request context. The trade's header number
        // is then prepended, and TCommon.createCommonMsg wraps the whole string.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        String rspmsg =  HZYQ_Packer.headnumber(tradeName) + RspMsg ;
        log.info("批量请求报文-内容" + TCommon.createCommonMsg(rspmsg));

        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        // The response sets a batch-level state on every item, based on retCode in the head.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(root, "head");
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        // Example: retCode "0" marks the payments SUBMITED, "2" marks them FAIL and "9" marks them
        // UNKNOWN. Any other code, or a missing one, leaves every payment's state unchanged, and a
        // response is still returned.
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");

        // A reply without loopData is rejected before retCode is looked at, so even a failed-batch
        // reply must carry this node.
        Element loopData = root.getChild("loopData");
        if (loopData == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误,loopData节点不存在",
                    "CompanyBatchPayImpl_1", BOS_HZYQ_DC, new Object[0]));
        }
        List<Element> list = loopData.getChildren("row");
        if (list == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误,row节点不存在",
                    "CompanyBatchPayImpl_2", BOS_HZYQ_DC, new Object[0]));
        }
        for (int i = 0; i < list.size(); i++) {
            Element row = list.get(i);
            row.getChildTextTrim("billCode");
            row.getChildTextTrim("erpReqNo");
        }
        // Success here means SUBMITED rather than SUCCESS, because the final per-payment result is
        // set later by the query class.
        if ("0".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("交易成功",
                    "CompanyBatchPayImpl_3", BOS_HZYQ_DC, new Object[0]), retCode, retMsg);
        } else if ("2".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                    "CompanyBatchPayImpl_4", BOS_HZYQ_DC, new Object[0]), retCode, retMsg);
        } else if ("9".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("通讯超时或异常",
                    "CompanyBatchPayImpl_5", BOS_HZYQ_DC, new Object[0]), retCode, retMsg);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // After the parent's configuration, the connection URI is replaced by the "uri" bank
        // parameter. If reading it throws, the error is logged and an empty URI is set.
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
