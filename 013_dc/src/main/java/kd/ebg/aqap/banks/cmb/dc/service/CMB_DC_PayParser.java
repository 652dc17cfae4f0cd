/*
 * Applies the bank's replies to payment submissions onto the caller's PaymentInfo objects, each
 * public method parsing one reply and then setting states. All three read the INFO header through
 * CMB_DC_Parser.parseINFO: code "0" means accepted, codes -2 to -8 mark every payment failed, and
 * any other code leaves every payment unknown. For an accepted reply covering at most 30 payments,
 * parsePay and parseAgentPay pass the per-request records (NTQPAYRQZ or NTAGPRTNZ) to parsePayRd,
 * which updates each matched payment from its own status fields; in every other accepted case all
 * payments are simply marked submitted.
 */
package kd.ebg.aqap.banks.cmb.dc.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.constants.CMBRequestState;
import kd.ebg.aqap.banks.cmb.dc.constants.CMBReturnFlgState;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CMB_DC_PayParser {

    /**
     * 处理返回的业务信息
     *
     * @param paymentInfos
     * @param ntqpayrqzs
     */
    private static void parsePayRd(List<PaymentInfo> paymentInfos, List<Element> ntqpayrqzs) {
        for (int i = 0; i < ntqpayrqzs.size(); i++) {
            Element ntqpayrqz = ntqpayrqzs.get(i);
            String reqnbr = ntqpayrqz.getChildTextTrim("REQNBR");
            String yurref = ntqpayrqz.getChildTextTrim("YURREF");
            String reqsts = ntqpayrqz.getChildTextTrim("REQSTS");
            String rtnflg = ntqpayrqz.getChildTextTrim("RTNFLG");
            String errcod = ntqpayrqz.getChildTextTrim("ERRCOD");
            String errtxt = ntqpayrqz.getChildTextTrim("ERRTXT");

            // The payment is found by the sequence id derived from the record's YURREF; records
            // that match no payment are skipped, and payments with no record keep whatever state
            // they already had.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos,
                    PaymentUtil.getSeqIdFromYurref(yurref));
            if (null == paymentInfo) {
                continue;
            }
            // The bank's REQNBR is saved on the payment under the system field REQNUBR before the
            // state is decided.
            PaymentInfoSysFiled.set(paymentInfo, "REQNUBR", reqnbr);
            // Only a finished request (REQSTS FIN) can fail here: RTNFLG F or R marks it failed
            // with the bank's ERRCOD and ERRTXT. Any other flag, and any unfinished request, is
            // marked submitted with the flag or status code and its text from CMBReturnFlgState or
            // CMBRequestState.
            if ("FIN".equalsIgnoreCase(reqsts)) {
                if ("F".equalsIgnoreCase(rtnflg) || "R".equals(rtnflg)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "CMB_DC_PayParser_0", "ebg-aqap-banks-cmb-dc", new Object[0]),
                            errcod, errtxt);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", rtnflg,
                            CMBReturnFlgState.flagMaps.get(rtnflg));
                }
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", reqsts,
                        CMBRequestState.reqstsMap.get(reqsts));
            }
        }
    }

    /**
     * 处理返回的报文
     *@param paymentInfos
     *@param retMessage
     */
    public static void parsePay(List<PaymentInfo> paymentInfos, String retMessage) {
        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(retMessage, encoding);
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        List<Element> ntqpayrqzs = root.getChildren("NTQPAYRQZ");

        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {
            // Above 30 payments the per-record results are not read at all, and every payment is
            // marked submitted with the header code and message.
            if (paymentInfos.size() <= 30) {//30笔以内处理额外返回的业务信息
                parsePayRd(paymentInfos, ntqpayrqzs);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                        headRsp.getResponseCode(), headRsp.getResponseMessage());
            }
        } else if (isRetCodeMeanFail(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        }
    }

    /**
     * 处理返回的报文
     *
     * @param paymentInfos
     * @param retMessage
     */
    public static void parseAgentPay(List<PaymentInfo> paymentInfos, String retMessage) {
        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(retMessage, encoding);
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // Same flow as parsePay, but the per-payment records are read from NTAGPRTNZ elements.
        List<Element> ntagprtnz = root.getChildren("NTAGPRTNZ");
        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {
            if (paymentInfos.size() <= 30) {//30笔以内处理额外返回的业务信息
                parsePayRd(paymentInfos, ntagprtnz);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                        headRsp.getResponseCode(), headRsp.getResponseMessage());
            }
        } else if (isRetCodeMeanFail(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        }
    }

    /**
     * 处理返回的报文
     *
     * @param paymentInfos
     * @param rspStr
     */
    public static void parseIndividualPay(List<PaymentInfo> paymentInfos, String rspStr) {
        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // No per-record results are read here: the header code alone decides the state of every
        // payment in the list.
        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else if (isRetCodeMeanFail(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "",
                    headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    headRsp.getResponseCode(),
                    headRsp.getResponseMessage());
        }
    }

    /**
     * 明确返回这些状态码，表示肯定没有成功，肯定失败，所以标记为失败即可
     *
     * @param retCode
     * @return
     */
    private static boolean isRetCodeMeanFail(String retCode) {
        // Codes are matched exactly as strings, so "0", any other value and null all give false,
        // and the callers then mark the payments unknown unless the code was "0".
        if ("-2".equalsIgnoreCase(retCode) || "-3".equalsIgnoreCase(retCode)
                || "-4".equalsIgnoreCase(retCode) || "-5".equalsIgnoreCase(retCode)
                || "-6".equalsIgnoreCase(retCode) || "-7".equalsIgnoreCase(retCode)
                || "-8".equalsIgnoreCase(retCode)) {
            return true;
        }
        return false;
    }
}
