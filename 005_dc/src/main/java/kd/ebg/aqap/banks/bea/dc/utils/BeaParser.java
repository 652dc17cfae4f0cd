/*
 * Turns the bank's XML replies into platform objects for current balance, daily history balance,
 * transaction detail, payment submission and payment status query. Each public method follows the
 * same path. It strips the RETURN_MESSAGE wrapper tags, parses the rest with the charset of the
 * current request context, and reads retCode and errMsg from opRep. It then either throws a
 * service exception, returns an empty result, or records a payment state, depending on the kind of
 * query. The methods share no mutable state and can be called in any order. Each one works only on
 * the request and the response string passed to it.
 */
package kd.ebg.aqap.banks.bea.dc.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

/**
 * Stateless helper holding only static parse methods. A caller passes the original request so that
 * the account, currency or payment list can be copied into the result.
 */
public class BeaParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BeaParser.class);

    public static EBBankBalanceResponse parseHisBalance(BankBalanceRequest request, String responseStr) {
        // Only the two tags are removed, not their content, so the element that holds opRep
        // becomes the parsed root. This is why getChildElement(root, "opRep") finds it directly.
        responseStr = responseStr.replace("<RETURN_MESSAGE>", "").replace("</RETURN_MESSAGE>", "");
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        String retCode = JDomUtils.getChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildText(opRep, "errMsg");
        // Any code other than 000000 aborts the whole history query with the bank's code and
        // message. An empty list is never returned for this case.
        if (!"000000".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("东亚银行查询余额出现异常,银行返回错误码:%1$s,错误信息:%2$s", "BeaParser_9", "ebg-aqap-banks-bea-dc", new Object[0]), new Object[]{retCode, errMsg}));
        }

        Element opResultSet = JDomUtils.getChildElement(opRep, "opResultSet");
        // Every opResult child becomes one BalanceInfo. If there are no children, an empty
        // response is returned.
        List opResultList = opResultSet.getChildren("opResult");

        List<BalanceInfo> hisBalanceList = new ArrayList(opResultList.size());
        for (Object opResultObj : opResultList) {
            BalanceInfo balanceInfo = new BalanceInfo();
            Element opResult = (Element) opResultObj;
            balanceInfo.setBankAcnt(request.getAcnt());

            // TRAN_DATE must be eight digits in yyyyMMdd form. The balance is stamped at midnight
            // of that day, and a malformed date throws DateTimeParseException for the whole query.
            LocalDateTime transDate = LocalDate.parse(JDomUtils.getChildTextTrim(opResult, "TRAN_DATE"), DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay();
            balanceInfo.setBalanceDateTime(transDate);
            // Only the available balance is filled here, straight from ACTUAL_BAL_AMT through
            // str2BigDecimal. The current balance stays unset.
            balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimal(JDomUtils.getChildTextTrim(opResult, "ACTUAL_BAL_AMT")));
            hisBalanceList.add(balanceInfo);
        }
        return new EBBankBalanceResponse(hisBalanceList);
    }

    /**
     * Returns one DetailInfo per opResult row, with account data taken from the request rather
     * than the reply. Amounts pass through FtoY, so a TRAN_AMT of 12345 becomes 123.45.
     */
    public static List<DetailInfo> parseDetail(BankDetailRequest request, String rspStr) {
        rspStr = rspStr.replace("<RETURN_MESSAGE>", "").replace("</RETURN_MESSAGE>", "");

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element opRep = JDomUtils.getChildElement(root, "opRep");

        String retCode = JDomUtils.getChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildText(opRep, "errMsg");

        // Unlike the other parsers, this comparison ignores case.
        if (!"000000".equalsIgnoreCase(retCode)) {
            // On a failure code, opResult is looked up directly under opRep, not under
            // opResultSet.
            Element opResult = JDomUtils.getChildElement(opRep, "opResult");
            String total_num = JDomUtils.getChildText(opResult, "TOTAL_NUM");

            // Two cases mean "no transactions" and give an empty list instead of an error: the
            // specific bank code NDS300726_0105accBus, or a TOTAL_NUM of 0. Any other failure code
            // throws.
            if ("NDS300726_0105accBus".equalsIgnoreCase(retCode) || "0".equalsIgnoreCase(total_num))
                return Lists.newArrayList();
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("东亚银行查询明细出现异常,银行返回错误码:%1$s,错误信息:%2$s", "BeaParser_10", "ebg-aqap-banks-bea-dc", new Object[0]), new Object[]{retCode, errMsg}));
        }

        Element opResultSet = JDomUtils.getChildElement(opRep, "opResultSet");
        List opResult = opResultSet.getChildren("opResult");
        List<DetailInfo> detailInfos = new ArrayList(opResult.size());
        BankAcnt acnt = request.getAcnt();
        // The request currency is the reference every row must match.
        String currency = request.getBankCurrency();
        for (Object resultObj : opResult) {
            Element result = (Element) resultObj;
            String tran_date = result.getChildText("TRAN_DATE_1");
            String cr_dr_maint_ind = result.getChildText("CR_DR_MAINT_IND");
            String tran_amt = result.getChildText("TRAN_AMT");

            String ccy = result.getChildText("CCY");
            result.getChildText("REFERENCE");
            result.getChildText("BRANCH");
            String reference_branch = result.getChildText("REFERENCE_BRANCH");
            String tfr_acct_no = result.getChildText("TFR_ACCT_NO");
            String tfr_acct_name = result.getChildText("TFR_ACCT_NAME");
            String actual_bal_amt = result.getChildText("ACTUAL_BAL_AMT");
            String tran_desc = result.getChildText("TRAN_DESC");

            result.getChildText("MAK1");
            String mak2 = result.getChildText("MAK2");
            String mak3 = result.getChildText("MAK3");

            DetailInfo info = new DetailInfo();
            info.setAccNo(acnt.getAccNo());
            info.setAccName(acnt.getAccName());
            info.setBankName(acnt.getBankName());
            // A single row whose CCY differs from the requested currency aborts the entire detail
            // query. No rows are returned in that case.
            if (!currency.equals(ccy)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回币别和您的查询条件不符,查询条件币别：%1$s,银行返回币别：%2$s", "BeaParser_11", "ebg-aqap-banks-bea-dc", new Object[0]), new Object[]{currency, ccy}));
            }
            info.setCurrency(currency);

            // TRAN_AMT must be present, or trim fails. An empty string after trimming becomes 0.00
            // inside FtoY.
            BigDecimal amout = FtoY(tran_amt.trim());
            // Only an exact "C" is treated as a credit. Any other indicator, including a missing
            // one, is booked as a debit, and the opposite side is set to 0.00.
            if ("C".equals(cr_dr_maint_ind)) {
                info.setCreditAmount(amout);
                info.setDebitAmount(new BigDecimal("0.00"));
            } else {
                info.setDebitAmount(amout);
                info.setCreditAmount(new BigDecimal("0.00"));
            }
            // The running balance is optional. When ACTUAL_BAL_AMT is absent or empty, the balance
            // is left unset instead of being reported as zero.
            if (!StringUtils.isEmpty(actual_bal_amt)) {
                BigDecimal balance = FtoY(actual_bal_amt.trim());
                info.setBalance(balance);
            }
            info.setOppAccNo(tfr_acct_no);
            info.setOppAccName(tfr_acct_name);
            info.setOppBankName(reference_branch);

            String time = "";
            // MAK2 carries the time of day as HHmmss. When it is empty, midnight is used.
            if (StringUtils.isEmpty(mak2)) {
                time = "000000";
            } else {
                time = mak2;
            }
            LocalDateTime tranDateTime;
            // The date and time are joined into one 14-character value, so a time of 134501 gives
            // 13:45:01 on TRAN_DATE_1.
            try {
                tranDateTime = LocalDateTime.parse(tran_date + time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            } catch (Exception e) {
                tranDateTime = LocalDateTime.parse(tran_date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            }
            info.setTransDate(LocalDate.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMdd")));
            info.setTransTime(tranDateTime);
            info.setExplanation(tran_desc);


            // The text in MAK3 before the first "KD" is stored both as the KDRetFlag system field
            // and as the bank detail sequence id. For ABC123KD99 this gives ABC123, and a value
            // that starts with KD gives an empty string. Rows without KD get neither field.
            if (!StringUtils.isEmpty(mak3) && mak3.contains("KD")) {
                String kdRetFlag = mak3.substring(0, mak3.indexOf("KD"));
                DetailSysFiled.set(info, "KDRetFlag", kdRetFlag);
                info.setPayBankDetailSeqID(kdRetFlag);
            }

            detailInfos.add(info);
        }
        return detailInfos;
    }

    // Converts an amount in fen to yuan with two decimals.
    private static BigDecimal FtoY(String ba) {
        // Both null and empty input give zero, so a missing amount does not throw.
        if (StringUtils.isEmpty(ba)) {
            return new BigDecimal("0.00");
        }
        // Divides by 100 with scale 2 and rounding mode 0, which is ROUND_UP, away from zero. So
        // 12345 gives 123.45 and 12345.5 gives 123.46.
        return new BigDecimal(ba).divide(new BigDecimal("100"), 2, 0);
    }

    /**
     * Returns the request's own PaymentInfo list after recording a state on it. The whole list is
     * passed to every setPaymentState call.
     */
    public static EBBankPayResponse parsePay(BankPayRequest request, String responseStr) {
        responseStr = responseStr.replace("<RETURN_MESSAGE>", "").replace("</RETURN_MESSAGE>", "");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        String retCode = JDomUtils.getChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildText(opRep, "errMsg");

        // A transport-level success still needs TRAN_FLAG to tell the outcome. Codes 20, 95 and 96
        // mean still in process, 90 means success, 91 means failure, and anything else means
        // unknown.
        if ("000000".equals(retCode)) {
            Element opResult = JDomUtils.getChildElement(opRep, "opResult");
            String tran_flag = JDomUtils.getChildText(opResult, "TRAN_FLAG");
            String tran_msg = JDomUtils.getChildText(opResult, "TRAN_MSG");
            if (("20".equals(tran_flag)) || ("95".equals(tran_flag)) || ("96".equals(tran_flag))) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "BeaParser_5", "ebg-aqap-banks-bea-dc", new Object[0]), tran_flag, tran_msg);
            } else if ("90".equals(tran_flag)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "BeaParser_6", "ebg-aqap-banks-bea-dc", new Object[0]), tran_flag, tran_msg);
            } else if ("91".equals(tran_flag)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "BeaParser_7", "ebg-aqap-banks-bea-dc", new Object[0]), tran_flag, tran_msg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "BeaParser_8", "ebg-aqap-banks-bea-dc", new Object[0]), tran_flag, tran_msg);
            }
        } else if ("API00095".equalsIgnoreCase(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "BeaParser_5", "ebg-aqap-banks-bea-dc", new Object[0]), retCode, errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "BeaParser_7", "ebg-aqap-banks-bea-dc", new Object[0]), retCode, errMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    public static EBBankPayResponse parseQueryPay(BankPayRequest request, String responseStr) {
        responseStr = responseStr.replace("<RETURN_MESSAGE>", "").replace("</RETURN_MESSAGE>", "");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        String retCode = JDomUtils.getChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildText(opRep, "errMsg");
        // A failed status query says nothing certain about the payment itself, so the state
        // becomes unknown rather than failed.
        if (!"000000".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "BeaParser_8", "ebg-aqap-banks-bea-dc", new Object[0]), retCode, errMsg);
        } else {
            Element opResult = JDomUtils.getChildElement(opRep, "opResult");
            // The element is read as TRAN_FALG, spelled as it stands. Its value is compared with
            // the configured SUBMITED, DEAL_SUCCESS and DEAL_FAIL property values rather than
            // fixed codes.
            String tran_falg = JDomUtils.getChildText(opResult, "TRAN_FALG");
            String ret_msg_1 = JDomUtils.getChildText(opResult, "RET_MSG_1");

            if (PropertiesConstants.getValue("SUBMITED").equals(tran_falg)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "BeaParser_5", "ebg-aqap-banks-bea-dc", new Object[0]), tran_falg, ret_msg_1);
            } else if (PropertiesConstants.getValue("DEAL_SUCCESS").equals(tran_falg)) {
                // On success, the localized success text is recorded as the bank message in place
                // of RET_MSG_1.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "BeaParser_6", "ebg-aqap-banks-bea-dc", new Object[0]), tran_falg, ResManager.loadKDString("交易成功", "BeaParser_6", "ebg-aqap-banks-bea-dc", new Object[0]));
            } else if (PropertiesConstants.getValue("DEAL_FAIL").equals(tran_falg)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "BeaParser_7", "ebg-aqap-banks-bea-dc", new Object[0]), tran_falg, ret_msg_1);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "BeaParser_8", "ebg-aqap-banks-bea-dc", new Object[0]), tran_falg, ret_msg_1);
            }
        }

        return new EBBankPayResponse(paymentInfos);
    }

    public static EBBankBalanceResponse parseBalance(BankBalanceRequest request, String responseStr) {
        responseStr = responseStr.replace("<RETURN_MESSAGE>", "").replace("</RETURN_MESSAGE>", "");


        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());


        Element opRep = JDomUtils.getChildElement(root, "opRep");


        String retCode = JDomUtils.getChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildText(opRep, "errMsg");
        // Any code other than 000000 throws, with the same message key as the history balance
        // query.
        if (!"000000".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("东亚银行查询余额出现异常,银行返回错误码:%1$s,错误信息:%2$s", "BeaParser_9", "ebg-aqap-banks-bea-dc", new Object[0]), new Object[]{retCode, errMsg}));
        }


        Element opResultSet = JDomUtils.getChildElement(opRep, "opResultSet");
        // Only the first opResult under opResultSet is read, so the response always holds exactly
        // one BalanceInfo.
        Element opResult = JDomUtils.getChildElement(opResultSet, "opResult");
        String ledger_bal = JDomUtils.getChildText(opResult, "LEDGER_BAL");
        String actual_bal = JDomUtils.getChildText(opResult, "ACTUAL_BAL");


        List<BalanceInfo> balanceInfoList = new ArrayList(10);
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        // LEDGER_BAL fills the current balance and ACTUAL_BAL fills the available balance. Both
        // are converted with str2BigDecimal and not scaled by FtoY.
        balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimal(ledger_bal));
        balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimal(actual_bal));
        balanceInfoList.add(balanceInfo);

        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse(balanceInfoList);

        return ebBankBalanceResponse;
    }
}
