/*
 * Builds and reads GBK-encoded XML for a same-bank transfer, using trade code
 * B2EBankInnerTransfer. pack validates the payments with PaymentChecker and writes one Map from
 * the first PaymentInfo. It sends payer account, payee account and name, amount, a TransferObject
 * flag for individual payees, remark and EASId, but not payer name, CNAPS code, currency or
 * priority as the cross-bank message does. parse maps each ReturnCode to SUBMITED or UNKNOWN, and
 * configFactory sets the endpoint and charset header. Final status is resolved by
 * BankInnerQueryPayImpl.
 */
package kd.ebg.aqap.banks.boimc.dc.service.payment;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.ResponseChecker;
import kd.ebg.aqap.banks.boimc.dc.service.utils.DateFormatter;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class BankInnerPayImpl extends AbstractPayImpl implements IPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(BankInnerPayImpl.class);

    /**
     * 返回批量支付的上限(支付文件中收款方的上限)
     *
     * @return 批量支付上限
     */
    @Override
    public int getBatchSize() {
        // Returns 0, unlike the cross-bank class's 1, yet pack and parse still use only the first
        // payment.
        return 0;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }


    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同步同行付款", "BankInnerPayImpl_3", "ebg-aqap-banks-boimc-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent here are followed up by BankInnerQueryPayImpl.
        return BankInnerQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        //检查付款的基础数据
        PaymentChecker checker = new PaymentChecker();
        // Validation runs before any index-0 field is read or any element is built.
        checker.check4Payment(paymentInfos);

        Element root = new Element("Message");

        Element head = new Element("Head");
        JDomUtils.addChild(root, head);

        JDomUtils.addChild(head, "TrsCode", "B2EBankInnerTransfer");
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateFormatter.format2DateTime(new Date()));
        // The package id serves as the message serial number, as in the cross-bank request.
        JDomUtils.addChild(head, "ERPJnlNo", paymentInfos.get(0).getPackageId());

        Element body = new Element("Body");
        JDomUtils.addChild(root, body);

        Element list = new Element("List");
        JDomUtils.addChild(body, list);

        Element map = new Element("Map");
        JDomUtils.addChild(list, map);

        //获取业务字段的值
        String payerAccNo = paymentInfos.get(0).getAccNo();
        String payeeAccNo = paymentInfos.get(0).getIncomeAccNo();
        String payeeAccName = paymentInfos.get(0).getIncomeAccName();
        // Amount uses BigDecimal.toString, so the held scale is kept, e.g. 100.50 is sent as
        // "100.50".
        String payAmount = paymentInfos.get(0).getAmount().toString();
        String remark = paymentInfos.get(0).getExplanation();

        //转帐付款请求
        JDomUtils.addChild(map, "PayerAcNo", payerAccNo);
        JDomUtils.addChild(map, "PayeeAcNo", payeeAccNo);
        JDomUtils.addChild(map, "PayeeAcName", payeeAccName);
        JDomUtils.addChild(map, "Amount", payAmount);
        // Only is2Individual decides the flag; no value other than "1" or "0" is ever sent.
        if(paymentInfos.get(0).is2Individual()){
            //0公司对公司付款1公司对个人付款
            JDomUtils.addChild(map, "TransferObject", "1");
        }else{
            JDomUtils.addChild(map, "TransferObject", "0");
        }
        logger.info(!paymentInfos.get(0).is2Individual()?"对公付款":"对私付款");
        System.out.println("is isisisi    "+paymentInfos.get(0).is2Individual());
        JDomUtils.addChild(map, "Remark", remark);
        // EASId is "KD" plus the bank batch sequence id, e.g. sequence 678 becomes "KD678".
        JDomUtils.addChild(map, "EASId", "KD" + paymentInfos.get(0).getBankBatchSeqId());
        // The payment's flag id is set from the same sequence id, keeping the record consistent
        // with the EASId just sent.
        PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos.get(0));

        logger.info("[付款账号：" + payerAccNo);
        logger.info("收款账号：" + payeeAccNo);
        logger.info("收款账户名：" + payeeAccName);
        logger.info("交易金额：" + payAmount);
        logger.info("备注：" + remark + "]");

        // Serialised as GBK, matching parse and the Content-Type header in configFactory.
        return JDomUtils.root2String(root, "GBK");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resp) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element root = JDomUtils.string2Root(resp, "GBK");

        // The reply is checked against the payment list under a business label before the Body is
        // read.
        ResponseChecker.checkResponse(paymentInfos, root, ResManager.loadKDString("转帐付款业务", "BankInnerPayImpl_0", "ebg-aqap-banks-boimc-dc", new Object[0]));

        Element body = JDomUtils.getChildElementNotNull(root, "Body");

        Element list = JDomUtils.getChildElementNotNull(body, "List");

        // Every Map child overwrites state on the whole list, so the last Map decides; with no Map
        // children the payments keep their prior state.
        List<Element> maps = list.getChildren();
        for (int i = 0; i < maps.size(); i++) {
            Element map = maps.get(i);

            String returnCode = JDomUtils.getChildTextNotNull(map, "ReturnCode", ResManager.loadKDString("响应码", "BankInnerPayImpl_1", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String returnMsg = JDomUtils.getChildText(map, "ReturnMsg");

            logger.info("转帐返回状态码：" + returnCode + ", 转帐返回信息：" + returnMsg);

            // "000000" yields SUBMITED, which is acceptance only; any other code gives UNKNOWN
            // rather than FAIL, with the bank's code and message kept.
            if ("000000".equals(returnCode)) {

                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", returnCode, ResManager.loadKDString("提交成功", "BankInnerPayImpl_2", "ebg-aqap-banks-boimc-dc", new Object[0]));

            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", returnCode, returnMsg);
            }
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The path carries the bank parameter PASSWORD and SIGDATA=1, and is built after
        // super.configFactory has applied its settings.
        factory.setUri("eweb/B2EBankInnerTransfer.do?userPassword=" + RequestContextUtils.getBankParameterValue("PASSWORD") + "&SIGDATA=1");
        factory.setHttpHeader("Content-Type", "charset=GBK");
    }
}
