/*
 * Sends a single same-bank large-amount allocation, either an up transfer or a down transfer, as
 * an NTLLMBRP request and sets the payment's state from the response code. match always returns
 * false, so this class is never picked through match. Both account numbers must map to protocol
 * codes in BankBusinessConfig, and the direction decides which code goes into CRSCOD and which
 * into CRPSEQ. Queries go to AllocationSameBankQueryPayImpl, which returns the payments unchanged,
 * so the state that parse sets is the one that stays.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.allocationtosamebank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.UseConvertor;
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
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 同行大额资金划拨（上划/下拨），交易码：NTLLMBRP
 */
public class AllocationSameBankPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // A batch size of 1 matches pack, which rejects requests that carry more than one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationSameBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("李华", "AllocationSameBankPayImpl_0",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public String getBizCode() {
        return "NTLLMBRP";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行大额资金划拨", "AllocationSameBankPayImpl_1",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, whatever the payment holds.
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Lists with two or more payments are rejected. An empty list passes this check and then
        // fails at get(0).
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本接口不接受多比划拨", "AllocationSameBankPayImpl_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        PaymentInfo paymentInfo = paymentInfos.get(0);
        String encoding = RequestContextUtils.getCharset();
        Element root = CMB_DC_Packer.packRoot("NTLLMBRP");
        Element ntllmbrpx = JDomUtils.addChild(root, "NTLLMBRPX");

        String accNo = paymentInfo.getAccNo();
        String incomeNo = paymentInfo.getIncomeAccNo();
        String amount = paymentInfo.getAmount().toString();

        // Both the payer's and the payee's account numbers are looked up as protocol codes. If
        // either lookup comes back empty, the request is aborted.
        String accNoNum = BankBusinessConfig.getNTLLMBRPCRSCOD(accNo);
        String incomeNoNum = BankBusinessConfig.getNTLLMBRPCRSCOD(incomeNo);
        if (StringUtils.isEmpty(accNoNum) || StringUtils.isEmpty(incomeNoNum)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("协议编号为空", "AllocationSameBankPayImpl_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }
        String brpdrt = "";
        // Payments that are not transfers are rejected with an exception after the root element
        // has been built, so no XML is returned for them.
        if (UseConvertor.isTransfer(paymentInfo)) {
            // 划拨方向 上划：下划
            if (UseConvertor.isTransUp(paymentInfo)) {
                // 上划
                brpdrt = "STP";
                // 我方为收款方
                JDomUtils.addChild(ntllmbrpx, "CRSCOD", incomeNoNum);
                // CRPSEQ gets the payer's code here. The down branch swaps the two codes, so the
                // fields change roles with the direction.
                JDomUtils.addChild(ntllmbrpx, "CRPSEQ", accNoNum);
            } else {
                // 下划
                brpdrt = "PTS";
                // 我方为付款方
                JDomUtils.addChild(ntllmbrpx, "CRSCOD", accNoNum);
                // For a down transfer (PTS), the payer's code goes to CRSCOD and the payee's code
                // goes to CRPSEQ.
                JDomUtils.addChild(ntllmbrpx, "CRPSEQ", incomeNoNum);
            }
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易不是上划下拨交易", "AllocationSameBankPayImpl_4", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }
        JDomUtils.addChild(ntllmbrpx, "BRPDRT", brpdrt);
        JDomUtils.addChild(ntllmbrpx, "TRXAMT", amount);
        // An empty RSV50Z element is always written.
        JDomUtils.addChild(ntllmbrpx, "RSV50Z", "");
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        // Only the exact string "0" counts as success. For example, code "0" sets SUCCESS, while
        // any other code, or a null code, sets FAIL; in both cases the bank's code and message are
        // recorded.
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", response.getResponseCode()
                    , response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());
        }
        // The same list, now carrying the state set above, is what gets returned.
        return new EBBankPayResponse(paymentInfos);
    }
}
