/*
 * Single-payment version of the N03030 direct debit. It builds the same AgentRequest layout as the
 * batch version, with one SDKATSRQX header taken from the first payment and one SDKATDRQX detail
 * per payment, and uses the same BUSMOD4INCOME parameter and YURREF reference. Unlike the batch
 * version, it has no KD flag stamping step. Results are read back by IncomeQueryPayImpl, and
 * pack's reply is parsed by the shared individual-pay parser.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.income;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class IncomeSinglePayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, so the header and the single detail describe the same payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Shares the query class with the batch version, so both must keep the same business code
        // and reference scheme.
        return IncomeQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("直接代发代扣;交易码是AgentRequest,N03030", "IncomeSinglePayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代扣业务", "IncomeSinglePayImpl_1", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The same BUSMOD4INCOME parameter as the batch version; a missing or empty value stops
        // packing with a service exception.
        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4INCOME");
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护批扣业务的'业务模式编号'", "IncomeSinglePayImpl_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        // The running total starts at scale 2; BigDecimal.add keeps the larger scale.
        BigDecimal totalAmt = new BigDecimal("0.00");

        Element root = CMB_DC_Packer.packRoot("AgentRequest");

        Element sdkatsrqx = JDomUtils.addChild(root, "SDKATSRQX");

        JDomUtils.addChild(sdkatsrqx, "BUSCOD", "N03030");
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", ResManager.loadKDString("代扣其他", "IncomeSinglePayImpl_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
        // Header values come from the first payment; an empty list throws
        // IndexOutOfBoundsException here.
        JDomUtils.addChild(sdkatsrqx, "DBTACC", paymentInfos.get(0).getAccNo()); //代扣账号
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", paymentInfos.get(0).getAreaCode()); //银行联行号

        // The SUM element is added empty to keep the header's element order; its text is filled in
        // after the loop.
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");  //待更新

        JDomUtils.addChild(sdkatsrqx, "TOTAL", paymentInfos.size() + "");
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", paymentInfos.get(0).getCurrency()); //交易币种
        // IncomeQueryPayImpl rebuilds this reference to match query results to the request.
        JDomUtils.addChild(sdkatsrqx, "YURREF", PaymentUtil.getAgentYurref(paymentInfos.get(0)));  //业务参考号，查询结果按它对应批次
        // The explanation is cut to 42 using the request charset, which is also used to serialize
        // the XML.
        JDomUtils.addChild(sdkatsrqx, "MEMO", StringUtils.substringChinese(paymentInfos.get(0).getExplanation(), RequestContextUtils.getCharset(), 42));

        // Y only when payment by authorization is configured, otherwise empty.
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized() ? "Y" : "");
        for (int i = 0; i < paymentInfos.size(); i++) {
            totalAmt = totalAmt.add(paymentInfos.get(0).getAmount());
            // Each detail is added under root, next to SDKATSRQX rather than inside it.
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfos.get(i).getIncomeAccNo()); //代发账号
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfos.get(i).getIncomeAccName());  //代发账户名称

            // Written from the payment's own amount as plain BigDecimal text.
            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfos.get(i).getAmount().toString()); //交易金额
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfos.get(i).is2SameBank() ? "Y" : "N");//同行标志

            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfos.get(i).getIncomeBankName());//商户帐户银行名称
            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfos.get(i).getIncomeCity());//商户帐户省市
            JDomUtils.addChild(sdkatdrqx, "TRSDSP", "");//原因
        }
        // The accumulated total goes into the placeholder that was added earlier in the header.
        sum.setText(totalAmt.toString());/// 总金额

        // Serialized with the charset from the request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The parser writes its results onto the request's own payment objects, which are then
        // returned.
        CMB_DC_PayParser.parseIndividualPay(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }
}
