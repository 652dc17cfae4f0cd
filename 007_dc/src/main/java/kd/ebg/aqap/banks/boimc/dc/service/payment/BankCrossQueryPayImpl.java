/*
 * Asks the bank for the result of an earlier transfer, using trade code B2ETrsResultQry and GBK
 * XML. pack takes the first payment's package id and submit-success time and sends them as
 * HistoryERPJnlNo and TransDate. parse reads a single Map from the reply and combines ReturnCode
 * with TrsStateCode to set SUCCESS, FAIL or UNKNOWN on every payment in the request.
 * BankCrossPayImpl names this class as its default query, so the package id it sent as ERPJnlNo is
 * the key used here.
 */
package kd.ebg.aqap.banks.boimc.dc.service.payment;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.ResponseChecker;
import kd.ebg.aqap.banks.boimc.dc.service.utils.DateFormatter;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class BankCrossQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(BankCrossQueryPayImpl.class);

    /**
     * 支付查询上限
     */
    @Override
    public int getBatchSize() {
        // One payment per query, matching pack's use of only index 0.
        return 1;
    }

    /**
     * 开发者
     */
    @Override
    public String getDeveloper() {
        return "chen ming";
    }

    /**
     * 银行提供的支付交易码
     */
    @Override
    public String getBizCode() {
        return "310204";
    }

    /**
     * 交易描述
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同步付款", "BankCrossQueryPayImpl_0", "ebg-aqap-banks-boimc-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        // The package id is the only lookup key sent to the bank.
        String packageId = paymentInfos[0].getPackageId();
        // A null or empty package id throws a service exception before any XML is built, since the
        // bank would have nothing to match the query against.
        if (packageId == null || "".equals(packageId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询信息缺少流水号", "BankCrossQueryPayImpl_1", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }

        Element root = new Element("Message");

        Element head = new Element("Head");
        JDomUtils.addChild(root, head);

        JDomUtils.addChild(head, "TrsCode", "B2ETrsResultQry");
        // Unlike the pay message, the Head carries no ERPJnlNo of its own; the earlier serial goes
        // in the Body instead.
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateFormatter.format2DateTime(new Date()));

        Element body = new Element("Body");
        JDomUtils.addChild(root, body);

        logger.info("付款交易流水号："+packageId);

        JDomUtils.addChild(body, "HistoryERPJnlNo", packageId);
        // TransDate is the date part of the submit-success time, so the query names the day the
        // transfer was accepted.
        JDomUtils.addChild(body, "TransDate", DateFormatter.format2Date(paymentInfos[0].getSubmitSuccessTime()));

        logger.info("交易日期："+paymentInfos[0].getSubmitSuccessTime());

        return JDomUtils.root2String(root, "GBK");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String resp) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = JDomUtils.string2Root(resp, "GBK");

        ResponseChecker.checkResponse(paymentInfos, root, ResManager.loadKDString("交易结果查询业务", "BankCrossQueryPayImpl_2", "ebg-aqap-banks-boimc-dc", new Object[0]));

        // Body, List and Map are fetched with getChildElement rather than the NotNull variants the
        // pay parse uses, and only one Map is read.
        Element body = JDomUtils.getChildElement(root, "Body");

        Element list = JDomUtils.getChildElement(body, "List");

        Element map = JDomUtils.getChildElement(list, "Map");

        String returnCode = JDomUtils.getChildTextNotNull(map, "ReturnCode");
        String returnMsg = JDomUtils.getChildText(map, "ReturnMsg");

        // TrsStateCode is read before ReturnCode is tested, so it is fetched even for replies
        // whose ReturnCode is not "000000".
        String trsStateCode = JDomUtils.getChildTextNotNull(map, "TrsStateCode");

        // With ReturnCode "000000", TrsStateCode "0" gives SUCCESS, "1" gives FAIL, and anything
        // else gives UNKNOWN. These three branches record TrsStateCode as the bank code, so
        // ReturnCode "000000" with TrsStateCode "2" stores UNKNOWN with code "2" and the bank's
        // message.
        if ("000000".equals(returnCode)) {
            if ("0".equals(trsStateCode)) {

                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", trsStateCode, ResManager.loadKDString("交易成功", "BankCrossQueryPayImpl_3", "ebg-aqap-banks-boimc-dc", new Object[0]));

                logger.info("银行返回交易成功信息，交易状态码：" + trsStateCode + ", 返回信息：" + returnMsg);

            } else if ("1".equals(trsStateCode)) {

                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", trsStateCode, ResManager.loadKDString("交易失败", "BankCrossQueryPayImpl_4", "ebg-aqap-banks-boimc-dc", new Object[0]));

                logger.info("银行返回交易失败信息，交易状态码：" + trsStateCode + ", 返回信息：交易失败");

            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", trsStateCode, returnMsg);

                logger.info("银行返回未知交易状态码：" + trsStateCode + ", 返回信息：" + returnMsg);
            }
        } else {
            // Any other ReturnCode leaves the payment UNKNOWN and records ReturnCode, not
            // TrsStateCode, with the bank's message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", returnCode, returnMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }
}
