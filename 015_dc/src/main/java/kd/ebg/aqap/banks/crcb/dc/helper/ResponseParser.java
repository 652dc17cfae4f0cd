/*
 * Turns bank response maps, already parsed from the bank's message body, into balances, payment
 * status maps, transaction detail records and payment states. submitPaymentMessage and
 * queryPaymentMessage flatten the res rows into a map with a status key. parserPaymentMessage
 * reads that status key and sets the state of the first PaymentInfo. For batch salary payments,
 * submitSalaryMessage or submitQuerySalaryMessage build the map, and parserSalaryMessage matches
 * its rows back to each PaymentInfo by receiving account, amount and explanation.
 * parserDeatilsMessage parses the raw response string itself through JDOMHelper.getBodyData. The
 * methods share no state apart from the static logger.
 */
package kd.ebg.aqap.banks.crcb.dc.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;

public class ResponseParser {
    /**
     * One static logger serves every method; parse failures are logged at info level before they
     * are rethrown.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseParser.class);

    /**
     * Reads balances from the first res row, and reqNo picks the field layout. With CL0013 the
     * account number comes from the accNo argument, current and available balance both come from
     * the single balance field, and no balance time is set. With CL0003 every account field comes
     * from the row and the balance time is set. With any other reqNo an empty BalanceInfo is
     * returned. It returns null when map is empty, retCode does not match or res is empty; map
     * itself must be non-null because isEmpty is called on it.
     */
    public static BalanceInfo parserBalanceMessage(Map<String, Object> map, final String accNo, final String reqNo) {
        if (!map.isEmpty()) {
            try {
                // A missing retCode becomes "", which fails this comparison and leads to the log
                // branch; the method then returns null.
                if (StringUtils.equals("00000000", (map.get("retCode") == null ? "" : map.get("retCode").toString()))) {
                    // If res is absent, resList is null and isEmpty throws a NullPointerException,
                    // which the catch below rethrows as a service exception.
                    List<Map<String, Object>> resList = (List) map.get("res");
                    if (resList.isEmpty()) {
                        return null;
                    }
                    // The loop body always returns, so only the first row is used; with two rows,
                    // the second is ignored.
                    for (int i = 0, j = resList.size(); i < j; i++) {
                        Map<String, Object> r = resList.get(i);
                        BalanceInfo balanceInfo = new BalanceInfo();
                        BankAcnt acnt = new BankAcnt();
                        if (StringUtils.equals("CL0013", reqNo)) {
                            acnt.setAccName(r.get("accName") == null ? "" : r.get("accName").toString());
                            acnt.setAccNo(accNo);
                            balanceInfo.setBankAcnt(acnt);
                            // The balance text goes straight into new BigDecimal, so a non-numeric
                            // value throws NumberFormatException, which is caught and rethrown as
                            // a service exception.
                            balanceInfo.setCurrentBalance(r.get("balance") == null ? new BigDecimal(0) : new BigDecimal(r.get("balance").toString()));
                            // Currency falls back to "01" when O1CRTP is absent, the same default
                            // the CL0003 branch and the detail parser use.
                            balanceInfo.setBankCurrency(r.get("O1CRTP") == null ? "01" : r.get("O1CRTP").toString());
                            balanceInfo.setAvailableBalance(r.get("balance") == null ? new BigDecimal(0) : new BigDecimal(r.get("balance").toString()));
                        } else {
                            if (StringUtils.equals("CL0003", reqNo)) {
                                acnt.setAccNo(r.get("O1ACNO") == null ? "" : r.get("O1ACNO").toString());
                                acnt.setAccName(r.get("O1CUNM") == null ? "" : r.get("O1CUNM").toString());
                                acnt.setBankName(r.get("O1OPPL") == null ? "" : r.get("O1OPPL").toString());
                                balanceInfo.setBankAcnt(acnt);
                                balanceInfo.setBankCurrency(r.get("O1CRTP") == null ? "01" : r.get("O1CRTP").toString());
                                // The balance time is the moment of parsing, not a value sent by
                                // the bank.
                                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                                balanceInfo.setCurrentBalance(r.get("O1ACBL") == null ? new BigDecimal(0) : new BigDecimal(r.get("O1ACBL").toString()));
                                balanceInfo.setAvailableBalance(r.get("O1KYYE") == null ? new BigDecimal(0) : new BigDecimal(r.get("O1KYYE").toString()));
                            }
                        }
                        return balanceInfo;
                    }
                } else {
                    logger.info("解析余额map为空");
                }
            } catch (Exception e) {
                logger.info("解析余额报文出错", e);
                // Any failure inside the try is wrapped in a service exception with the localized
                // key ResponseParser_0, and the original exception is kept as the cause.
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析余额报文出错", "ResponseParser_0", "ebg-aqap-banks-crcb-dc", new Object[0]), e);

            }
        }
        return null;
    }


