/*
 * Queries current balances for several accounts in one round trip. pack writes the account numbers
 * into a '#'-delimited request, and parse checks the reply against that same request before
 * building one BalanceInfo per account. Both methods depend on order: the bank's i-th record must
 * belong to the i-th requested account, or parse throws. match limits this class to requests whose
 * start date is today, and limit returns 50.
 */
package kd.ebg.aqap.banks.hxb.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.BankAcnt;

public class BatchBalanceImpl extends AbstractBalanceImpl implements IBatchBalance, HXB_DC_Constants {

    public String pack(BankBalanceRequest ebBankBalanceRequest) {
        List<BankAcnt> acnts = ebBankBalanceRequest.getBankAcntList();
        int sendNumber = acnts.size();
        StringBuilder sb = new StringBuilder();
        // The request has the form code#count#accounts#@@@@. With accounts A1 and A2 the result is
        // "xhj0010#2#A1|A2|#@@@@"; an empty list gives "xhj0010#0##@@@@".
        sb.append("xhj0010").append('#').append(String.valueOf(sendNumber)).append('#');

        StringBuilder accNos = new StringBuilder();
        for (int i = 0; i < sendNumber; i++) {
            BankAcnt acnt = acnts.get(i);
            String accNo = acnt.getAccNo();
            // Every account number, the last one included, is followed by '|'.
            accNos.append(accNo).append('|');
        }
        sb.append(accNos);
        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest ebBankBalanceRequest, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        // After splitting on '#', blank segments and the "@@@@" terminator are dropped. Index 0 is
        // then the return code, index 1 the record count, and each later index one account record.
        String[] array = StringUtils.split(responseStr, '#');
        List<String> list = new ArrayList<String>(16);
        for (String s : array) {
            if(!StringUtils.isEmpty(s.trim()) && !s.trim().equalsIgnoreCase("@@@@")){
                list.add(s);
            }
        }
        array = list.toArray(new String[0]);
        // Fewer than two segments leaves no return code and count to read.
        if (array.length < 2) {
            String errorMsg = String.format(ResManager.loadKDString("返回异常,切分的字符串数组长度小于2,返回字符串为:%s", "BatchBalanceImpl_9", "ebg-aqap-banks-hxb-dc"),
                    responseStr);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        String responseCode = array[0];
        EBBankBalanceResponse batchBalanceResponse = new EBBankBalanceResponse();
        if ("000000".equalsIgnoreCase(responseCode)) {

            String rec = array[1];
            // A count that is not an integer makes parseInt throw NumberFormatException, not the
            // service exception.
            int recNumber = Integer.parseInt(rec);

            List<BankAcnt> acnts = ebBankBalanceRequest.getBankAcntList();
            // The count must match both the requested accounts and the records received. Example:
            // "000000#2#A1|100.00|90.00|#A2|5|5|#@@@@" leaves four segments, and 4 - 2 = 2 matches
            // a two-account request.
            if (acnts.size() != recNumber) {
                String errorMsg = String.format(ResManager.loadKDString("请求的账号条数和返回的条数不一致,请求条数为：%1$s 返回条数为:%2$s", "BatchBalanceImpl_10", "ebg-aqap-banks-hxb-dc"),
                        acnts.size(), rec);
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
            if (recNumber != array.length - 2) {
                String errorMsg = String.format(ResManager.loadKDString("返回给出的明细数,跟实际返回的条数不一致,返回给出的明细数为：%1$s 实际返回条数为：", "BatchBalanceImpl_11", "ebg-aqap-banks-hxb-dc"),
                        rec, array.length - 2);
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
            List<BalanceInfo> infos = new ArrayList<BalanceInfo>(1);
            String bankCurrency = ebBankBalanceRequest.getBankCurrency();
            for (int i = 0; i < recNumber; i++) {
                BankAcnt acnt = acnts.get(i);
                String detail = array[i + 2];
                String[] details = StringUtils.split(detail, '|');
                List<String> temp = new ArrayList<String>(16);

                for (String s : details) {
                    // Empty fields, such as the one after a trailing '|', are removed. A record
                    // left with fewer than three fields then throws
                    // ArrayIndexOutOfBoundsException.
                    if(!StringUtils.isEmpty(s)){
                        temp.add(s);
                    }
                }
                details = temp.toArray(new String[0]);
                String accNo = details[0];
                String currentBalance = details[1];
                String availableBalance = details[2];
                // Accounts are matched by position and compared case-insensitively.
                if (!acnt.getAccNo().equalsIgnoreCase(accNo)) {
                    String errMsg = String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；", "BatchBalanceImpl_12", "ebg-aqap-banks-hxb-dc"), acnt.getAccNo(), accNo);
                    throw EBExceiptionUtil.serviceException(errMsg);
                }
                BalanceInfo info = new BalanceInfo();
                info.setBankAcnt(acnt);
                info.setCurrentBalance(new BigDecimal(currentBalance));
                info.setAvailableBalance(new BigDecimal(availableBalance));
                // Every balance takes the request's currency.
                info.setBankCurrency(bankCurrency);
                // The reply carries no balance time, so the local time of parsing is recorded.
                info.setBalanceDateTime(LocalDateTime.now());
                infos.add(info);
            }
            batchBalanceResponse.setBalances(infos);
            return batchBalanceResponse;
        } else {
            String errorMsg = String.format(ResManager.loadKDString("本次余额查询返回了非正常的返回码:%s", "BatchBalanceImpl_13", "ebg-aqap-banks-hxb-dc"),
                    responseCode);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

    }

    @Override
    public int limit() {
        return 50;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    /**
     * 特指当前余额
     */
    @Override
    public boolean match(BankBalanceRequest request){
        // A request without a start date never matches; otherwise it matches only when the start
        // date equals today's local date.
        if (request.getStartDate() != null) {
            return LocalDate.now().equals(request.getStartDate());
        }
        return false;
    }

}
