/*
 * Submits salary-type payments in batches of up to 500 under business code AQ52 and records the
 * bank's answer as a state on every payment in the batch. match takes salary payments whose
 * explanation differs from the localized 代发工资 text. pack reads per-account settings from
 * BankBusinessConfig keyed by the first payment's account number and stops with a service
 * exception when a required one is missing. It then writes the header fields, adds one list entry
 * per payment built by PayContentUtils, signs the body with Signature and wraps it with Packer.
 * parse maps the response code onto all payments, and QueryPayImpl is named as the follow-up query
 * class.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.another;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * 实现类：代收/代付：AQ52
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    public int getBatchSize() {
        // Up to 500 payments share one request, and all header settings come from the first
        // payment's account.
        return 500;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String getDeveloper() {
        return "alex doe";
    }

    public String getBizCode() {
        return "AQ52";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("AQ52代收/代付交易提交", "PayImpl_1", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isSalary(paymentInfo) && !Objects.equals(ResManager.loadKDString("代发工资", "PayImpl_2", "ebg-aqap-banks-spdb-dc", new Object[0]), paymentInfo.getExplanation());
    }

    public String pack(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfoArray = bankPayRequest.getPaymentInfoAsArray();
        PaymentInfo paymentInfo0 = paymentInfoArray[0];
        String accNo = paymentInfo0.getAccNo();

        Element body = new Element("body");

        //客户号
        String payMasterID = BankBusinessConfig.getPayMasterID(accNo);
        // Customer number, project number, project name and fee code are always required; the
        // channel number is required only when isUniqueChannelno is true for the account.
        if (StringUtils.isEmpty(payMasterID)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("客户号为空，请到银企云的'银企账户'的附加属性中进行维护。", "PayImpl_3", "ebg-aqap-banks-spdb-dc", new Object[0]));
        }

        //支付渠道编号
        String payChannelNo = BankBusinessConfig.getPayChannelNo(accNo);
        boolean unique = BankBusinessConfig.isUniqueChannelno(accNo);
        if (unique && StringUtils.isEmpty(payChannelNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发支付渠道编号为空，请到银企云的'银企账户'的附加属性中进行维护。", "PayImpl_4", "ebg-aqap-banks-spdb-dc", new Object[0]));
        }

        //项目编号
        String projectNumber = BankBusinessConfig.getProjectNumber(accNo);
        if (StringUtils.isEmpty(projectNumber)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发项目编号为空，请到银企云的'银企账户'的附加属性中进行维护。", "PayImpl_5", "ebg-aqap-banks-spdb-dc", new Object[0]));
        }
        //项目名称
        String projectName = BankBusinessConfig.getProjectName(accNo);
        if (StringUtils.isEmpty(projectName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发项目名称为空，请到银企云的'银企账户'的附加属性中进行维护。", "PayImpl_6", "ebg-aqap-banks-spdb-dc", new Object[0]));
        }

        //费项代码
        String feeNo = BankBusinessConfig.getFeeNo(accNo);
        if (StringUtils.isEmpty(feeNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发费项代码为空，请到银企云的'银企账户'的附加属性中进行维护。", "PayImpl_7", "ebg-aqap-banks-spdb-dc", new Object[0]));
        }

        JDomUtils.addChild(body, "transMasterID", payMasterID); //客户号
        // With a unique channel, onlyChannelFlag is 1 and thirdChannelID is written; otherwise the
        // flag is 0 and no channel element appears.
        if (unique) {
            JDomUtils.addChild(body, "onlyChannelFlag", "1"); //根据附加属性判断
            JDomUtils.addChild(body, "thirdChannelID", payChannelNo); //支付渠道编号
        } else {
            JDomUtils.addChild(body, "onlyChannelFlag", "0"); //根据附加属性判断
        }
        JDomUtils.addChild(body, "projectNumber", projectNumber); //项目编号
        JDomUtils.addChild(body, "projectName", projectName); //项目名称

        JDomUtils.addChild(body, "costItemCode", feeNo); //费项代码
        JDomUtils.addChild(body, "transType", "2"); //非检查类型交易
        // Both totals come from the same array, so they match the list below; for example three
        // payments give totalNumber "3" and totalAmount is their sum from PackerUtils.
        JDomUtils.addChild(body, "totalNumber", paymentInfoArray.length + ""); //总笔数
        JDomUtils.addChild(body, "totalAmount", PackerUtils.getTotalAmount(paymentInfoArray)); //合计金额

        // The electronic voucher number is the first payment's bank batch sequence id and is used
        // for the whole batch.
        JDomUtils.addChild(body, "elecChequeNo", paymentInfo0.getBankBatchSeqId()); //电子凭证号

        // batchNo is taken from MillisSequnce.INSTANCE on each pack call rather than from payment
        // data.
        JDomUtils.addChild(body, "batchNo", MillisSequnce.INSTANCE.getSequnce());

        //下面是：列表信息循环
        Element lists = JDomUtils.addChild(body, "lists");
        // The lists element carries the fixed attribute name="LoopResult".
        lists.setAttribute(new Attribute("name", "LoopResult")); //写死了的

        // One list element with a detailedContent string is written per payment, in array order.
        for (PaymentInfo paymentInfo : paymentInfoArray) {
            //单笔明细信息
            Element list = JDomUtils.addChild(lists, "list"); //循环里面是 单笔明细信息

            // 要素集
            String payContent = PayContentUtils.packPayContent(paymentInfo);
            JDomUtils.addChild(list, "detailedContent", payContent); //要素集
        }

        // The serialised body is the exact text that is signed, so the body must be complete
        // before this line.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        // sign
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg(this.getBizCode(), signedMsg);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        PaymentInfo[] paymentInfoArray = bankPayRequest.getPaymentInfoAsArray();

        BankResponse rsp = ParserRsp.parseRsp(responseStr);

        // EYY8968 fails the whole batch, any other code except AAAAAAA leaves every payment
        // UNKNOWN, and AAAAAAA marks all of them SUBMITED with the localized "银行处理中" message and
        // empty code and message, leaving the final result to the query class.
        if ("EYY8968".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfoArray, PaymentState.FAIL, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfoArray, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfoArray, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayImpl_8", "ebg-aqap-banks-spdb-dc", new Object[0]), "", "");
        }

        // The response wraps the request's payment list, with every entry carrying the state set
        // above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