    /**
     * Flattens a payment submit response into one map. Each res row overwrites the same keys, so
     * with several rows the last row wins. A null map gives an empty map. A non-matching retCode
     * gives a map that holds only retCode and errorMsg.
     */
    public static Map<String, Object> submitPaymentMessage(Map<String, Object> map) {
        Map<String, Object> resMap = new HashMap<>();
        if (map != null) {
            try {
                if (StringUtils.equals("00000000", (map.get("retCode") == null ? "" : map.get("retCode").toString()))) {
                    List<Map<String, Object>> resList = (List) map.get("res");
                    if (resList != null) {
                        for (Map<String, Object> s : resList) {
                            // Values are copied as Object without conversion; balance defaults to
                            // the string "0" while the other fields default to "".
                            resMap.put("balance", (s.get("O1ZHYE") != null ? s.get("O1ZHYE") : "0"));
                            resMap.put("respStatus", (s.get("O1JYYD") != null ? s.get("O1JYYD") : ""));
                            resMap.put("serialNo", (s.get("O1TLSQ") != null ? s.get("O1TLSQ") : ""));
                            resMap.put("status", (s.get("O1JYZT") != null ? s.get("O1JYZT") : ""));
                            resMap.put("remark", s.get("O1ZTMS") != null ? s.get("O1ZTMS") : "");
                            resMap.put("reasonContent", s.get("O1SBYY") != null ? s.get("O1SBYY") : "");
                        }
                    }
                }else{
                    logger.info("解析付款map为空");
                }
            } catch (Exception e) {
                logger.info("解析付款报文出错", e);
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析付款报文出错", "ResponseParser_1", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
            }
            // These two keys are written after the try, so the caller gets them whether or not
            // retCode matched.
            resMap.put("retCode", map.get("retCode"));
            resMap.put("errorMsg", map.get("errorMsg"));
        }
        return resMap;
    }

    /**
     * Flattens a payment query response. The status is read from an O1STT key matched without
     * regard to case, and the last row wins. When retCode does not match, no status key is written
     * at all.
     */
    public static Map<String, Object> queryPaymentMessage(Map<String, Object> map) {
        Map<String, Object> resMap = new HashMap<>();
        if (map != null) {
            try {
                if (StringUtils.equals("00000000", (map.get("retCode") == null ? "" : map.get("retCode").toString()))) {
                    List<Map<String, Object>> resList = (List) map.get("res");
                    // The preset "99" means a matching retCode with a missing or empty res still
                    // reports status 99.
                    resMap.put("status", "99");
                    if (resList != null) {
                        for (Map<String, Object> s : resList) {
                            // A row that has no key matching O1STT reports "99".
                            Object value = "99";
                            // The entries are scanned instead of calling get so that a key such as
                            // o1stt or O1Stt also matches; the first match stops the scan.
                            for (Map.Entry<String, Object> entry : s.entrySet()) {
                                String propertyName = entry.getKey();
                                if ("O1STT".equalsIgnoreCase(propertyName)) {
                                    value = entry.getValue();
                                    break;
                                }
                            }
                            resMap.put("status", value);
                            // Unlike the submit response, remark and reasonContent come from
                            // O1HTCD and O1HTMG here.
                            resMap.put("remark", s.get("O1HTCD") != null ?  s.get("O1HTCD") : "");
                            resMap.put("reasonContent", s.get("O1HTMG") != null ? s.get("O1HTMG") : "");
                        }
                    }
                }else{
                    logger.info("解析查询付款map为空");
                }

            } catch (Exception e) {
                logger.info("解析查询付款报文出错", e);
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析查询付款报文出错", "ResponseParser_2", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
            }
            resMap.put("retCode", map.get("retCode"));
            resMap.put("errorMsg", map.get("errorMsg"));
        }
        return resMap;
    }

