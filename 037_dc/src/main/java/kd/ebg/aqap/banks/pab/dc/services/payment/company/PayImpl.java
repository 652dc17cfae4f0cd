/*
 * Builds and reads the single-payment 4004 transfer message for company and individual payments.
 * pack can merge the bank detail sequence id into the purpose text and then trims that text to
 * fit. It fills a flat Result XML body from one PaymentInfo and wraps it with a head carrying code
 * 4004 and the context's bank request sequence. parse passes the reply to SzdbNewParser.parsePay.
 * QueryPayImpl later sends the ThirdVoucher written here as OrigThirdVoucher to learn the final
 * status.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.SzdbNewParser;
import kd.ebg.aqap.banks.pab.dc.services.SzdbNewProvinceCode;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, matching the single-element check in pack.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "jane doe";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("企业帐户资金划转[4004],单笔转账结果查询[4005]" , "PayImpl_3", "ebg-aqap-banks-pab-dc", new Object[0] );
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转帐、行外转帐", "PayImpl_4", "ebg-aqap-banks-pab-dc", new Object[0] );
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Company and individual payments both take this 4004 path.
        return isCompany(paymentInfo) || isIndividual(paymentInfo);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        /**
         * 企业帐户资金划转[4004]
         */
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Arrays longer than one are rejected with a service exception before anything is packed.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("企业帐户资金划转[4004]不支持批量" , "PayImpl_5", "ebg-aqap-banks-pab-dc", new Object[0] ));
        } else {
            PaymentInfo paymentInfo = paymentInfos[0];
            Element request = new Element("Result");

            String useEx = paymentInfo.getExplanation();
            int extraLen = 0;
            // When the config flag is on, BizNoUtil.cont combines the bank detail sequence id with
            // the explanation, and extraLen records how many characters that added. The payment's
            // KD flag id is then set from the same detail sequence id. With the flag off, useEx is
            // the bare explanation and extraLen stays 0.
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                int originUseExLen = useEx.length();
                useEx = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), useEx);
                // Example: a 10-character explanation that grows to 30 after cont gives extraLen
                // 20, so the limit below is 40. With the flag off the limit is 60.
                extraLen = useEx.length() - originUseExLen;
                PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            }
			// 按字符集截取用途,长度上限为60减去附加标识的长度
            useEx = StringUtils.substringChinese(useEx, RequestContextUtils.getCharset(), 60 - extraLen);

            JDomUtils.addChild(request, "ThirdVoucher", paymentInfo.getBankBatchSeqId());//唯一标识交易，同时也是查询交易的唯一标识
            JDomUtils.addChild(request, "CstInnerFlowNo", "");//企业自身流水号
            JDomUtils.addChild(request, "CcyCode", paymentInfo.getCurrency());
            JDomUtils.addChild(request, "OutAcctNo", paymentInfo.getAccNo());//转出卡号
            JDomUtils.addChild(request, "OutAcctName", paymentInfo.getAccName());//转出姓名
            JDomUtils.addChild(request, "OutAcctAddr", paymentInfo.getBankAddress());//转出账户地址 银行地址（网点机构名称）
            // The bank node and the receiving code are both filled from the payee CNAPS number.
            JDomUtils.addChild(request, "InAcctBankNode", paymentInfo.getIncomeCnaps());//转入账户接收行号
            JDomUtils.addChild(request, "InAcctRecCode", paymentInfo.getIncomeCnaps());//转入账户接收码
            JDomUtils.addChild(request, "InAcctNo", paymentInfo.getIncomeAccNo());//转入账号
            JDomUtils.addChild(request, "InAcctName", paymentInfo.getIncomeAccName());//转入账户姓名
            JDomUtils.addChild(request, "InAcctBankName", paymentInfo.getIncomeBankName());//转入账户银行名称
            // The payee province is converted through SzdbNewProvinceCode instead of being sent as
            // text.
            JDomUtils.addChild(request, "InAcctProvinceCode", SzdbNewProvinceCode.getprovinceCode(paymentInfo.getIncomeProvince()));//转入账户省份代码
            JDomUtils.addChild(request, "InAcctCityName", paymentInfo.getIncomeCity());//转入账户城市名称
            // The amount is formatted by BigDecimalHelper.plain2, the same helper the 4052 message
            // uses.
            JDomUtils.addChild(request, "TranAmount", BigDecimalHelper.plain2(paymentInfo.getAmount()));
            JDomUtils.addChild(request, "AmountCode", "");//资金代码
            JDomUtils.addChild(request, "UseEx", useEx);
            // These four flags map booleans to fixed codes: same bank gives 1 or 0, urgent gives Y
            // or N, same city gives 1 or 2, and force gives 1 or 2. The 0 value listed for
            // AddrFlag is never produced. getForce() is unboxed, so it must be non-null.
            JDomUtils.addChild(request, "UnionFlag", paymentInfo.is2SameBank() ? "1" : "0");//0他行；1本行
            JDomUtils.addChild(request, "SysFlag", paymentInfo.is2Urgent() ? "Y" : "N");//是否系统内("Y","N")
            JDomUtils.addChild(request, "AddrFlag", paymentInfo.is2SameCity() ? "1" : "2");//0区域间；1同城；2异地
            JDomUtils.addChild(request, "RealFlag", paymentInfo.getForce().booleanValue() ? "1" : "2");//1实时；2非实时
            JDomUtils.addChild(request, "MainAcctNo", "");//主账号
            JDomUtils.addChild(request, "Mobile", paymentInfo.getMobiles());//手机号
            String content = JDomUtils.root2StringNoIndentLineNoSeparator(request,
                    RequestContextUtils.getCharset());
            // Code 4004 in the head names the transfer, and the body is serialized in the request
            // charset with no indentation or separators.
            return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4004", content);
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        // The reply goes to parsePay with the request's payments. The response is built from the
        // request's payment list, not from a value parsePay returns.
        SzdbNewParser.parsePay(bankPayRequest.getPaymentInfoAsArray(), s);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

}
