/*
 * Builds the 8801 body for one payment to a person; reply parsing and the rest come from
 * CompanyPaymentImpl. The route depends on whether the payee banks at the same bank, and on a
 * route code string returned by isSameCityTimeLimitOn despite its name. For other-bank payments,
 * code 1 routes same-city only before 14:00, code 2 routes same-city whenever the payee is in the
 * same city, and any other code always routes other-city.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.individual;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.payment.PayTimeUtils;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对私支付，单笔支付（8801，收款人账号类别 1-个人）；应答与对公单笔支付相同，结果由本包的 QueryPayImpl 确认
 */
public class PayImpl extends CompanyPaymentImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私支付, 单笔支付", "PayImpl_9", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo info) {
        // The payment must be of sub type pay, marked individual and not a transfer; the currency
        // is not checked here.
        return "pay".equalsIgnoreCase(info.getSubBizType()) && info.is2Individual() && !UseConvertor.isTransfer(info);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfoAsArray()[0];
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", paymentInfo.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", paymentInfo.getAccNo());// 付款人账号
        JDomUtils.addChild(body, "acctName", paymentInfo.getAccName());// 付款人户名
        JDomUtils.addChild(body, "bespeakDate", "");// 转账日期
        JDomUtils.addChild(body, "payeeAcctNo", paymentInfo.getIncomeAccNo());// 收款人账号
        JDomUtils.addChild(body, "payeeName", paymentInfo.getIncomeAccName());// 收款人名称
        // The payee type is fixed to 1 here, not read from the payment.
        JDomUtils.addChild(body, "payeeType", "1");// 收款人账号类别：1-个人
        JDomUtils.addChild(body, "payeeBankName", paymentInfo.getIncomeBankName());// 收款人所在银行名称
        // payeeAddress is filled with the payee's city.
        JDomUtils.addChild(body, "payeeAddress", paymentInfo.getIncomeCity());// 收款人地址
        JDomUtils.addChild(body, "amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        if (paymentInfo.is2SameBank()) {
            JDomUtils.addChild(body, "sysFlag", "0");// 系统标记：0-同行
            // A same-bank payment sends remitLocation 1 only under route code 3; otherwise the
            // element is present but empty.
            JDomUtils.addChild(body, "remitLocation", "3".equalsIgnoreCase(BankBusinessConfig.isSameCityTimeLimitOn()) ? "1" : "");
        } else {
            JDomUtils.addChild(body, "sysFlag", "1");// 系统标记：1-跨行
            String route = BankBusinessConfig.isSameCityTimeLimitOn();
            boolean sameCity;
            // With route code 1, a same-city payee at 15:30 fails the time check, so sameCity is
            // false and the payment goes other-city with the bank number added.
            if ("1".equalsIgnoreCase(route)) {
                sameCity = paymentInfo.is2SameCity() && PayTimeUtils.isSameCityPayTime();
            } else if ("2".equalsIgnoreCase(route)) {
                sameCity = paymentInfo.is2SameCity();
            } else {
                sameCity = false;
            }
            JDomUtils.addChild(body, "remitLocation", sameCity ? "0" : "1");// 同城异地标志
            // Only other-city payments carry the large-amount bank number and the manual-entry
            // flag; same-city payments omit both elements.
            if (!sameCity) {
                JDomUtils.addChild(body, "payeeBankNo", paymentInfo.getIncomeCnaps());// 大额行号
                JDomUtils.addChild(body, "payeeBankSelectFlag", "1");// 1-手输
            }
        }
        JDomUtils.addChild(body, "note", CommonUtils.getExplanation(paymentInfo));
        return Packer.signAndPack("8801", body);
    }
}