    /**
     * Builds one DetailInfo for each row in every resDatas list under res. rspStr must be
     * non-null. An empty string, or one starting with "-1", returns an empty list without parsing.
     * The account name, number and bank name on each record come from bqst.getAcnt().
     */
    public static List<DetailInfo> parserDeatilsMessage(BankDetailRequest bqst,String rspStr) {
        if (rspStr.equals("")||rspStr.startsWith("-1")) {
            return new ArrayList<>();
        }
        // The body map must carry retCode, because the logging below calls toString on it outside
        // the try block.
        Map<String, Object> map = JDOMHelper.getBodyData(rspStr);
        BankAcnt paramBankAcnt = bqst.getAcnt();
        logger.info("====map=======" + map.get("retCode").toString() +"==="+ map.size());
        // infos gathers records from all res entries in order, and countMap counts how often each
        // receipt number has been issued during this call.
        List<DetailInfo> infos = new ArrayList<>(16);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        if (map != null) {
            try {
                logger.info("====retCode=======" + map.get("retCode").toString());
                if(StringUtils.equals("00000000",map.get("retCode").toString())){
                    List<Map<String, Object>> resList = (List) map.get("res");
                    if(!resList.isEmpty()){
                        for (Map<String, Object> r : resList) {
                            List<Map<String, Object>>  resDatas=(List) r.get("resDatas");
                            if(resDatas!=null){
                                // Rows of every entry in res that carries resDatas are collected
                                // into one result list. The receipt counter is not reset here.
                                for (int i = 0, j = resDatas.size(); i < j; ++i) {
                                    Map<String, Object> d = resDatas.get(i);
                                    DetailInfo info = new DetailInfo();
                                    info.setAccName(paramBankAcnt.getAccName());
                                    info.setAccNo(paramBankAcnt.getAccNo());
                                    info.setBankName(paramBankAcnt.getBankName());
                                    // ThirdBankName is set from O2REKH here and set again from
                                    // O2NUBR further down, so the O2NUBR value is the one kept.
                                    info.setThirdBankName(d.get("O2REKH") == null ? "" : d.get("O2REKH").toString());
                                    info.setOppAccName(d.get("O2RENM") == null ? "" : d.get("O2RENM").toString());
                                    info.setOppAccNo(d.get("O2REAC") == null ? "" : d.get("O2REAC").toString());
                                    info.setOppBankName(d.get("O2REKH") == null ? "" : d.get("O2REKH").toString());
                                    // BankDetailNo is set again from UnionSeqNo at the end of the
                                    // row, so O2TLSQ does not survive.
                                    info.setBankDetailNo(d.get("O2TLSQ") == null ? "" : d.get("O2TLSQ").toString());
                                    // Direction comes from O2AMCD, trimmed and compared with the
                                    // configured IMPORT property. A match makes the row a credit;
                                    // anything else, including a missing O2AMCD, makes it a debit.
                                    // For example, O2NGAM "100.50" with a matching flag gives
                                    // credit 100.50 and debit 0.
                                    if (d.get("O2AMCD") != null && StringUtils.equals(PropertiesConstants.getValue("IMPORT"), d.get("O2AMCD").toString().trim())) {
                                        info.setCreditAmount(d.get("O2NGAM") == null ? new BigDecimal(0) : new BigDecimal(d.get("O2NGAM").toString()));
                                        info.setDebitAmount(new BigDecimal(0));
                                    } else {
                                        info.setDebitAmount(d.get("O2NGAM") == null ? new BigDecimal(0) : new BigDecimal(d.get("O2NGAM").toString()));
                                        info.setCreditAmount(new BigDecimal(0));
                                    }
                                    // O2TRDT must be eight digits in yyyyMMdd form; a missing
                                    // value or another layout throws, and the catch below turns
                                    // that into a service exception.
                                    info.setTransDate(LocalDate.parse(d.get("O2TRDT").toString(), DateTimeFormatter.ofPattern("yyyyMMdd")));
                                    if (d.get("O2TRDT") == null || d.get("O2TRTM") == null) {
                                        // This branch is reached only when O2TRTM is missing. It
                                        // uses the start of the O2TRDT day as the time.
                                        info.setTransTime(LocalDate.parse(d.get("O2TRDT").toString(), DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay());
                                    } else {
                                        // Date and time are joined and parsed as fourteen digits,
                                        // so O2TRTM must be exactly six digits (HHmmss), leading
                                        // zero included.
                                        info.setTransTime(LocalDateTime.parse(d.get("O2TRDT").toString() + d.get("O2TRTM").toString(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                                    }
                                    String cyrrency = d.get("O2CYTP") == null ? "01" : d.get("O2CYTP").toString();
                                    info.setCurrency(cyrrency);
                                    // A missing O2ACBL gives a balance of zero, not null.
                                    info.setBalance(d.get("O2ACBL") == null ? new BigDecimal(0) : new BigDecimal(d.get("O2ACBL").toString()));
                                    String desc = "";
                                    // If O2DESC is missing or empty, desc is built by string
                                    // concatenation of O2YOTU and O2SMCD, so a missing one of
                                    // those appears as the text "null".
                                    if (d.get("O2DESC") == null||d.get("O2DESC").toString().isEmpty()) {
                                        desc = d.get("O2YOTU") + "" + d.get("O2SMCD") + "";
                                    }else {
                                        desc = d.get("O2DESC").toString();
                                    }
                                    info.setThirdBankName(d.get("O2NUBR")==null ? "" : d.get("O2NUBR").toString());
                                    // postscript first holds O2YOTU, then is replaced by desc.
                                    // yotu keeps the raw O2YOTU for the KD@ check, while UseCn
                                    // receives desc.
                                    String postscript = d.get("O2YOTU") == null ? "" : d.get("O2YOTU").toString();
                                    String yotu=postscript;
                                    postscript=desc;
                                    // KDRetFlag is set only when O2YOTU contains KD@; other rows
                                    // carry no flag.
                                    if (!StringUtils.isEmpty(yotu) && yotu.contains("KD@")) {
                                        // Rows dated before the cutoff whose desc splits on the
                                        // fullwidth comma into more than two parts take the second
                                        // part, e.g. "a，b，c" gives "b". All other rows take the
                                        // text after the first KD@ in O2YOTU, e.g. "xxKD@123"
                                        // gives "123".
                                        Date trdt = DateUtil.string2Date(d.get("O2TRDT").toString(),"yyyyMMdd");
                                        Date spitDate=DateUtil.string2Date("20210924000000","yyyyMMddHHmmss");
                                        String[] descArr=desc.split("，");
                                        String bankDetailSeqId="";
                                        if (trdt.before(spitDate)&&descArr.length>2){
                                            bankDetailSeqId= descArr[1];
                                            System.out.println("========"+bankDetailSeqId);
                                        }else {
                                            try {
                                                bankDetailSeqId = yotu.substring(yotu.indexOf("KD@") + 3);
                                            }catch (Exception e){
                                                //截取失败时标识保持为空
                                            }
                                        }
                                        DetailSysFiled.set(info,"KDRetFlag", bankDetailSeqId);//KD@ 后为付款时生成的标识

                                    }
                                    // UseCn keeps desc as it is, KD@ included, whereas the
                                    // explanation below has it removed.
                                    info.setUseCn(postscript);
                                    String explanation= desc;
                                    // replace removes every occurrence, e.g. "rentKD@77" becomes
                                    // "rent77".
                                    if (explanation.contains("KD@")) {
                                        explanation = explanation.replace("KD@", "");
                                    }
                                    info.setExplanation(explanation);
                                    // O2TRDT, UnionSeqNo and O2NGAM must all be present, because
                                    // toString is called on each. The JSON is stored on the record
                                    // and also used to derive the receipt number.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("O2TRDT",d.get("O2TRDT").toString());
                                    jsonObject.put("UnionSeqNo",d.get("UnionSeqNo").toString());
                                    jsonObject.put("O2NGAM",d.get("O2NGAM").toString());
                                    info.setJsonMap(jsonObject.toString());
                                    info.setBankDetailNo(d.get("UnionSeqNo").toString());
                                    //处理付款回单号
                                    String jsonStr = jsonObject.toJSONString();

                                    // The account number for the receipt rule comes from the
                                    // request header, not from bqst.getAcnt(), which filled the
                                    // record's account fields.
                                    String accNo = bqst.getHeader().getAcnt().getAccNo();
                                    String transDate = LocalDateUtil.formatDate(info.getTransDate());
                                    // MatchRule derives the receipt number from the account
                                    // number, the formatted transaction date and the three-field
                                    // JSON.
                                    String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);

                                    // The first time a receipt number appears it is kept as is and
                                    // recorded with 0; later repeats get a four-digit suffix. For
                                    // example, three rows that all yield R become R, R-0001 and
                                    // R-0002.
                                    if (countMap.containsKey(receiptNo)) {
                                        int count = countMap.get(receiptNo);
                                        count = count + 1;
                                        countMap.put(receiptNo, count);
                                        receiptNo = receiptNo + "-" + String.format("%04d", count);
                                    } else {
                                        countMap.put(receiptNo, 0);
                                    }
                                    info.setReceiptNo(receiptNo);
                                    infos.add(info);

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while building records, such as a bad date or amount, discards the
                // partial list and is rethrown with key ResponseParser_3.
                logger.info("解析交易明细报文出错", e);
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析交易明细报文出错", "ResponseParser_3", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
            }
        } else {
            // This branch is reached only when getBodyData returned null; the logging above would
            // already have thrown in that case.
            logger.info("获取交易明细数据为空");
        }
        return infos;
    }
    /**
     * Sets the state of paymentInfoArray[0] only, and the array must not be empty because element
     * 0 is read before the length check. A null or "-1" rps sets UNKNOWN with code -1. A map with
     * a matching retCode is judged by its status key. A map with any other retCode sets FAIL. A
     * null or empty map leaves the payment untouched.
     */
    public static void parserPaymentMessage(final PaymentInfo[] paymentInfoArray, final String rps, final Map<String, Object> map) {
        BankResponse response = new BankResponse();
        if (map != null) {
            // getOrDefault supplies "" only when the key is absent. A key that is present with a
            // null value stays null, and a value that is not a String makes the cast throw.
            response.setResponseCode((String) map.getOrDefault("retCode", ""));
            response.setResponseMessage((String) map.getOrDefault("errorMsg", ""));
        }
        PaymentInfo paymentInfo = paymentInfoArray[0];
        // rps is the raw response text; null or "-1" ends the method after setting UNKNOWN,
        // without reading the map.
        if (rps == null || rps.equals("-1")) {
            response.setResponseCode("-1");
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
            return;
        }
        // With a null or empty map nothing below runs, so no state is set apart from the rps check
        // above.
        if (paymentInfoArray.length > 0 && map != null && map.size() > 0) {
            paymentInfo = paymentInfoArray[0];
            if (map.get("retCode") != null && StringUtils.equals("00000000", map.get("retCode").toString())) {
                // The status key must be present here. queryPaymentMessage always writes it when
                // retCode matches, but submitPaymentMessage writes it only when res has rows.
                if (StringUtils.equals("90", map.get("status").toString())) {
                    // 交易成功
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "SUCCESS", response.getResponseCode(), response.getResponseMessage());
                } else if (StringUtils.equals("50", map.get("status").toString()) || StringUtils.equals("00", map.get("status").toString()) || StringUtils
                        .equals("10", map.get("status").toString()) || StringUtils.equals("20", map.get("status").toString()) || StringUtils
                        .equals("21", map.get("status").toString())) {
                    // 交易已提交
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());
                } else if (StringUtils.equals("94", map.get("status").toString()) || StringUtils.equals("91", map.get("status").toString()) || StringUtils
                        .equals("93", map.get("status").toString()) || StringUtils.equals("01", map.get("status").toString()) || StringUtils
                        .equals("11", map.get("status").toString()) || StringUtils.equals("12", map.get("status").toString()) || StringUtils
                        .equals("52", map.get("status").toString()) || StringUtils.equals("51", map.get("status").toString())) {
                    // 交易失败
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());
                } else {
                    // 其他状态按已提交处理
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, response.getResponseMessage(), response.getResponseCode(), response.getResponseMessage());
                }
            } else {
                // Any retCode other than 00000000, including a missing one, marks the payment FAIL
                // and uses errorMsg as the reason.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, response.getResponseMessage(), response.getResponseCode(), response.getResponseMessage());
            }
        }
    }//******代发交易******//

    /**
     * Flattens a batch payment submit response with the same last-row-wins rule as
     * submitPaymentMessage. Two differences: any non-matching retCode, including a missing one,
     * throws instead of being logged, and the reason goes under msg with no balance key. There is
     * no try block, so other exceptions propagate unwrapped.
     */
    public static Map<String, Object> submitSalaryMessage(Map<String, Object> map) {
        Map<String, Object> resMap = new HashMap<>();
        if (map != null) {
            if (StringUtils.equals("00000000", (map.get("retCode") == null ? "" : map.get("retCode").toString()))) {
                List<Map<String, Object>> resList = (List) map.get("res");
                if (resList != null) {
                    for (Map<String, Object> s : resList) {
                        resMap.put("respStatus", (s.get("O1JYYD") != null ? s.get("O1JYYD") : ""));
                        resMap.put("serialNo", (s.get("O1TLSQ") != null ? s.get("O1TLSQ") : ""));
                        resMap.put("status", (s.get("O1JYZT") != null ? s.get("O1JYZT") : ""));
                        resMap.put("remark", (s.get("O1ZTMS") != null ? s.get("O1ZTMS") : ""));
                        resMap.put("msg", (s.get("O1SBYY") != null ? s.get("O1SBYY") : ""));
                    }
                }
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回非正常的状态码", "ResponseParser_4", "ebg-aqap-banks-crcb-dc", new Object[0]));
            }

            resMap.put("retCode", map.get("retCode"));
            resMap.put("errorMsg", map.get("errorMsg"));
        }
        return resMap;
    }

    /**
     * Flattens a batch payment query response using the O1BKRM and O2 fields. It also passes the
     * raw res list through so that parserSalaryMessage can match rows to individual payments.
     */
    public static Map<String, Object> submitQuerySalaryMessage(Map<String, Object> map) {
        Map<String, Object> resMap = new HashMap<>();
        if (map != null) {
            if (StringUtils.equals("00000000", (map.get("retCode") == null ? "" : map.get("retCode").toString()))) {
                List<Map<String, Object>> resList = (List) map.get("res");
                if (resList != null) {
                    for (Map<String, Object> s : resList) {
                        resMap.put("respStatus", (s.get("O1BKRM") != null ? s.get("O1BKRM") : ""));
                        resMap.put("serialNo", (s.get("O2TLSQ") != null ? s.get("O2TLSQ") : ""));
                        resMap.put("status", (s.get("O2JYZT") != null ? s.get("O2JYZT") : ""));
                        resMap.put("remark", (s.get("O2STT") != null ? s.get("O2STT") : ""));
                        resMap.put("msg", (s.get("msg") != null ? s.get("msg") : ""));
                    }
                }
            } else if (!StringUtils.equals("EBCBE017", String.valueOf(map.get("retCode")))) {
                // EBCBE017 (no such batch) goes on to parserSalaryMessage, which fails the batch's payments.
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回非正常的状态码", "ResponseParser_4", "ebg-aqap-banks-crcb-dc", new Object[0]));
            }

            resMap.put("retCode", map.get("retCode"));
            resMap.put("errorMsg", map.get("errorMsg"));
            // res is put in as the same object reference; parserSalaryMessage reads resDatas from
            // it.
            resMap.put("res", map.get("res"));
        }
        return resMap;
    }
    /**
     * Sets a state on every PaymentInfo in the batch. A response whose res rows carry resDatas is
     * matched item by item. A response without them is judged by one batch-level state. A null or
     * "-1" rps marks every payment UNKNOWN. A null or empty map, or an empty array, sets nothing.
     */
    public static void parserSalaryMessage(final PaymentInfo[] paymentInfoArray, final String rps, final Map<String, Object> map) {
        BankResponse response = new BankResponse();
        if (map != null) {
            response.setResponseCode((String) map.getOrDefault("retCode", ""));
            response.setResponseMessage((String) map.getOrDefault("errorMsg", ""));
        }
        if (rps == null || rps.equals("-1")) {
            for (PaymentInfo paymentInfo : paymentInfoArray) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
            }
            return;
        }
        if (paymentInfoArray.length > 0 && map != null && map.size() > 0) {
            // 结果集的key为 收款账号+金额+用途
            List<Map<String, Object>> resObj = (List<Map<String, Object>>) map.get("res");
            // Concatenation turns a missing retCode into the text "null", so it can never equal
            // EBCBE017.
            String retCode = map.get("retCode") + "";
            Map<String, String[]> payResMap = new HashMap<>();
            // state stays "99" unless a batch-level row is read from a res that holds exactly one
            // row.
            String state = "99";
            String payMsg = "";
            // isPayQuery decides how an unmatched payment is treated. When it is false the
            // response had item rows and an unmatched payment becomes UNKNOWN; when it is true the
            // batch-level state applies.
            boolean isPayQuery = false;

            if (resObj != null) {
                try {
                    for (Map<String, Object> map1 : resObj) {
                        // The first row without resDatas ends the scan. Its O1JYZT and O1ZTMS are
                        // used only when res has exactly one row, so with two rows state stays
                        // "99".
                        if (map1.get("resDatas") == null) {
                            isPayQuery = true;
                            if (resObj != null&&resObj.size() == 1) {
                                state = map1.get("O1JYZT") + ""; //返回单个的信息
                                payMsg = map1.get("O1ZTMS") + ""; //返回单个的信息
                            }
                            break;
                        } else {
                            //付款时返回
                            List<Map<String, Object>> resDatas = (List<Map<String, Object>>) map1.get("resDatas");
                            // Each item field is cast to String, so a non-String value throws
                            // ClassCastException, and a missing O2JYBZ makes contains throw; both
                            // are rethrown with key ResponseParser_5.
                            for (Map<String, Object> resData : resDatas) {
                                System.out.println("======" +resData.toString());
                                String jyjg = (String) resData.get("O2JYJG");
                                String msg = (String) resData.get("msg");
                                String skzh = (String) resData.get("O2SKZH");
                                String jyje = (String) resData.get("O2JYJE");
                                String jybz = (String) resData.get("O2JYBZ");
                                // When the remark contains the marker text, only the part before
                                // the first "pay" is kept, e.g. "AB<marker>payCD" becomes
                                // "AB<marker>", so that it matches the explanation stored on the
                                // payment.
                                if(jybz.contains("20210714")&& jybz.split("pay").length>0){
                                    jybz=jybz.split("pay")[0]; //处理jybz 脏数据现象
                                }
                                // The key is receiving account + amount + remark, e.g. "622" +
                                // "100.00" + "wage" gives "622100.00wage". Two items with the same
                                // key overwrite each other, so payments that share all three
                                // fields get the same result.
                                payResMap.put(skzh + jyje + jybz, new String[]{jyjg, msg});

                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("解析付款结果报文出错", e);
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析付款结果报文出错", "ResponseParser_5", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
                }
            } else {
                isPayQuery = true;
            }
            for (PaymentInfo paymentInfo : paymentInfoArray) {
                // This key must equal the bank's key character for character; the string form of
                // getAmount() has to match the O2JYJG item's O2JYJE text exactly, or the payment
                // falls to the unmatched branch.
                String key = paymentInfo.getIncomeAccNo() + paymentInfo.getAmount() + paymentInfo.getExplanation();
                System.out.println("====提取==key:"+key);
                // A matched item is judged by its O2JYJG code: "0" gives SUCCESS, "2" gives
                // SUBMITED with the code written as "code:msg", and any other code gives UNKNOWN
                // with the bank's code and message.
                if (payResMap.containsKey(key) && payResMap.get(key).length >= 2) {
                    String[] resArr = payResMap.get(key);
                    //支付状态
                    logger.info("================= status =========== " + resArr[0] + "," + resArr[1]);
                    if (StringUtils.equals("91", state)) {
                        response.setResponseCode(resArr[0]);
                        response.setResponseMessage(resArr[1]);
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());
                    } else if (StringUtils.equals("0", resArr[0])) {
                        //交易成功
                        response.setResponseCode("0");
                        response.setResponseMessage("SUCCESS");
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "SUCCESS", response.getResponseCode(), response.getResponseMessage());

                    } else if (StringUtils.equals("2", resArr[0])) {
                        //交易已提交
                        response.setResponseCode(resArr[0] + ":" + resArr[1]);
                        response.setResponseMessage(resArr[1]);
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());

                    } else {
                        //交易未确认
                        response.setResponseCode(resArr[0]);
                        response.setResponseMessage(resArr[1]);
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
                    }
                } else {
                    //未取到结果
                    if (!isPayQuery) {
                        // The response had item rows but none matched this payment, so it becomes
                        // UNKNOWN with the whole response's retCode and errorMsg.
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
                    } else {
                        // EBCBE017 is checked first, then state. A state outside 50, 90, 91 and 99
                        // sets nothing on the payment.
                        if (StringUtils.equals("EBCBE017", retCode)) { //查询:交易不存在，银行返回码为 EBCBE017,需要判断为交易失败
                            response.setResponseCode(retCode);
                            response.setResponseMessage(ResManager.loadKDString("交易序列号不存在", "ResponseParser_6", "ebg-aqap-banks-crcb-dc", new Object[0]));
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());

                        } else if ("50".equals(state) || (map.containsKey("status") && StringUtils.equals("50", map.get("status").toString()))) {
                            //交易已提交
                            response.setResponseCode(state);
                            // This branch is reached either because the single-row O1JYZT was 50
                            // or because the status key from submitQuerySalaryMessage was 50. In
                            // the second case state is still "99", so that becomes the code.
                            response.setResponseMessage(payMsg);
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());

                        } else if ("90".equals(state)) {
                            //交易成功
                            response.setResponseCode(state);
                            response.setResponseMessage(payMsg);
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "SUCCESS", response.getResponseCode(), response.getResponseMessage());

                        } else if ("91".equals(state)) {
                            //交易失败
                            response.setResponseCode(state);
                            response.setResponseMessage(payMsg);
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());

                        } else if ("99".equals(state)) {
                            //交易未确认
                            response.setResponseCode("99");
                            response.setResponseMessage(ResManager.loadKDString("交易未确认", "ResponseParser_7", "ebg-aqap-banks-crcb-dc", new Object[0]));
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
                        }
                    }
                }
            }

        }
    }}
