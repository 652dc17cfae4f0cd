/*
 * Sends one non-renminbi payment as an 8801 body. The reply handling comes from
 * CompanyPaymentImpl, while this class replaces match, pack and the query class. pack reads only
 * the first payment of the request. It takes the fee bearer from general settings, and the contact
 * number, balance-of-payments code and registration number from settings kept for the payer
 * account. Optional values pass through nullAsBlank, so their elements are always present and
 * simply empty when unset.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.foreign;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 外币付款（境内外币汇款），币种不是人民币（01）的单笔付款
 * 沿用单笔支付报文（8801），另带币种、费用承担方（外币汇款费用承担者配置）、联系方式、国际收支编码、外管局批件号
 * （银企账户附加属性）及收款行 SWIFT 等要素；应答与对公单笔支付相同，结果由本包的 QueryPayImpl 确认
 */
public class PayImpl extends CompanyPaymentImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("外币付款", "PayImpl_10", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo info) {
        // A payment matches when its sub type is pay and its currency is anything but "01",
        // compared ignoring case: USD matches, "01" does not.
        return "pay".equalsIgnoreCase(info.getSubBizType()) && !"01".equalsIgnoreCase(info.getCurrency());
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfoAsArray()[0];
        String accNo = paymentInfo.getAccNo();
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", paymentInfo.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", accNo);// 付款人账号
        JDomUtils.addChild(body, "acctName", paymentInfo.getAccName());// 付款人户名
        JDomUtils.addChild(body, "currency", paymentInfo.getCurrency());// 币种
        // Rounded half up to two decimals, so 99.995 becomes 100.00.
        JDomUtils.addChild(body, "amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        JDomUtils.addChild(body, "payeeAcctNo", paymentInfo.getIncomeAccNo());// 收款人账号
        JDomUtils.addChild(body, "payeeName", paymentInfo.getIncomeAccName());// 收款人名称
        // 1 for an individual payee, 0 otherwise.
        JDomUtils.addChild(body, "payeeType", paymentInfo.is2Individual() ? "1" : "0");// 收款人账号类别
        JDomUtils.addChild(body, "payeeAddress", nullAsBlank(paymentInfo.getIncomeAddress()));// 收款人地址
        // The bank name is sent as given, without the empty-text mapping used for the fields
        // around it.
        JDomUtils.addChild(body, "payeeBankName", paymentInfo.getIncomeBankName());// 收款行名称
        JDomUtils.addChild(body, "payeeBankNo", nullAsBlank(paymentInfo.getIncomeCnaps()));// 收款行行号
        JDomUtils.addChild(body, "payeeBankSwift", nullAsBlank(paymentInfo.getIncomeSwiftCode()));// 收款行SWIFT
        JDomUtils.addChild(body, "payeeCountry", nullAsBlank(paymentInfo.getIncomeCountry()));// 收款人国家
        // 0 when the payee banks at the same bank, 1 otherwise.
        JDomUtils.addChild(body, "sysFlag", paymentInfo.is2SameBank() ? "0" : "1");// 系统标记
        // The fee bearer is one general setting, while the next three values are read for the
        // payer account.
        JDomUtils.addChild(body, "costBurden", nullAsBlank(BankBusinessConfig.getCostBurden()));// 费用承担：1-BEN 2-OUR 3-SHA
        JDomUtils.addChild(body, "contactNo", nullAsBlank(BankBusinessConfig.getContactNo(accNo)));// 联系方式
        JDomUtils.addChild(body, "interBanPayCode", nullAsBlank(BankBusinessConfig.getInterBanPayCode01(accNo)));// 国际收支编码
        JDomUtils.addChild(body, "registrationNo", nullAsBlank(BankBusinessConfig.getRegistrationnNo(accNo)));// 外管局批件/备案表号
        // The note uses the general explanation helper, not the wage variant used by the batch
        // classes.
        JDomUtils.addChild(body, "note", CommonUtils.getExplanation(paymentInfo));
        return Packer.signAndPack("8801", body);
    }

    private static String nullAsBlank(String value) {
        // Both null and empty text become empty, so an element is never written with a null value.
        return StringUtils.isEmpty(value) ? "" : value;
    }
}
