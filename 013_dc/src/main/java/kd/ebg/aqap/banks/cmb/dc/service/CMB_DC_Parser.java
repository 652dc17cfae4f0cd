/*
 * Turns the bank's XML replies into framework objects: parseINFO reads the INFO header's return
 * code and error message, and parseDetails builds one DetailInfo for each NTQTSINFZ record of a
 * transaction-detail reply. The detail records carry no currency, so parseDetails first fetches
 * the account's currency through a balance query. It then rejects the whole reply unless the
 * header code is "0". Each record's amounts, counterparty, KD markers, summary, time, transfer
 * type and structured JSON are filled in. A per-call map of receipt numbers adds a counted suffix
 * to repeats, so the details from one reply get distinct receipt numbers.
 */
package kd.ebg.aqap.banks.cmb.dc.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.detail.CurrencyImpl;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMB_DC_Parser {

    private static Logger logger = LoggerFactory.getLogger(CMB_DC_Parser.class);

    /**
     * 解析INFO，包含状态码以及状态信息
     * @param root
     * @return
     */
    public static BankResponse parseINFO(Element root) {
        // Reads INFO without checking for it, so the root must have an INFO child; RETCOD is
        // passed through as is, while an empty or missing ERRMSG becomes an empty message rather
        // than null.
        BankResponse response = new BankResponse();
        Element info = root.getChild("INFO");
        String errorMessage = info.getChildTextTrim("ERRMSG");
        String returnCode = info.getChildTextTrim("RETCOD");
        response.setResponseCode(returnCode);
        if (StringUtils.isEmpty(errorMessage)) {
            response.setResponseMessage("");
        } else {
            response.setResponseMessage(errorMessage);
        }
        return response;
    }

    /**
     * 解析交易明细
     * @param rqst
     * @param rspStr
     * @return
     */
    public static List<DetailInfo> parseDetails(BankDetailRequest rqst, String rspStr) {
        // 交易明细不返回账户币种，因此需要查询接口获取
        CurrencyImpl balanceImpl = new CurrencyImpl();
        // The balance request covers just the detail request's account and reuses its header; the
        // currency is taken from the first balance returned, so this relies on the balance reply
        // holding at least one entry.
        BankBalanceRequest balanceRqst = new BankBalanceRequest();
        balanceRqst.setHeader(rqst.getHeader());
        balanceRqst.setBankAcntList(Lists.newArrayList(rqst.getHeader().getAcnt()));
        EBBankBalanceResponse balanceRsp = balanceImpl.balance(balanceRqst);
        String bankCurrency = balanceRsp.getBalances().get(0).getBankCurrency();

        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        // Any header code other than "0" aborts the parse with an exception carrying the bank's
        // code and message, so no partial detail list is ever returned.
        BankResponse headRsp = parseINFO(root);
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("招行响应码:%1$s;出错原因为:%2$s", "CMB_DC_Parser_5", "ebg-aqap-banks-cmb-dc",
                             new Object[0]), new Object[]{headRsp.getResponseCode(), headRsp.getResponseMessage()});
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // 用于防止交易流水的幂等，相同的交易流水不能生成相同的数据
        List<DetailInfo> detailList = new ArrayList<>(16);
        // Counts how many times each base receipt number has already appeared in this reply; the
        // map lives only for this call, so suffixes start again at each parse.
        Map<String, Integer> countMap = new HashMap<>(16);

        List<Element> ntqtsinfzs = root.getChildren("NTQTSINFZ");
        for (int i = 0; i < ntqtsinfzs.size(); i++) {
            Element ntqtsinfz = ntqtsinfzs.get(i);
            // 交易日期
            String dateStr = ntqtsinfz.getChildTextTrim("ETYDAT");
            // 交易时间
            String timeStr = ntqtsinfz.getChildTextTrim("ETYTIM");
            // 摘要说明1
            String explanation1 = ntqtsinfz.getChildTextTrim("NARYUR");
            // 借方发生额
            String creditAmountStr = ntqtsinfz.getChildTextTrim("TRSAMTD");
            // 贷方发生额
            String debitAmountStr = ntqtsinfz.getChildTextTrim("TRSAMTC");
            // 发生额方向
            String amtcdr = ntqtsinfz.getChildTextTrim("AMTCDR");
            // 余额
            String balanceStr = ntqtsinfz.getChildTextTrim("TRSBLV");
            // 用途
            String useCnStr = JDomUtils.getChildTextNullAsBlank(ntqtsinfz, "NUSAGE");
            // 一点接入交易编号
            String yurref = ntqtsinfz.getChildTextTrim("YURREF");

            // 摘要说明2
            String explanation2 = ntqtsinfz.getChildTextTrim("BUSNAR");
            // 对方账号
            String oppAccNo = ntqtsinfz.getChildTextTrim("RPYACC");
            // 对方户名
            String oppAccName = ntqtsinfz.getChildTextTrim("RPYNAM");
            // 对方开户行
            String oppAccBank = ntqtsinfz.getChildTextTrim("RPYBNK");
            // 当账号余额不足，走子母账户转账的时候
            String groupAccNo = ntqtsinfz.getChildTextTrim("GSBACC");

            String groupAccName = ntqtsinfz.getChildTextTrim("GSBNAM");
            // 招行流水号
            String refnbr = ntqtsinfz.getChildTextTrim("REFNBR");
            // 交易代码
            String trscod = ntqtsinfz.getChildTextTrim("TRSCOD");
            // 交易分类，以ZH开头表明为子母账户
            String trsanl = ntqtsinfz.getChildTextTrim("TRSANL");
            // 交易名称
            String businessName = ntqtsinfz.getChildTextTrim("BUSNAM");

            DetailInfo detail = new DetailInfo();
            detail.setCurrency(bankCurrency);
            detail.setBusType(businessName);
            // A non-empty TRSAMTC fills the credit amount and zeroes the debit; only when it is
            // empty does TRSAMTD fill the debit and zero the credit; if both are present TRSAMTD
            // is ignored, and if both are empty the whole parse aborts.
            if (!StringUtils.isEmpty(debitAmountStr)) {
                detail.setCreditAmount(new BigDecimal(debitAmountStr));
                detail.setDebitAmount(ParserUtils.ZERO);
            } else if (!StringUtils.isEmpty(creditAmountStr)) {
                detail.setDebitAmount(new BigDecimal(creditAmountStr));
                detail.setCreditAmount(ParserUtils.ZERO);
            } else {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("招行返回的交易金额为空,TRSAMTD=null,TRSAMTC=null", "CMB_DC_Parser_2", "ebg-aqap-banks-cmb-dc",
                                new Object[0]));
            }

            // 处理子母账户转活期账户的情况
            if (StringUtils.isEmpty(groupAccNo)) {
                // With no GSBACC the counterparty comes from RPYACC, RPYNAM and RPYBNK; otherwise
                // the GSB account and name replace it and the bank name is set empty.
                detail.setOppAccNo(oppAccNo);
                detail.setOppAccName(oppAccName);
                detail.setOppBankName(oppAccBank);
            } else {
                detail.setOppAccNo(groupAccNo);
                detail.setOppAccName(groupAccName);
                detail.setOppBankName("");
            }

            // 如果一点接入交易编号包含KD_，则是一点接入生成的，
            // 需要设置KDFlag和流水号
            if (yurref != null && yurref.indexOf("KD_") != -1) {
                // The sequence id is YURREF minus its first three characters, e.g. KD_123 gives
                // 123; when KD_ sits later in the string, the three leading characters are dropped
                // all the same.
                detail.setKdFlag("KD");
                String batchNo = yurref.substring("KD_".length());
                detail.setPayBankDetailSeqID(batchNo);
            }

            //代发的用途字段　写入标识。
            if (useCnStr.indexOf("KD_") == 0) {
                // A usage starting with KD_ also marks the detail and sets the sequence id to the
                // whole YURREF, replacing the value stripped above; the prefix is removed from the
                // usage stored in useCN.
                detail.setKdFlag("KD");
                detail.setPayBankDetailSeqID(yurref);
                useCnStr = useCnStr.substring("KD_".length());
            }
            // An empty summary becomes "" so the indexOf below cannot hit null; that KD_ check
            // also sets the sequence id to the full YURREF, and it strips the first three
            // characters from the summary wherever KD_ occurs.
            explanation1 = StringUtils.isEmpty(explanation1) ? "" : explanation1;

            // 托收的附言字段写入标识
            if (explanation1.indexOf("KD_") != -1) {
                detail.setKdFlag("KD");
                detail.setPayBankDetailSeqID(yurref);
                explanation1 = explanation1.substring("KD_".length());
            }

            //招商银行返回的摘要可能会重复，移除重复的;
            String explanation = "";
            // When BUSNAR equals the adjusted NARYUR only one copy is kept; otherwise both are
            // joined with a space, BUSNAR first.
            if (StringUtils.equals(explanation2, explanation1)) {
                explanation = explanation2;
            } else {
                explanation = StringUtils.catWithSpace(new String[]{explanation2, explanation1});
            }
            detail.setExplanation(null == explanation ? "" : explanation);
            detail.setUseCN(useCnStr);

            LocalDateTime transTime = null;
            // A missing ETYDAT aborts the parse; a missing ETYTIM falls back to midnight by
            // appending 000000, so with an eight-digit date the combined string fits the
            // yyyyMMddHHmmss pattern.
            if (StringUtils.isEmpty(dateStr)) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("返回报文的交易日期为空", "CMB_DC_Parser_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
            }
            try {
                if (StringUtils.isEmpty(timeStr)) {
                    transTime = LocalDateTime.parse(dateStr + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                } else {
                    transTime = LocalDateTime.parse(dateStr + timeStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                }
            } catch (Exception e) {
                // Any parse failure, such as a time not in HHmmss form, is rethrown as a service
                // exception carrying the original message and cause.
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("交易日期转换异常.%s", "CMB_DC_Parser_6", "ebg-aqap-banks-cmb-dc",
                                new Object[0]), new Object[]{e.getMessage()}), e);
            }
            detail.setTransTime(transTime);
            // The date is parsed again on its own; it has already parsed as part of the combined
            // value above, so a malformed date has thrown before reaching here.
            detail.setTransDate(LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE));
            // Balance is optional; with an empty TRSBLV the detail's balance stays unset.
            if (!StringUtils.isEmpty(balanceStr)) {
                detail.setBalance(new BigDecimal(balanceStr));
            }
            // REFNBR serves as both the business reference and the bank detail number.
            detail.setBizRefNo(refnbr);
            detail.setBankDetailNo(refnbr);

            /*
             *  TRSCOD 交易代码为CSTD/CSTC时，对应子母账户转活期账户业务
             *  所以自定义的交易类型需要在这里适当修改业务状态
             */
            if (!StringUtils.isEmpty(trscod)) {
                // A type is set only when TRSCOD is non-empty: CSTD gives autotransup and CSTC
                // gives autotransdown; the ZH check below runs afterwards inside the same block,
                // so with an empty TRSCOD it is skipped too.
                if ("CSTD".equalsIgnoreCase(trscod)) {
                    detail.setTransType("autotransup");
                } else if ("CSTD".equalsIgnoreCase(trscod) == false && "CSTC".equalsIgnoreCase(trscod)) {
                    detail.setTransType("autotransdown");
                }
                /*
                 *  TRSANL 交易分类以ZH开头时，按AMTCDR 发生额方向判断：
                 *  C（贷方）为转入 autotransup，D（借方）为转出 autotransdown
                 */
                if (!StringUtils.isEmpty(trsanl) && trsanl.startsWith("ZH")) {
                    // For a ZH classification, AMTCDR C or D overrides any type from TRSCOD; with
                    // any other AMTCDR the earlier type, if any, is kept.
                    if ("C".equalsIgnoreCase(amtcdr)) {
                        detail.setTransType("autotransup");
                    } else if ("D".equalsIgnoreCase(amtcdr)) {
                        detail.setTransType("autotransdown");
                    }
                }
            }

            // 设置流水JSONMap
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(ntqtsinfz);
            // The JSON is built from the raw record element and, together with the account number
            // and formatted transaction date, determines the base receipt number.
            detail.setJsonMap(jsonStr);

            // 根据交易流水信息及流水结构信息，获取流水唯一号
            String accNo = rqst.getHeader().getAcnt().getAccNo();
            String transDate = LocalDateUtil.formatDate(detail.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);

            // 设置流水唯一号
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo);
                count += 1;
                countMap.put(receiptNo, count);
                receiptNo += "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);

            // 收集明细信息
            detailList.add(detail);
        }
        return detailList;
    }
}
