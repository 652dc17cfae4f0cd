/*
 * Builds and reads the XML messages that ask the bank for the outcome of one earlier company
 * transfer. The framework calls pack to build the request and parse to read the reply. pack puts
 * the first payment's bank reference ID into a Body element under a root made from the business
 * code "10000003". parse reads the response code from the reply header and the State field in its
 * Body, then sets a payment state on every payment in the request. A batch size of 1 keeps each
 * query to a single payment, which pack relies on.
 */
package kd.ebg.aqap.banks.gzc.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Packer;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    public CompanyPayQueryImpl() {
    }

    @Override
    public int getBatchSize() {
        // One payment per query, so taking element 0 in pack covers the whole request.
        return 1;
    }

    @Override
    // 交易结果查询打包逻辑 XML格式请求
    public String pack(BankPayRequest bankPayRequest) {
        EBContext ebContext = EBContext.getContext();
        // The context charset is used only to serialise the outgoing XML.
        String encoding = ebContext.getCharsetName();
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        // Only the first payment is used; an empty list would throw IndexOutOfBoundsException
        // here.
        PaymentInfo paymentInfo = paymentInfoList.get(0);
        Element root = GZC_DC_Packer.packRoot(getBizCode());
        Element body = JDomUtils.addChild(root, "Body");
        // The payment's bank reference ID identifies the transfer being queried.
        JDomUtils.addChild(body, "OLDGobalSeq", paymentInfo.getBankRefID());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    // 交易结果查询解析逻辑
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rsp) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        // The reply is decoded with the request-context charset, not the EBContext charset used in
        // pack.
        Element root = JDomUtils.string2Root(rsp, RequestContextUtils.getCharset());
        BankResponse response = GZC_DC_Parser.parseINFO(root);
        Element body = root.getChild("Body");
        // Defaults to empty so a reply without Body reaches the final else branch and becomes
        // UNKNOWN.
        String bodyState = "";
        if (body != null) {
            bodyState = body.getChildTextTrim("State");// 交易状态
        }
        // State is only consulted when the header code is "00000000". For example, code "00000000"
        // with State "1" gives FAIL, while any other code gives UNKNOWN whatever State holds.
        if ("00000000".equalsIgnoreCase(response.getResponseCode())) {
            if ("0".equalsIgnoreCase(bodyState)) {
                EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "CompanyPayQueryImpl_0", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("交易成功", "CompanyPayQueryImpl_0", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("2".equalsIgnoreCase(bodyState)) {
                // States "2" and "3" both map to SUBMITED; only the detail text differs, to tell
                // pending review apart from accepted-and-processing.
                EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "CompanyPayQueryImpl_1", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("待银行审核", "CompanyPayQueryImpl_2", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("1".equalsIgnoreCase(bodyState)) {
                EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CompanyPayQueryImpl_3", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("交易失败", "CompanyPayQueryImpl_3", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("3".equalsIgnoreCase(bodyState)) {
                EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "CompanyPayQueryImpl_1", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("银行已受理，正在处理中", "CompanyPayQueryImpl_4", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else {
                // An unrecognised State, including the empty default, is reported as UNKNOWN
                // rather than FAIL.
                EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-gzc-dc", new Object[0]));
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfoList, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-gzc-dc", new Object[0]), bodyState, ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-gzc-dc", new Object[0]));
        }

        // The response wraps the same payment list whose states were just set above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    // 交易码[交易结果查询]
    public String getBizCode() {
        return "10000003";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Every payment matches, so this query handles all payments sent to it.
        return true;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易结果查询", "CompanyPayQueryImpl_6", "ebg-aqap-banks-gzc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Added after the base configuration so this XML content type sits alongside the headers
        // set by the parent.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");// 设置请求编码方式
    }
}
