/*
 * Builds and reads the bank's batch balance query for a list of accounts, choosing between the
 * GetAccInfo and NTQADINF transaction codes by BankBusinessConfig.balanceChoose(). pack writes one
 * child per account holding its branch number and account number. parse checks the response head,
 * then turns each returned record into a BalanceInfo. Because pack and parse each read the
 * configuration separately, both must see the same choice; otherwise parse looks for the wrong
 * record name and returns an empty response.
 */
package kd.ebg.aqap.banks.cmb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBatchBalance;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 招行批量账户余额查询，按配置使用GetAccInfo或NTQADINF交易码
 */
public class BatchBalanceImpl extends AbstractBalanceImpl implements ITodayBatchBalance, IBatchBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        List<BankAcnt> acnts = bankBalanceRequest.getBankAcntList();
        // Both branches write the same BBKNBR/ACCNBR pair per account and differ only in root code
        // (GetAccInfo vs NTQADINF) and child name (SDKACINFX vs NTQADINFX). Accounts are written
        // in request order, and an empty account list yields a root with no children.
        if ("GetAccInfo".equals(BankBusinessConfig.balanceChoose())) {
            Element root = CMB_DC_Packer.packRoot("GetAccInfo");
            for (BankAcnt acnt : acnts) {
                // The branch number is looked up from CMBStore for each account separately, so
                // every account carries its own BBKNBR value.
                String branchNo = CMBStore.getInstance().getAreaCode(acnt);
                Element sdkacinfx = JDomUtils.addChild(root, "SDKACINFX");

                JDomUtils.addChild(sdkacinfx, "BBKNBR", branchNo);
                JDomUtils.addChild(sdkacinfx, "ACCNBR", acnt.getAccNo());
            }
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } else {
            Element root = CMB_DC_Packer.packRoot("NTQADINF");
            for (BankAcnt acnt : acnts) {
                String branchNo = CMBStore.getInstance().getAreaCode(acnt);
                Element sdkacinfx = JDomUtils.addChild(root, "NTQADINFX");

                JDomUtils.addChild(sdkacinfx, "BBKNBR", branchNo);
                JDomUtils.addChild(sdkacinfx, "ACCNBR", acnt.getAccNo());
            }
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        }
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // Any head code other than "0" aborts the whole batch with the bank's code and message,
        // and no per-account results are returned.
        if (!"0".equals(headRsp.getResponseCode())) {
            String errorMsg = StringUtils.catWithSpace(
                    String.format(ResManager.loadKDString("招行响应码:%s", "BatchBalanceImpl_5", "ebg-aqap-banks-cmb-dc"), headRsp.getResponseCode()),
                    String.format(ResManager.loadKDString(";出错原因为:%s", "BatchBalanceImpl_6", "ebg-aqap-banks-cmb-dc"), headRsp.getResponseMessage())
            );
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        List<Element> list;
        // The record name follows the configured transaction: NTQACINFZ for GetAccInfo, NTQADINFZ
        // otherwise.
        if ("GetAccInfo".equals(BankBusinessConfig.balanceChoose())) {
            list = root.getChildren("NTQACINFZ");
        } else {
            list = root.getChildren("NTQADINFZ");
        }
        // When no matching records are found, the response is built without a list rather than
        // raising an error.
        if (null == list || list.size() == 0) {
            return new EBBankBalanceResponse();
        }

        List<BalanceInfo> infos = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            Element ntqacinfz = list.get(i);

            BalanceInfo balanceInfo = new BalanceInfo();
            // The entry is added before it is filled, so an account whose record reports an error
            // still appears in the result, carrying its error text.
            infos.add(balanceInfo);

            String accNo = ntqacinfz.getChildTextTrim("ACCNBR");
            BankAcnt bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
            balanceInfo.setBankAcnt(bankAcnt);
            String ERRCOD = ntqacinfz.getChildTextTrim("ERRCOD");
            //单个账户查询失败时记录错误信息
            if (!"SUC0000".equals(ERRCOD) && !"GetAccInfo".equals(BankBusinessConfig.balanceChoose())) {
                String ERRTXT = ntqacinfz.getChildTextTrim("ERRTXT");
                balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
                balanceInfo.setError(ERRTXT);
            } else {
                String balance = ntqacinfz.getChildTextTrim("ONLBLV");
                String usableBalance = ntqacinfz.getChildTextTrim("AVLBLV");
                String currType = ntqacinfz.getChildTextTrim("CCYNBR");
                String accBalance = ntqacinfz.getChildTextTrim("ACCBLV");
                String intcod = ntqacinfz.getChildTextTrim("INTCOD");
                // INTCOD "S" takes both the available and the current balance from ACCBLV and
                // leaves the last-day balance unset. Any other value maps ONLBLV to current,
                // ACCBLV to last-day and AVLBLV to available. new BigDecimal throws if the chosen
                // field is missing or not numeric.
                if (!StringUtils.isEmpty(intcod) && "S".equals(intcod)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(accBalance));
                    balanceInfo.setCurrentBalance(new BigDecimal(accBalance));
                } else {
                    balanceInfo.setCurrentBalance(new BigDecimal(balance));
                    balanceInfo.setLastDayAvlBalance(new BigDecimal(accBalance));
                    balanceInfo.setAvailableBalance(new BigDecimal(usableBalance));
                }
                // The balance time is the moment of parsing, not a time supplied by the bank.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                balanceInfo.setBankCurrency(currType);
                // A currency mismatch on any successful record throws and discards every record
                // parsed so far. The comparison is case-sensitive, so CCYNBR must match the
                // request's currency code exactly.
                if (!bankBalanceRequest.getBankCurrency().equals(currType)) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(
                                    ResManager.loadKDString("查询币别(%1$s)与账户实际币别不符，请以'%2$s'作为余额查询的条件",
                                            "BatchBalanceImpl_7", "ebg-aqap-banks-cmb-dc"),
                                    CurrencyUtils.getCurrencyName(bankBalanceRequest.getBankCurrency()),
                                    CurrencyUtils.getCurrencyName(currType)
                            )
                    );
                }
            }
        }
        return new EBBankBalanceResponse(infos);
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

    @Override
    public int limit() {
        return 10;
    }
}
