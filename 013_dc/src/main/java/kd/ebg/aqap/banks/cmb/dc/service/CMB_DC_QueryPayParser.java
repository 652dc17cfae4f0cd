/*
 * Parses the bank's XML replies to payment-status queries and writes a state onto each matching
 * PaymentInfo in place. Each public method decodes the reply with a context charset and reads the
 * header through CMB_DC_Parser.parseINFO. Only when that header code is "0" does it look at the
 * detail elements; otherwise every payment gets an undetermined status carrying the bank's code
 * and message. The detail elements are either walked directly or first indexed into a map by a
 * private helper. The map key is a reference, a transaction sequence or an account-name-amount
 * string, which the caller rebuilds from each PaymentInfo. Status codes become SUCCESS, FAIL,
 * SUBMITED or UNKNOWN, and the refund and some failure branches depend on BankBusinessConfig
 * settings.
 */
package kd.ebg.aqap.banks.cmb.dc.service;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.constants.CMBReturnFlgState;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * Holds only static methods and no fields; results are not returned but written onto the
 * PaymentInfo objects the caller passes in.
 */
public class CMB_DC_QueryPayParser {


    /**
     * Walks the NTQPAYQYZ records directly, one per reply entry, and finds the payment for each by
     * the sequence id that PaymentUtil.getSeqIdFromYurref extracts from YURREF.
     */
    public static void parseBatchQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        // The charset comes from RequestContextUtils here, while most other methods read it from
        // EBContext; rspStr must be decoded with the same charset the reply was produced in.
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        // Any header code other than "0" skips all detail parsing and falls to the branch at the
        // end, which marks every payment without a status.
        if ("0".equals(response.getResponseCode())) {
            List<Element> ntagplstz1 = root.getChildren("NTQPAYQYZ");
            // A missing or empty record list marks every payment without status and returns at
            // once, so the loop below never runs.
            if (null == ntagplstz1 || ntagplstz1.size() < 1) {
                EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                        .loadKDString("银行没有返回具体信息。",
                                "CMB_DC_QueryPayParser_0","ebg-aqap-banks-cmb-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage());
                return;
            }
            for (Element element : ntagplstz1) {
                String yurref = JDomUtils.getChildTextTrim(element, "YURREF");
                // Records whose reference matches none of the given payments are skipped, and
                // payments with no record keep whatever state they already had.
                PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, PaymentUtil.getSeqIdFromYurref(yurref));
                if (null == paymentInfo) {
                    continue;
                }
                String reqsts = JDomUtils.getChildTextTrim(element, "REQSTS");
                String rtnflg = JDomUtils.getChildTextTrim(element, "RTNFLG");
                String message = JDomUtils.getChildTextTrim(element, "RTNNAR");
                // Description looked up for the RTNFLG code; it is used only when RTNNAR is empty,
                // and it is null when flagMaps has no entry for the code.
                String bankMessage = CMBReturnFlgState.flagMaps.get(rtnflg);
                // Only REQSTS "FIN" lets RTNFLG decide the outcome; every other REQSTS leaves the
                // payment SUBMITED in the else branch below.
                if ("FIN".equals(reqsts)) {
                    if ("S".equals(rtnflg)) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager
                                .loadKDString("交易成功",
                                        "CMB_DC_QueryPayParser_1","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                .loadKDString("交易成功",
                                        "CMB_DC_QueryPayParser_1","ebg-aqap-banks-cmb-dc",new Object[0]), StringUtils.isEmpty(message) ? bankMessage : message);
                    } else if ("F".equals(rtnflg)) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager
                                .loadKDString("交易失败",
                                        "CMB_DC_QueryPayParser_2","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                .loadKDString("交易失败",
                                        "CMB_DC_QueryPayParser_2","ebg-aqap-banks-cmb-dc",new Object[0]), StringUtils.isEmpty(message) ? bankMessage : message);
                    } else if ("B".equals(rtnflg)) {
                        // The refund setting decides how an RTNFLG of "B" is recorded: "1" gives
                        // FAIL, "2" gives UNKNOWN and "3" gives SUCCESS, all with the refund text.
                        // Any other value sets no state at all.
                        String type =BankBusinessConfig.getRefundState();
                        if ("1".equals(type)) {
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), StringUtils.isEmpty(message) ? bankMessage : message);
                        } else if ("2".equals(type)) {
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), StringUtils.isEmpty(message) ? bankMessage : message);
                        } else if ("3".equals(type)) {
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                    .loadKDString("退票",
                                            "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), StringUtils.isEmpty(message) ? bankMessage : message);
                        }
                        // Runs for every "B" record whatever the refund setting was, copying the
                        // payment's bank detail sequence id into its "refund" system field.
                        PaymentInfoSysFiled.set(paymentInfo, "refund", paymentInfo.getBankDetailSeqId());
                    } else {
                        // Unrecognised flags give UNKNOWN with an empty first text, the raw RTNFLG
                        // as the code, and RTNNAR or the flag description as the message.
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rtnflg, StringUtils.isEmpty(message) ? bankMessage : message);
                    }
                } else {
                    // Not-yet-finished statuses are described through statusMaps; when the code
                    // has no entry the raw REQSTS itself is shown, e.g. an unmapped "X" yields the
                    // message "X".
                    String statusMessage = CMBReturnFlgState.statusMaps.get(reqsts);
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", "", StringUtils.isEmpty(statusMessage) ? reqsts : statusMessage);
                }
            }
        } else {
            // Reached when parseINFO reports a code other than "0"; every payment is marked
            // without status with the bank's header code and message.
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                    .loadKDString("银行返回不确定状态码请联系银行处理。 ",
                            "CMB_DC_QueryPayParser_4","ebg-aqap-banks-cmb-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * @param paymentInfos
     * @param rspStr
     * @description 中企代发payment交易结果查询（批量）
     */
    public static void parseQueryBatchPay(List<PaymentInfo> paymentInfos, String rspStr) {
        // Unlike parseBatchQueryPay this reads the charset from EBContext; the reply is then
        // parsed the same way.
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            // 交易流程成功
            List<Element> ntagplstz1 = root.getChildren("NTSTLLSTZ");
            // At least one NTSTLLSTZ record is needed, else every payment is marked without status
            // in the else branch.
            if (null != ntagplstz1 && ntagplstz1.size() > 0) {
                // Indexes the records by YURREF so each payment can be looked up once instead of
                // scanning the records.
                Map<String, BankResponse> detailStatusMap = getDetailStatus(ntagplstz1);
                // Iterates the payments rather than the records, so every payment in the list gets
                // a state written: matched ones from their record, unmatched ones via
                // setPaymentWithoutStauts.
                for (PaymentInfo info : paymentInfos) {
                    // The lookup key is PaymentUtil.getBankDetailSeqId(info), so a payment matches
                    // only if the YURREF the bank echoes equals that id exactly.
                    String key = PaymentUtil.getBankDetailSeqId(info);
                    BankResponse bankResponse = detailStatusMap.get(key);
                    if (null == bankResponse) {
                        EBGBusinessUtils.setPaymentWithoutStauts(info, response.getResponseCode(), response.getResponseMessage());
                        continue;
                    }
                    // getDetailStatus packs REQSTS into the response code and RTNFLG into the
                    // response message, so these getters read the status and the flag.
                    if ("FIN".equalsIgnoreCase(bankResponse.getResponseCode())) {
                        String msg = CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage());

                        // A success stores REQSTS as the code and the flagMaps description of the
                        // flag as the message, which is null if the flag has no entry.
                        if ("S".equalsIgnoreCase(bankResponse.getResponseMessage())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager
                                    .loadKDString("交易成功",
                                            "CMB_DC_QueryPayParser_1","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseCode(),
                                    CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage()));
                        } else if ("F".equalsIgnoreCase(bankResponse.getResponseMessage())
                                || "R".equalsIgnoreCase(bankResponse.getResponseMessage())) {
                            // Both "F" and "R" count as failure here, whereas parseBatchQueryPay
                            // treats only "F" as failure.
                            EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, ResManager
                                    .loadKDString("交易失败",
                                            "CMB_DC_QueryPayParser_2","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseCode(),
                                    CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage()));
                        } else if ("B".equals(bankResponse.getResponseMessage())) {
                            // Same refund mapping as in parseBatchQueryPay: "1" FAIL, "2" UNKNOWN,
                            // "3" SUCCESS, any other value no state. Here "B" is matched
                            // case-sensitively while S, F and R ignore case.
                            String type =BankBusinessConfig.getRefundState();
                            if ("1".equals(type)) {
                                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, ResManager
                                        .loadKDString("退票",
                                                "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseCode(),
                                        CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage()));
                            } else if ("2".equals(type)) {
                                EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, ResManager
                                        .loadKDString("退票",
                                                "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseCode(),
                                        CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage()));
                            } else if ("3".equals(type)) {
                                EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager
                                        .loadKDString("退票",
                                                "CMB_DC_QueryPayParser_3","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseCode(),
                                        CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage()));
                            }
                            // Written for every "B" record regardless of the refund setting,
                            // mirroring parseBatchQueryPay.
                            PaymentInfoSysFiled.set(info, "refund", info.getBankDetailSeqId());
                        } else {
                            String bankMessage = CMBReturnFlgState.flagMaps.get(bankResponse.getResponseMessage());
                            // Unknown flags fall back to the raw RTNFLG when flagMaps has no
                            // description for it.
                            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(),
                                    bankMessage == null ? bankResponse.getResponseMessage() : bankMessage);
                        }
                    } else {
                        // 交易流程未查询到明确的该笔外联支付状态
                        EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", bankResponse.getResponseCode(), bankResponse
                                .getResponseMessage());
                    }
                }
            } else {
                // A success header with no NTSTLLSTZ records leaves every payment without status.
                EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                        .loadKDString("银行没有返回具体信息。",
                                "CMB_DC_QueryPayParser_0","ebg-aqap-banks-cmb-dc",new Object[0]),response.getResponseCode(), response.getResponseMessage());
            }
        } else {
            // A non-"0" header code leaves every payment without status, carrying the header code
            // and message.
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                    .loadKDString("银行返回不确定状态码请联系银行处理。 ",
                            "CMB_DC_QueryPayParser_4","ebg-aqap-banks-cmb-dc",new Object[0]), response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * Maps each YURREF to a BankResponse whose response code holds REQSTS and whose message holds
     * RTNFLG. A duplicate YURREF overwrites the earlier entry, so the last record wins.
     */
    private static Map<String, BankResponse> getDetailStatus(List<Element> ntagprtnzs) {
        // The expected size of 16 is only an initial capacity hint; the map grows for longer
        // replies.
        Map<String, BankResponse> result = Maps.newHashMapWithExpectedSize(16);
        for (Element node : ntagprtnzs) {
            String yurref = JDomUtils.getChildText(node, "YURREF");
            String reqsts = JDomUtils.getChildText(node, "REQSTS");
            String rtnflg = JDomUtils.getChildText(node, "RTNFLG");

            BankResponse response = new BankResponse();
            response.setResponseCode(reqsts);
            response.setResponseMessage(rtnflg);
            result.put(yurref, response);
        }
        return result;
    }

    /**
     * 企业直联 查询明细交易（代发工资）
     *
     * @param paymentInfos
     * @param rspStr
     */
    public static void parseQueryIndividualPay(List<PaymentInfo> paymentInfos, String rspStr) {

        // Only the first payment drives the lookup, and every state below is applied to the whole
        // list through the list overloads; an empty list throws IndexOutOfBoundsException before
        // any parsing.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            // 交易流程成功
            List<Element> ntagcinqz1 = root.getChildren("NTAGCINQZ");
            if (ntagcinqz1 != null && ntagcinqz1.size() != 0) {
                // Each record is indexed by YURREF with its REQSTA, RTNFLG, REQNBR, ERRCOD and
                // ERRDSP kept in a CMBEBBankResponse.
                Map<String, CMBEBBankResponse> detailStatusMap = getSalaryDetailStatus(ntagcinqz1);

                String key;
                // The key is the batch sequence id when the payment is a merged "pay_for_salary"
                // one or when the agent fail-to-success setting is on; otherwise it is the detail
                // sequence id. For example subBizType "pay_for_salary" with is2Merge() true uses
                // the batch id.
                if (("pay_for_salary".equals(paymentInfo.getSubBizType()) && paymentInfo.is2Merge())
                        || BankBusinessConfig.isAgentFailStatusToSuccess() ) {
                    key = PaymentUtil.getBankBatchSeqId(paymentInfo);
                } else {
                    key = PaymentUtil.getBankDetailSeqId(paymentInfo);
                }
                CMBEBBankResponse bankResponse = detailStatusMap.get(key);
                // No record for the key marks every payment without status with the "cannot match
                // this detail in the result set" text.
                if (null == bankResponse) {
                    EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                                    .loadKDString("无法从结果集中匹配该笔明细状态。",
                                            "CMB_DC_QueryPayParser_5","ebg-aqap-banks-cmb-dc",new Object[0]),
                            response.getResponseCode(), response.getResponseMessage());
                } else {
                    // REQSTA "FIN" lets RTNFLG decide; any other REQSTA leaves all payments
                    // SUBMITED in the else branch.
                    if ("FIN".equalsIgnoreCase(bankResponse.getReqSta())) {
                        // A finished request with flag "S" still records SUBMITED, not SUCCESS.
                        // The REQNBR flow number goes onto the first payment as its bank reference
                        // and onto every payment's REQNBR system field.
                        if ("S".equalsIgnoreCase(bankResponse.getRtnFlg())) {
                            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                                    response.getResponseCode(),
                                    bankResponse.getResponseMessage());
                            paymentInfo.setBankRefID(bankResponse.getFlowNum());
                            PaymentInfoSysFiled.set(paymentInfos, "REQNUBR", bankResponse.getFlowNum());
                        } else if ("F".equalsIgnoreCase(bankResponse.getRtnFlg())) {
                            // With the payment-detail setting "1" a failed flag is also kept
                            // SUBMITED and REQNBR stored, though no bank reference is set; any
                            // other setting marks all payments FAIL with ERRDSP.
                            if ("1".equals(BankBusinessConfig.getPaymentDetail())) {
                                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                                        response.getResponseCode(),
                                        bankResponse.getResponseMessage());
                                PaymentInfoSysFiled.set(paymentInfos, "REQNUBR", bankResponse.getFlowNum());
                            } else {
                                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager
                                        .loadKDString("交易失败",
                                                "CMB_DC_QueryPayParser_2","ebg-aqap-banks-cmb-dc",new Object[0]), response.getResponseCode(),
                                        bankResponse.getResponseMessage());
                            }
                        } else {
                            // Other flags give UNKNOWN with ERRCOD and ERRDSP joined as the code,
                            // e.g. "E1" and "bad" become "E1bad". A null part joins as the text
                            // "null".
                            String bankMessage = CMBReturnFlgState.flagMaps.get(bankResponse.getRtnFlg());
                            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                                    ResManager
                                            .loadKDString("交易未确认",
                                                    "CMB_DC_QueryPayParser_6","ebg-aqap-banks-cmb-dc",new Object[0]),
                                    bankResponse.getResponseCode() + bankResponse.getResponseMessage(),
                                    bankMessage == null ? bankResponse.getResponseMessage() : bankMessage);
                        }
                    } else {
                        // 交易流程未查询到明确的该笔外联支付状态
                        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                                response.getResponseCode(),
                                bankResponse.getResponseMessage());
                    }
                }
            } else {
                // A success header with no NTAGCINQZ records leaves every payment without status.
                EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                                .loadKDString("银行没有返回具体信息。",
                                        "CMB_DC_QueryPayParser_0","ebg-aqap-banks-cmb-dc",new Object[0]),
                        response.getResponseCode(), response.getResponseMessage());
            }
        } else {
            // A non-"0" header code leaves every payment without status.
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                            .loadKDString("银行返回不确定状态码请联系银行处理。 ",
                                    "CMB_DC_QueryPayParser_4","ebg-aqap-banks-cmb-dc",new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * Unlike getDetailStatus this reads REQSTA rather than REQSTS and keeps REQNBR, ERRCOD and
     * ERRDSP too, with ERRCOD as the response code and ERRDSP as the message. Duplicate YURREF
     * values overwrite, so the last record wins.
     */
    private static Map<String, CMBEBBankResponse> getSalaryDetailStatus(List<Element> ntagprtnzs) {
        Map<String, CMBEBBankResponse> result = Maps.newHashMapWithExpectedSize(16);
        for (Element node : ntagprtnzs) {
            String yurref = JDomUtils.getChildText(node, "YURREF");
            String reqsts = JDomUtils.getChildText(node, "REQSTA");
            String rtnflg = JDomUtils.getChildText(node, "RTNFLG");
            String flowNum = JDomUtils.getChildText(node, "REQNBR");
            String errCod = JDomUtils.getChildText(node, "ERRCOD");
            String errDsp = JDomUtils.getChildText(node, "ERRDSP");
            CMBEBBankResponse response = new CMBEBBankResponse();
            response.setReqSta(reqsts);
            response.setRtnFlg(rtnflg);
            response.setFlowNum(flowNum);
            response.setResponseCode(errCod);
            response.setResponseMessage(errDsp);
            result.put(yurref, response);
        }
        return result;
    }

    /**
     * @param paymentInfos
     * @param rspStr
     * @description 中企代付明细交易结果查询（批量）
     */
    public static void parseQueryIndividualDetail(List<PaymentInfo> paymentInfos, String rspStr) {
        // Reads the NTQATDQYZ records, which carry no reference, so each payment is matched by
        // account number, name and amount instead.
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            // 交易流程成功
            List<Element> ntqatdqyz = root.getChildren("NTQATDQYZ");
            if (null != ntqatdqyz && ntqatdqyz.size() > 0) {
                // Records are indexed by the joined ACCNBR, CLTNAM and TRSAMT text, with STSCOD as
                // the code and ERRDSP as the message.
                Map<String, CMBEBBankResponse> detailStatusMap = getIndividualDetailStatus(ntqatdqyz);
                for (PaymentInfo info : paymentInfos) {
                    // The key must equal the bank's text exactly: account "123", name "N" and an
                    // amount printing as "10.00" give "12310.00"… more precisely "123N10.00",
                    // which misses if TRSAMT reads "10.0". Two payments sharing all three values
                    // get the same record.
                    String key = info.getIncomeAccNo() + info.getIncomeAccName() + info.getAmount().toString();
                    CMBEBBankResponse bankResponse = detailStatusMap.get(key);
                    // Unmatched payments are skipped and keep their existing state; no
                    // without-status marking is done for them here.
                    if (null == bankResponse) {
                        continue;
                    } else {
                        // STSCOD "S" is matched ignoring case but "F" below is case-sensitive.
                        if ("S".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager
                                    .loadKDString("交易成功",
                                            "CMB_DC_QueryPayParser_1","ebg-aqap-banks-cmb-dc",new Object[0]), ResManager
                                    .loadKDString("银行处理成功",
                                            "CMB_DC_QueryPayParser_7","ebg-aqap-banks-cmb-dc",new Object[0]), bankResponse.getResponseMessage());
                        } else if ("F".equals(bankResponse.getResponseCode())) {
                            // With the agent fail-to-success setting on, a failed detail is
                            // recorded as SUCCESS. Its message is the template with ERRDSP put in
                            // place of %s, and the detail sequence id is copied into the "refund"
                            // field.
                            if (BankBusinessConfig.isAgentFailStatusToSuccess() ) {
                                EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager
                                        .loadKDString("交易成功",
                                                "CMB_DC_QueryPayParser_1","ebg-aqap-banks-cmb-dc",new Object[0]), response.getResponseCode(),
                                        String.format(ResManager.loadKDString("%s，银企将交易失败修改为交易成功",
                                                "CMB_DC_QueryPayParser_10","ebg-aqap-banks-cmb-dc",new Object[0]),
                                                bankResponse.getResponseMessage()));
                                PaymentInfoSysFiled.set(info, "refund", info.getBankDetailSeqId());
                            } else {
                                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, ResManager
                                        .loadKDString("交易失败",
                                                "CMB_DC_QueryPayParser_2","ebg-aqap-banks-cmb-dc",new Object[0]), response.getResponseCode(),
                                        bankResponse.getResponseMessage());
                            }
                        } else if ("I".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            // STSCOD "I" keeps the payment SUBMITED with ERRDSP as the message.
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", "",
                                    bankResponse.getResponseMessage());
                        } else {
                            // Any other code gives UNKNOWN; "C" shows the revocation text, while
                            // every other code shows ERRDSP.
                            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "",
                                    bankResponse.getResponseCode(), "C".equals(bankResponse.getResponseCode()) ?
                                            ResManager.loadKDString("撤销",
                                                    "CMB_DC_QueryPayParser_9","ebg-aqap-banks-cmb-dc",new Object[0]) :
                                            bankResponse.getResponseMessage());
                        }
                    }
                }
            } else {
                // A success header with no NTQATDQYZ records leaves every payment without status.
                EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                                .loadKDString("银行没有返回具体信息。",
                                        "CMB_DC_QueryPayParser_0","ebg-aqap-banks-cmb-dc",new Object[0]),
                        response.getResponseCode(), response.getResponseMessage());
            }
        } else {
            // A non-"0" header code leaves every payment without status.
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                            .loadKDString("银行返回不确定状态码请联系银行处理。 ",
                                    "CMB_DC_QueryPayParser_4","ebg-aqap-banks-cmb-dc",new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * Builds the account-name-amount key by string joining, so a missing element becomes the text
     * "null" in it. Only STSCOD and ERRDSP are kept, and a duplicate key keeps the last record.
     */
    private static Map<String, CMBEBBankResponse> getIndividualDetailStatus(List<Element> ntagprtnzs) {
        Map<String, CMBEBBankResponse> result = Maps.newHashMapWithExpectedSize(16);
        for (Element node : ntagprtnzs) {
            String accNbr = JDomUtils.getChildText(node, "ACCNBR");
            String cltNam = JDomUtils.getChildText(node, "CLTNAM");
            String trsAmt = JDomUtils.getChildText(node, "TRSAMT");
            String key = accNbr + cltNam + trsAmt;
            String stsCod = JDomUtils.getChildText(node, "STSCOD");

            String errDsp = JDomUtils.getChildText(node, "ERRDSP");

            CMBEBBankResponse response = new CMBEBBankResponse();
            response.setResponseCode(stsCod);
            response.setResponseMessage(errDsp);
            result.put(key, response);
        }
        return result;
    }


    /**
     * @param paymentInfos
     * @param rspStr
     * @description 中企代付明细交易结果查询（批量）
     */
    public static void parseQueryBatchIndividualDetail(List<PaymentInfo> paymentInfos, String rspStr) throws EBServiceException {
        // Matches NTAGCDTLY1 records to payments by the bank serial number, padded to the sequence
        // format the reply uses, and decodes with the RequestContextUtils charset.
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            // 交易流程成功
            List<Element> ntagcdtlys = root.getChildren("NTAGCDTLY1");
            // An empty list marks every payment without status, but execution then continues; the
            // map built below is empty, so every lookup misses and nothing further is changed.
            if (ntagcdtlys.size() < 1 || ntagcdtlys == null) {
                EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                                .loadKDString("银行没有返回具体信息。",
                                        "CMB_DC_QueryPayParser_0","ebg-aqap-banks-cmb-dc",new Object[0]),
                        response.getResponseCode(), response.getResponseMessage());
            }
            Map<String, CMBEBBankResponse> detailStatusMap = getSalaryDetailFinStatus(ntagcdtlys);
            for (PaymentInfo info : paymentInfos) {
                // The serial number is parsed as an int and zero-padded to eight digits to match
                // TRXSEQ, e.g. "15" becomes "00000015". A null or non-numeric serial makes
                // Integer.parseInt throw NumberFormatException.
                String key = String.format("%08d", Integer.parseInt(info.getBankSerialNo()));
                CMBEBBankResponse bankResponse = detailStatusMap.get(key);
                // Payments without a matching record are skipped and keep their previous state.
                if (bankResponse == null) {
                    continue;
                }
                // STSCOD "S" gives SUCCESS, "E" FAIL, "A" or "I" SUBMITED and anything else
                // UNKNOWN, each keeping the raw STSCOD as code and ERRDSP as message.
                if ("S".equalsIgnoreCase(bankResponse.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                } else if ("E".equalsIgnoreCase(bankResponse.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                } else if ("A".equalsIgnoreCase(bankResponse.getResponseCode()) || "I".equalsIgnoreCase(bankResponse.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                } else {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                }
            }
        } else {
            // A non-"0" header code leaves every payment without status.
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos, ResManager
                            .loadKDString("银行返回不确定状态码请联系银行处理。 ",
                                    "CMB_DC_QueryPayParser_4","ebg-aqap-banks-cmb-dc",new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * Keys each record by TRXSEQ; the locals named reqsts and rtnflg actually hold STSCOD and
     * ERRDSP, which become the response code and message. A repeated TRXSEQ keeps the last record.
     */
    private static Map<String, CMBEBBankResponse> getSalaryDetailFinStatus(List<Element> ntagprtnzs) throws EBServiceException {
        Map<String, CMBEBBankResponse> result = Maps.newHashMapWithExpectedSize(16);
        for (Element node : ntagprtnzs) {
            String trxseq = JDomUtils.getChildText(node, "TRXSEQ");
            String reqsts = JDomUtils.getChildText(node, "STSCOD");
            String rtnflg = JDomUtils.getChildText(node, "ERRDSP");
            CMBEBBankResponse response = new CMBEBBankResponse();
            response.setResponseCode(reqsts);
            response.setResponseMessage(rtnflg);
            result.put(trxseq, response);
        }
        return result;
    }

}
