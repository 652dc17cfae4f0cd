/*
 * Turns the bank's balance reply into an EBBankBalanceResponse. Both entry points pass the raw
 * reply through TCommon.parseRecvMsg and parse it as XML using the request-context charset. A
 * reply is accepted only when head ret_code is "0000" and succ_flag is "0"; any other reply throws
 * a service exception carrying ret_code, ret_info and ext_info. parse reads one account's balance
 * directly from the body. cashPoolParse gets a multi-field record set, either inline or from a
 * file, splits it with GLBParser.parseMFS and maps only its first row.
 */
package kd.ebg.aqap.banks.xtb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class BalanceParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceParser.class);

    public static EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();
        BalanceInfo balanceInfo = new BalanceInfo();
        logger.info("余额返回信息：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        // 下面这句话 返回的是本报文的root
        Element ebenk = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = ebenk.getChild("head");
        String retcode = head.getChildText("ret_code");
        String succ_flag = head.getChildText("succ_flag");
        // Calling equalsIgnoreCase on the literal means a missing ret_code or succ_flag gives
        // false and falls through to the error path.
        if ("0000".equalsIgnoreCase(retcode) && "0".equalsIgnoreCase(succ_flag)) {
            Element body = ebenk.getChild("body");
            // The body acno must equal the requested account number, ignoring case; otherwise the
            // whole query fails instead of returning another account's balance.
            if (!body.getChildText("acno").equalsIgnoreCase(rqst.getAcnt().getAccNo())) {
                String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，请求查询的账户号（%1$s）和返回结果的账户号（%2$s）不一致！",
                        "BalanceParser_8", "ebg-aqap-banks-xtb-dc"), rqst.getAcnt().getAccNo(), body.getChildText("acno"));
                logger.error(resMsg);
                throw EBExceiptionUtil.serviceException(resMsg);
            }
            // balance becomes the current balance and use_balance the available balance. new
            // BigDecimal throws on empty or non-numeric text such as "1,000.00".
            balanceInfo.setCurrentBalance(new BigDecimal(body.getChildText("balance")));
            balanceInfo.setAvailableBalance(new BigDecimal(body.getChildText("use_balance")));
            // 直接取请求上的币种
            balanceInfo.setBankCurrency(rqst.getBankCurrency());
            // A fresh BankAcnt holding only the account number is attached, not the request's own
            // account object.
            BankAcnt bankAcnt = new BankAcnt();
            // The timestamp is the local parse time, not a time reported by the bank.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            String accNo = rqst.getAcnt().getAccNo();
            bankAcnt.setAccNo(accNo);
            balanceInfo.setBankAcnt(bankAcnt);
            balanceRsp.setBalances(Lists.newArrayList(balanceInfo));
            return balanceRsp;
        }
        String ret_info = head.getChildText("ret_info");
        String ext_info = head.getChildText("ext_info");
        String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s,附加异常信息%3$s",
                "BalanceParser_9", "ebg-aqap-banks-xtb-dc"), retcode, ret_info, ext_info);
        logger.error(resMsg);
        throw EBExceiptionUtil.serviceException(resMsg);
    }

    public static EBBankBalanceResponse cashPoolParse(BankBalanceRequest rqst, String rspStr) {
        logger.info("归集账户余额返回信息：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = ebenk.getChild("head");
        String retcode = head.getChildText("ret_code");
        String succ_flag = head.getChildText("succ_flag");
        if ("0000".equalsIgnoreCase(retcode) && "0".equalsIgnoreCase(succ_flag)) {
            Element body = ebenk.getChild("body");
            String record_num = body.getChildTextTrim("record_num");
            String field_num = body.getChildTextTrim("field_num");
            // -1 marks a count the bank did not send. A missing record_num therefore fails the
            // check below, and so does "0", which parses to 0 and throws the empty-result error.
            int recordNum = -1;
            if (!StringUtils.isEmpty(record_num)) {
                recordNum = Integer.parseInt(record_num);
            }
            int fieldNum = -1;
            if (!StringUtils.isEmpty(field_num)) {
                fieldNum = Integer.parseInt(field_num);
            }
            // 无记录，报错
            String content = null;
            if (recordNum <= 0) {
                throw EBExceiptionUtil
                        .serviceException(ResManager.loadKDString("###本次余额查询返回结果为空。","BalanceParser_6", "ebg-aqap-banks-xtb-dc"));
            }
            // file_flag says where the records come from. "0" means inline serial_record text, and
            // "1" means a file named in file_name, read through IOUtils.downloadFileFromLocal. Any
            // other value is only logged, and content stays null.
            if ("0".equals(head.getChildTextTrim("file_flag"))) {
                logger.info("返回的是报文，从serial_record里面拿到信息");
                String serial_record = body.getChildTextTrim("serial_record");
                content = serial_record;
            } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
                logger.info("返回的是文件");
                String file_name = body.getChildTextTrim("file_name");
                content = IOUtils.downloadFileFromLocal(file_name);
            } else {
                logger.info("文件标识：" + head.getChildTextTrim("file_flag"));
            }
            // recordNum and fieldNum tell parseMFS how many rows and columns to expect; fieldNum
            // is still -1 here when field_num was absent.
            String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);
            return parseEachCPBalances(rs, rqst.getAcnt());
        }
        String ret_info = head.getChildText("ret_info");
        String ext_info = head.getChildText("ext_info");
        String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s,附加异常信息%3$s",
                "BalanceParser_9", "ebg-aqap-banks-xtb-dc"), retcode, ret_info, ext_info);
        logger.error(resMsg);
        throw EBExceiptionUtil.serviceException(resMsg);
    }

    static EBBankBalanceResponse parseEachCPBalances(String[][] fields, BankAcnt acnt) {
        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        // Only the first row is mapped, and it is labelled with the requested account regardless
        // of the account number in that row.
        BalanceInfo balance = parseEachCPBalance(fields[0], acnt);
        rsp.setBalances(Lists.newArrayList(balance));
        return rsp;
    }

    public static BalanceInfo parseEachCPBalance(String[] fields, BankAcnt acnt) {
        // 0:filler
        // 1:CRCD:币种:String
        // 2:INAC:账号:String
        // 3:BLBP:本级上存:Bcy:Decimal
        //4:BLAC:自身:Bcy:Decimal
        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(acnt);
        balance.setBalanceDateTime(LocalDateTime.now());
        // Indexes 1, 3 and 4 are read, so a row needs at least five fields or an
        // ArrayIndexOutOfBoundsException is thrown.
        String cur = fields[1];
        // 自身余额 为实际余额
        String selfBal = fields[4];
        logger.info("自身余额:" + selfBal);
        // 本级余额
        String SelfUpBal = fields[3];
        // The currency is set only together with a non-empty own balance; if field 4 is empty, the
        // result has neither a current balance nor a currency.
        if (!StringUtils.isEmpty(selfBal)) {
           BigDecimal bal = new BigDecimal(selfBal);
            balance.setCurrentBalance(bal);
            balance.setBankCurrency(covertCur(cur));
        //可用余额 为本级上存
        }if (!StringUtils.isEmpty(SelfUpBal)) {
            balance.setAvailableBalance(new BigDecimal(SelfUpBal));
            logger.info("本级上存余额:" + SelfUpBal);
        }
        return balance;
    }

    // 币种转换时，比如邢台的CNY转动态的01
    public static String covertCur(String cur) {
        // Empty input returns an empty string. "CNY" in any letter case, with surrounding spaces,
        // maps to "01", so " cny " becomes "01". Any other code is returned trimmed, so " USD"
        // becomes "USD".
        if (StringUtils.isEmpty(cur)) {
            return "";
        }
        if ("CNY".equalsIgnoreCase(cur.trim())) {
            return "01";
        }
        return cur.trim();
    }
}
