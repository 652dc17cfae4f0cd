/*
 * Queries the outcome of a salary batch sent through 4047 by putting its batch id in a 4048
 * request and mapping the reply onto the batch's payments. parse checks four things in order: the
 * response code, whether the returned ThirdVoucher matches the batch id, the batch status BStt,
 * and finally each list record. When any of the first three checks ends the parse, it sets one
 * state on every payment and returns. Only the last step sets states one payment at a time,
 * matching each record by its SThirdVoucher.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public String getDeveloper() {
        return "li hua";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("代发代扣结果查询XML接口[4048]", "QueryPayImpl_4", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资同步", "QueryPayImpl_5", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public String pack(BankPayRequest request) {
        // Only the first payment's batch id is sent, so one query covers the whole batch; an empty
        // batch fails on index 0.
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        Element Result = new Element("Result");

        //批次号
        JDomUtils.addChild(Result, "ThirdVoucher", paymentInfos[0].getBankBatchSeqId());

        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        // The query is wrapped the same way as the submit, but with transaction code 4048 and the
        // current context's request sequence.
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4048", xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // A response code other than 000000 (ignoring case) makes every payment UNKNOWN and
        // records the bank's code and message.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankRsp.getResponseCode(),
                    bankRsp.getResponseMessage());

            return new EBBankPayResponse(request.getPaymentInfos());
        }

        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        // getChildTextTrim returns null when ThirdVoucher is absent, and equalsIgnoreCase(null) is
        // false, so a missing voucher is handled as a mismatch.
        String ThirdVoucher = root.getChildTextTrim("ThirdVoucher");
        // A reply for another batch cannot be applied, so every payment becomes UNKNOWN with a
        // message that names both ids.
        if (!paymentInfos[0].getBankBatchSeqId().equalsIgnoreCase(ThirdVoucher)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString(
                            "批次号[%1$s]和银行返回的凭证号[%2$s]不一致,无法确定交易状态.",
                            "QueryPayImpl_13", "ebg-aqap-banks-pab-dc"),
                            paymentInfos[0].getBankBatchSeqId(), ThirdVoucher), "", "");

            return new EBBankPayResponse(request.getPaymentInfos());
        }

        // 批次处理状态：0、1、2视为处理中，N为批次不存在，其余按明细状态判断
        String BStt = root.getChildTextTrim("BStt");

        // BStt 0, 1 or 2 keeps the batch SUBMITED with a still-processing message, and N marks
        // every payment UNKNOWN. Any other value, including a missing BStt, falls through to the
        // per-record list.
        if ("0".equalsIgnoreCase(BStt)
                || "1".equalsIgnoreCase(BStt)
                || "2".equalsIgnoreCase(BStt)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行正在处理中,请稍后再查询.", "QueryPayImpl_9",
                            "ebg-aqap-banks-pab-dc"), BStt, "");
            return new EBBankPayResponse(request.getPaymentInfos());
        } else if ("N".equalsIgnoreCase(BStt)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行的返回的'批次处理状态'为N:记录不存在.",
                            "QueryPayImpl_10", "ebg-aqap-banks-pab-dc"), BStt, "");

            return new EBBankPayResponse(request.getPaymentInfos());
        }

        // With no list records there is no per-payment status to apply, so the whole batch becomes
        // UNKNOWN.
        List listElement = root.getChildren("list");
        if (null == listElement || listElement.size() == 0) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行返回的list标签为空,无法确定每笔交易状态.",
                            "QueryPayImpl_11", "ebg-aqap-banks-pab-dc"), "", "");

            return new EBBankPayResponse(request.getPaymentInfos());
        } else {
            for (int i = 0; i < listElement.size(); i++) {
                // getChildren returns a raw List, so each entry is cast to Element.
                Element record = (Element) listElement.get(i);
                String sThirdVoucher = record.getChildTextTrim("SThirdVoucher");
                String stt = record.getChildTextTrim("stt");
                String sttInfo = record.getChildTextTrim("sttInfo");

                // Records whose SThirdVoucher matches no payment give null and are skipped.
                // Payments with no record in the list are not touched by this loop.
                PaymentInfo info = EBGBusinessUtils.selectPaymentInfo(paymentInfos, sThirdVoucher);

                if (null != info) {
                    /*stt
                    0000            SUCCESS
                    MA9111          SUBMITED
                    MA9112/MA0103   FAIL
                    其它            UNKNOWN*/
                    if ("0000".equalsIgnoreCase(stt)) {
                        // Only 0000 sets SUCCESS, and it stores no code or message. MA9111 sets
                        // SUBMITED, MA9112 and MA0103 set FAIL, and any other stt sets UNKNOWN
                        // with an unknown-status message. In every case except SUCCESS, stt and
                        // sttInfo are kept.
                        EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, "", "", "");
                    } else {
                        if ("MA9111".equalsIgnoreCase(stt)) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", stt, sttInfo);
                        } else if ("MA9112".equalsIgnoreCase(stt) || "MA0103".equalsIgnoreCase(stt)) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, "", stt, sttInfo);
                        } else {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                                    String.format(ResManager.loadKDString("未知状态码:%s",
                                            "QueryPayImpl_12", "ebg-aqap-banks-pab-dc"),
                                            stt), stt, sttInfo);
                        }
                    }
                }
            }
            // The response is returned after all records are handled, however many of them matched
            // a payment.
            return new EBBankPayResponse(request.getPaymentInfos());
        }
    }
}
