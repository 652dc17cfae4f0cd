/*
 * Polls the status of a salary batch submitted by SalaryPayImpl, using trade code BY0009. pack
 * identifies the batch only by the first item's erpBatchNo. parse first requires head retCode "0"
 * and otherwise throws. It then sets every item's state from the map's batchState. After that it
 * walks the loopData rows and lets each row's payState override the items whose payee account
 * equals the row's bankAcc. match limits this query to items that SalaryPayImpl sent, and
 * configFactory uses the same "uri" bank parameter as the payment side.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.salary;

import java.util.Arrays;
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

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryQueryPayImpl.class);
    /**
     * Status-query trade code, placed in the XML head and in the message prefix the same way as
     * SalaryPayImpl does with BY0008.
     */
    private final static String tradeName = "BY0009";

    @Override
    public int getBatchSize() {
        return 20;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo info) {
        // This ties the query to items whose recorded implementation class name is exactly
        // SalaryPayImpl's fully qualified name.
        return info.getImplClassName().equals(SalaryPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);

        Element map = new Element("map");
        // wageNo is sent empty, so the bank finds the batch only through erpBatchNo. That is the
        // first item's bank batch sequence id, the same value SalaryPayImpl sent in its map.
        JDomUtils.addChild(map, "wageNo", "");//企业内部工资编号
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());//发送批次号
        JDomUtils.addChild(root, map);
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // The message framing matches the payment request: trade-code prefix plus XML, wrapped by
        // TCommon.createCommonMsg, which is called once for logging and once for the return value.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        log.info("代发查询请求报文-内容" + TCommon.createCommonMsg(rspmsg));
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(root, "head");
        String erpSysCode = JDomUtils.getChildText(head, "erpSysCode");
        String custNo = JDomUtils.getChildText(head, "custNo");
        String tradeName = JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");
        // Any retCode other than "0", including a missing one, throws a service exception that
        // carries retMsg. No state has been set yet at this point, so the items keep the states
        // they had before the query.
        if (!"0".equals(retCode)) {
            String errorMsg = String.format(ResManager.loadKDString("代发查询失败 :%s", "SalaryQueryPayImpl_14",
                    "ebg-aqap-banks-hzyq-dc", new Object[0]), retMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element map = JDomUtils.getChildElement(root, "map");

        String recordTotal = JDomUtils.getChildText(map, "recordTotal");
        String batchState = JDomUtils.getChildText(map, "batchState");

        // The batch-level state is applied to all items. "00" gives SUCCESS and "98" gives FAIL.
        // "01" to "03", "95" to "97" and any unlisted code all give UNKNOWN with an empty message.
        // The batchState code is stored as the status code in each case.
        if ("00".equals(batchState)) {
            //批次完成
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("批次完成",
                    "SalaryQueryPayImpl_1",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, ResManager.loadKDString("处理成功",
                    "SalaryQueryPayImpl_2",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]));
        } else if ("01".equals(batchState)) {
            //01	批次待提交
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("批次待提交",
                    "SalaryQueryPayImpl_3",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("02".equals(batchState)) {
            //02	批次流程处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("批次流程中",
                    "SalaryQueryPayImpl_4",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("03".equals(batchState)) {
            //03	等待银行结果
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("等待银行结果",
                    "SalaryQueryPayImpl_5",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("95".equals(batchState)) {
            //95	批次已删除
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("批次已删除",
                    "SalaryQueryPayImpl_6",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("96".equals(batchState)) {
            //96	批次已打回
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("批次已打回",
                    "SalaryQueryPayImpl_7",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("97".equals(batchState)) {
            //97	批次不存在
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("批次不存在",
                    "SalaryQueryPayImpl_8",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else if ("98".equals(batchState)) {
            //98	批次失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("批次失败",
                    "SalaryQueryPayImpl_9",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        } else {
            //其他状态
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("未知状态",
                    "SalaryQueryPayImpl_10",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]), batchState, "");
        }

        // This check runs after the batch state has already been written to the items. A reply
        // without loopData therefore leaves those batch states in place and then throws.
        Element loopData = JDomUtils.getChildElement(root, "loopData");
        if (loopData == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误,loopData节点不存在",
                    "SalaryQueryPayImpl_11",
                    "ebg-aqap-banks-hzyq-dc",
                    new Object[0]));
        }
        // Each row's state is applied only to the items whose payee account matches the row's
        // bankAcc. Rows override the batch state; with zero rows the batch state stands.
        List<Element> list = loopData.getChildren("row");
        // Rows are processed in reply order. If two rows name the same account, the later row's
        // state is the one that remains on the matching items.
        for (int i = 0; i < list.size(); i++) {
            Element row = list.get(i);
            String empNo = row.getChildTextTrim("empNo");
            String userName = row.getChildTextTrim("userName");
            String bankAcc = row.getChildTextTrim("bankAcc");
            String amt = row.getChildTextTrim("amt");
            String payState = row.getChildTextTrim("payState");
            String payMsg = row.getChildTextTrim("payMsg");
            log.info("###本次代发结果查询查询返回状态"+payState+payMsg);
            // Matching uses the trimmed bankAcc and exact equals. A row without bankAcc matches
            // nothing, and an account shared by several items updates all of them. For example,
            // with batchState "98", every item is first set to FAIL; a row with payState "0" for
            // account A then sets only A's items to SUCCESS.
            PaymentInfo[] rowInfos = Arrays.stream(paymentInfos)
                    .filter(p -> bankAcc != null && bankAcc.equals(p.getIncomeAccNo()))
                    .toArray(PaymentInfo[]::new);
            // payState "0" gives SUCCESS with a fixed success message. "2" gives FAIL with the
            // bank's payMsg. Anything else gives UNKNOWN. An empty rowInfos array is passed along
            // just the same.
            if ("0".equals(payState)) {
                EBGBusinessUtils.setPaymentState(rowInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                        "SalaryQueryPayImpl_12",
                        "ebg-aqap-banks-hzyq-dc",
                        new Object[0]), payState, ResManager.loadKDString("处理成功",
                        "SalaryQueryPayImpl_2",
                        "ebg-aqap-banks-hzyq-dc",
                        new Object[0]));
            } else if ("2".equals(payState)) {
                EBGBusinessUtils.setPaymentState(rowInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                        "SalaryQueryPayImpl_13",
                        "ebg-aqap-banks-hzyq-dc",
                        new Object[0]), payState, payMsg);
            } else {
                EBGBusinessUtils.setPaymentState(rowInfos, PaymentState.UNKNOWN, ResManager.loadKDString("未知状态",
                        "SalaryQueryPayImpl_10",
                        "ebg-aqap-banks-hzyq-dc",
                        new Object[0]), payState, payMsg);
            }
        }
        // The response is built from the request's payment list.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // This matches SalaryPayImpl: the superclass configuration runs first, and if reading
        // "uri" throws, the error is logged and the empty string is set as the URI.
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
