/*
 * Sends one corporate payment to the bank as transaction 8801 and turns the bank's reply into a
 * payment state. match decides which PaymentInfo objects this class handles. pack builds an XML
 * body from the first PaymentInfo, signs it with Signature and wraps it with Packer. parse maps
 * the bank's response code, and then the transStatus in the verified body, onto that same
 * PaymentInfo through EBGBusinessUtils.setPaymentState. The electronic cheque number sent here is
 * the key that CompanyQueryPayImpl later uses to find this payment's status.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.company;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.banks.spdb.dc.services.payment.PayTimeUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对公支付，单笔支付
 */
public class CompanyPaymentImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyPaymentImpl.class);

    @Override
    public int getBatchSize() {
        // A batch size of 1 means each request carries a single payment, which is why pack and
        // parse read only element 0 of the payment array.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Names the query class paired with this payment; it sends 8804 keyed on the same
        // electronic cheque number (getBankBatchSeqID) that pack writes here.
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "sample dev";
    }

    @Override
    public String getBizCode() {
        //4.5 单笔支付(8801)
        return ResManager.loadKDString("4.5 单笔支付(8801)", "CompanyPaymentImpl_0", "ebg-aqap-banks-spdb-dc",
                new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公支付, 单笔支付", "CompanyPaymentImpl_1", "ebg-aqap-banks-spdb-dc",
                new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Accepts a payment in two cases. The first is a non-transfer whose sub-type is "pay" (any
        // case) and whose payee is not an individual. The second is a transfer when
        // BankBusinessConfig.isTransferToCompany() is on. A transfer with that setting off is
        // rejected whatever its sub-type.
        return ("pay".equalsIgnoreCase(info.getSubBizType()) && !info.is2Individual() && !UseConvertor
                .isTransfer(info)) || (UseConvertor.isTransfer(info) && BankBusinessConfig.isTransferToCompany());
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Only the first payment is packed, matching the batch size of 1.
        PaymentInfo paymentInfo = paymentInfos[0];
        Element body = new Element("body");
        // elecChequeNo takes getBankBatchSeqID. CompanyQueryPayImpl compares returned records
        // against this same field, so the two must stay aligned.
        JDomUtils.addChild(body, "elecChequeNo", paymentInfo.getBankBatchSeqID());//4.5.1	电子凭证号
        JDomUtils.addChild(body, "acctNo", paymentInfo.getAccNo());//4.5.2	付款人账号
        JDomUtils.addChild(body, "acctName", paymentInfo.getAccName());//4.5.3	付款人户名
        // bespeakDate is always sent empty.
        JDomUtils.addChild(body, "bespeakDate", "");//4.5.4	转账日期
        JDomUtils.addChild(body, "payeeAcctNo",
                paymentInfo.getIncomeAccNo());//4.5.5	收款人账号
        JDomUtils.addChild(body, "payeeName", paymentInfo.getIncomeAccName());//4.5.6	收款人名称
        // payeeType is always "0".
        JDomUtils.addChild(body, "payeeType", "0");//4.5.7	收款人账号类别
        JDomUtils.addChild(body, "payeeBankName", paymentInfo.getIncomeBankName());//4.5.8	收款人所在银行名称
        JDomUtils.addChild(body, "payeeAddress", paymentInfo.getIncomeCity());//4.5.9	收款人地址
        // The amount is rounded half-up to two decimals before serializing, e.g. 12.345 becomes
        // "12.35" and 7 becomes "7.00".
        JDomUtils.addChild(body, "amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());//4.5.10	交易金额 本笔转账交易金额
        String remitLocation = "";
        String sysFlag = "";// 系统标记 0-同行,1-跨行
        // Same-bank payments get sysFlag "0" and a remitLocation element that is "1" only when the
        // same-city setting is "3". Otherwise that element is sent with an empty value.
        if (paymentInfo.is2SameBank()) {
            JDomUtils.addChild(body, "sysFlag", "0");//4.5.11	系统标记
            sysFlag = "0";
            //同行为跨城
            if (BankBusinessConfig.isSameCityTimeLimitOn().equalsIgnoreCase("3")) {
                remitLocation = "1";
            }
            JDomUtils.addChild(body, "remitLocation", remitLocation);//4.5.12	同城异地标志
        } else {
            sysFlag = "1";
            JDomUtils.addChild(body, "sysFlag", "1");//4.5.11	系统标记
            // Cross-bank payments choose remitLocation by the same-city setting. With "1", a
            // payment counts as same city ("0") only if is2SameCity is true and PayTimeUtils says
            // it is within the same-city pay time. With "2", is2SameCity alone decides. Any other
            // value gives "1".
            if (BankBusinessConfig.isSameCityTimeLimitOn().equalsIgnoreCase("1")) {
                if (paymentInfo.is2SameCity() && PayTimeUtils.isSameCityPayTime()) {
                    JDomUtils.addChild(body, "remitLocation", "0");
                    remitLocation = "0";
                } else {
                    JDomUtils.addChild(body, "remitLocation", "1");
                    remitLocation = "1";
                }
            } else if(BankBusinessConfig.isSameCityTimeLimitOn().equalsIgnoreCase("2")) {
                if (paymentInfo.is2SameCity()) {
                    remitLocation = "0";
                    JDomUtils.addChild(body, "remitLocation", "0");
                } else {
                    remitLocation = "1";
                    JDomUtils.addChild(body, "remitLocation", "1");
                }
            } else{
                remitLocation = "1";
                JDomUtils.addChild(body, "remitLocation", "1");
            }

            //跨行跨城
            if ("1".equals(remitLocation) && "1".equals(sysFlag)) {
                String payeeBankSelectFlag = "1"; //1-手输，2-选择
                String payeeBankNo = paymentInfo.getIncomeCnaps();
                JDomUtils.addChild(body, "payeeBankNo", payeeBankNo);//4.2.11	大额行号
                JDomUtils.addChild(body, "payeeBankSelectFlag", payeeBankSelectFlag);//4.2.12	收款人所在行的选择标志
            }
        }
        // The note text comes from CommonUtils.getExplanation and is the last element in the body.
        JDomUtils.addChild(body, "note", CommonUtils.getExplanation(paymentInfo));//4.5.17	对私队列的说明信息
        // The body is serialized without an XML declaration in the request charset. That exact
        // string is signed, and the signed message is wrapped by Packer under code 8801.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("8801", signedMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // Four specific response codes are mapped to FAIL with a message naming the code. Any
        // other code except "AAAAAAA" becomes UNKNOWN, because the outcome is not confirmed. Only
        // "AAAAAAA" leads to parsing the body.
        if ("EYY8968".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, ResManager.loadKDString("银行返回EYY8968，交易失败",
                            "CompanyPaymentImpl_2", "ebg-aqap-banks-spdb-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else if ("EGG0044".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, ResManager.loadKDString("银行返回EGG0044，交易失败",
                            "CompanyPaymentImpl_3", "ebg-aqap-banks-spdb-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else if ("EYY8804".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL,
                    ResManager.loadKDString("银行返回EYY8804，交易失败", "CompanyPaymentImpl_4", "ebg-aqap-banks-spdb-dc",
                            new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage());
        } else if ("EGG0982".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, ResManager.loadKDString("银行返回EGG0982，交易失败",
                            "CompanyPaymentImpl_5", "ebg-aqap-banks-spdb-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, "", rsp.getResponseCode(),
                    rsp.getResponseMessage());
        } else {
            // The signed response is verified and unwrapped by Signature, and the returned content
            // is parsed as XML in the request charset.
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            // transStatus and acceptNo are both read through getUnNullElementTextValue with a
            // display label. The acceptNo value itself is not kept.
            String transStatus = ParserUtils.getUnNullElementTextValue(body, "transStatus",
                    ResManager.loadKDString("交易状态", "CompanyPaymentImpl_6", "ebg-aqap-banks-spdb-dc",
                            new Object[0]));
            ParserUtils.getUnNullElementTextValue(body, "acceptNo",
                    ResManager.loadKDString("交易受理编号", "CompanyPaymentImpl_7", "ebg-aqap-banks-spdb-dc",
                            new Object[0]));

            //0-交易待确认 1-交易待复核 2-交易已复核待记账 3-已记账 记交易成功
            //8-交易待签发 9-交易已记账 等签发
            //4-交易成功
            if ("0".equalsIgnoreCase(transStatus) || "1".equalsIgnoreCase(transStatus)
                    || "2".equalsIgnoreCase(transStatus) || "3".equalsIgnoreCase(transStatus)
                    || "8".equalsIgnoreCase(transStatus) || "9".equalsIgnoreCase(transStatus)) {
                // Statuses 0, 1, 2, 3, 8 and 9 are treated as still in progress, so the payment is
                // SUBMITED, with transStatus as the bank code.
                EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "CompanyPaymentImpl_8", "ebg-aqap-banks-spdb-dc",
                                new Object[0]), transStatus, "");
            } else if ("4".equalsIgnoreCase(transStatus)) {//4-与8801接口定制的一个返回码 4-交易成功
                // Status "4" is the only one that marks the payment SUCCESS.
                EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "CompanyPaymentImpl_9", "ebg-aqap-banks-spdb-dc",
                                new Object[0]), transStatus,
                        ResManager.loadKDString("交易成功", "CompanyPaymentImpl_9", "ebg-aqap-banks-spdb-dc",
                                new Object[0]));
            } else {
                // Any other status is UNKNOWN, and the code is inserted into the message by
                // String.format. For example, "7" yields a message quoting '7'.
                EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, String.format(
                        ResManager.loadKDString("返回未知'交易状态码'%s',请向银行核对该状态。",
                                "CompanyPaymentImpl_13", "ebg-aqap-banks-spdb-dc",
                                new Object[0]), transStatus), transStatus,
                        ResManager.loadKDString("交易状态未知,请向银行核对该状态", "CompanyPaymentImpl_12",
                                "ebg-aqap-banks-spdb-dc", new Object[0]));

            }
        }

        // The response wraps request.getPaymentInfos(), the same objects whose state was set
        // above.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

}
