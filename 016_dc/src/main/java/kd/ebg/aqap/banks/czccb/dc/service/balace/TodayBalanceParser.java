/*
 * Turns the raw reply to a current-day balance query into a balance response holding a single
 * BalanceInfo for the requested account. parseTodayBalance rejects an empty reply and reads the
 * response code through Parser.parseResponse. Only on "000000" does it call getBalance, which
 * parses the XML after the first '#' and fills in the amounts. Any other code raises a service
 * exception carrying the bank's code and message.
 */
package kd.ebg.aqap.banks.czccb.dc.service.balace;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class TodayBalanceParser {

    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest rqst, String rspStr) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceParser.class);
        logger.info("获得余额查询报文-----" + rspStr);
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        BankAcnt bankAcnt = rqst.getAcnt();
        BalanceInfo balanceInfo = new BalanceInfo();
        // Holds exactly one entry on success; the initial capacity of 16 has no effect on the
        // result.
        List<BalanceInfo> balanceInfos = new ArrayList(16);
        balanceInfo.setBankAcnt(bankAcnt);
        // Checked before any parsing, so a null or empty reply never reaches Parser.parseResponse.
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回报文为空","TodayBalanceParser_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        BankResponse bankResponse = Parser.parseResponse(rspStr);
        // The comparison ignores case, and a null code fails it and goes to the error branch
        // instead of throwing.
        if ("000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            getBalance(rspStr, balanceInfo);
            balanceInfos.add(balanceInfo);
            bankBalanceResponse.setBalances(balanceInfos);
            logger.info("解析余额查询报文成功-----");
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了正常的返回码：%1$s; 返回码描述：%2$s","TodayBalanceParser_4",
                    "ebg-aqap-banks-czccb-dc", new Object[0])
                    , bankResponse.getResponseCode(),bankResponse.getResponseMessage()));
        }
        return bankBalanceResponse;
    }

    /**
     * Fills balanceInfo in place, so the caller must pass an instance already bound to the
     * account. Any failure inside is wrapped in one service exception. This includes a missing
     * opRep or opResult element, where JDOM getChild returns null and the next call throws
     * NullPointerException, and a non-numeric amount.
     */
    public void getBalance(String rspStr, BalanceInfo balanceInfo) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceParser.class);
        // If the reply has no '#', indexOf gives -1 and the substring starts at 0, so the whole
        // reply is parsed as XML. For "0123#<BankData>..." only the part after '#' is parsed.
        int index = rspStr.indexOf("#");
        String body = rspStr.substring(index + 1, rspStr.length());
        Element bankDate = null;
        try {
            bankDate = JDomUtils.string2Root(body, "UTF-8");
            Element opRep = bankDate.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            String str_balance = opResult.getChildTextTrim("Balance");
            String str_currentBalance = opResult.getChildTextTrim("CurrentBalance");
            String str_freeBalance = opResult.getChildTextTrim("FreeBalance");

            // Zero defaults are kept for any amount tag that is absent or empty, so a reply
            // without FreeBalance still yields 0.0 for that field.
            BigDecimal bg_balance = BigDecimal.valueOf(0.0);
            BigDecimal bg_currentBalance = BigDecimal.valueOf(0.0);
            BigDecimal bg_freeBalance = BigDecimal.valueOf(0.0);
            if (!StringUtils.isEmpty(str_balance)) {
                bg_balance = new BigDecimal(str_balance);
            }
            if (!StringUtils.isEmpty(str_currentBalance)) {
                bg_currentBalance = new BigDecimal(str_currentBalance);
            }
            if (!StringUtils.isEmpty(str_freeBalance)) {
                bg_freeBalance = new BigDecimal(str_freeBalance);
            }
            // The currency is fixed rather than read from the reply, and the timestamp is the
            // local clock at parse time, not a time sent by the bank.
            balanceInfo.setBankCurrency("CNY");
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            // Balance fills the available balance, CurrentBalance the current balance, and
            // FreeBalance the last-day available balance.
            balanceInfo.setAvailableBalance(bg_balance);
            balanceInfo.setCurrentBalance(bg_currentBalance);
            balanceInfo.setLastDayAvlBalance(bg_freeBalance);
            logger.info("解析余额查询报文完成-----可用余额：" + balanceInfo.getCurrentBalance());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败","TodayBalanceParser_3",
                    "ebg-aqap-banks-czccb-dc", new Object[0]), e);
        }
    }
}
