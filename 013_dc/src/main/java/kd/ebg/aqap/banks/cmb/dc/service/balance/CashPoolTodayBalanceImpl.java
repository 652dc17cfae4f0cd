/*
 * Reads today's balance for a cash-pool account by sending a single-account GetAccInfo request and
 * mapping the first NTQACINFZ record into one BalanceInfo. match routes only accounts that
 * ConfigHelper marks as cash-pool accounts. pack looks up the account's CRPSEQ, CRSCOD and branch
 * number, then writes the branch and account number. parse checks the response head, derives the
 * amounts and rejects a currency that differs from the request.
 */
package kd.ebg.aqap.banks.cmb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class CashPoolTodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    EBGLogger log =EBGLogger.getInstance().getLogger(CashPoolTodayBalanceImpl.class);
    /**
     * As in the history query, routing depends only on the account number being configured as a
     * cash-pool account.
     */
    @Override
    public boolean match(BankBalanceRequest request) {
        return ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        String accNo=acnt.getAccNo();
        // 子公司协议序号
        String crpseq = BankBusinessConfig.getCRPSEQ(accNo);
        // 协议编号
        String crscod = BankBusinessConfig.getCRSCOD(accNo);
        if (StringUtils.isEmpty(crpseq)||StringUtils.isEmpty(crscod)) {
            String errorMsg = String.format(ResManager.loadKDString("虚拟现金池余额查询失败！出错原因为:协议编号[%1$s]或子公司协议序号[%2$s]为空","CashPoolTodayBalanceImpl_10","ebg-aqap-banks-cmb-dc"), crscod, crpseq);
            EBExceiptionUtil.serviceException(errorMsg);
        }
        // Only the branch number from CMBStore and the account number are written into the
        // request; the agreement codes read above are not sent.
        String branchNo = CMBStore.getInstance().getAreaCode(acnt);
        Element root = CMB_DC_Packer.packRoot("GetAccInfo");
        Element  sdkacinfx = JDomUtils.addChild(root, "SDKACINFX");

        JDomUtils.addChild(sdkacinfx, "BBKNBR", branchNo);
        JDomUtils.addChild(sdkacinfx, "ACCNBR", accNo);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root,encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr,encoding);
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // A head code other than "0", compared ignoring case, fails the query with the bank's code
        // and message.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("虚拟现金池余额查询失败！招行响应码:%1$s;出错原因为:%2$s","CashPoolTodayBalanceImpl_11","ebg-aqap-banks-cmb-dc"), headRsp.getResponseCode(), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // Only the first NTQACINFZ child is read, so a response with several records yields a
        // balance for the first one only.
        Element ntqacinfz = root.getChild("NTQACINFZ");
        String accNo = ntqacinfz.getChildTextTrim("ACCNBR");
        String balance = ntqacinfz.getChildTextTrim("ONLBLV");
        String usableBalance = ntqacinfz.getChildTextTrim("AVLBLV");
        String currType = ntqacinfz.getChildTextTrim("CCYNBR");//（币种）
        String accBalance = ntqacinfz.getChildTextTrim("ACCBLV");
        // INTCOD is read untrimmed, unlike the other fields, and compared ignoring case below. So
        // "s" matches as well as "S", but " S" does not.
        String intcod = ntqacinfz.getChildText("INTCOD");

        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balances.add(balanceInfo);
        log.info("解析到招行返回的'上日余额'为" + accBalance + "元");
        // The last-day balance is always reported as zero; ACCBLV is only logged under that label.
        balanceInfo.setLastDayAvlBalance(new BigDecimal("0.0"));

        log.info("解析到招行返回的'当前余额'为" + balance + "元");
        // The current balance is taken from ACCBLV, while ONLBLV is only logged.
        balanceInfo.setCurrentBalance(new BigDecimal(accBalance));

        log.info("解析到招行返回的'可用余额'为" + usableBalance + "元");
        // With INTCOD S the available balance equals ACCBLV; otherwise it is AVLBLV plus ACCBLV.
        // For example, AVLBLV 100.00 and ACCBLV 50.00 give 150.00.
        if("S".equalsIgnoreCase(intcod)){
            balanceInfo.setAvailableBalance(new BigDecimal(accBalance));

        }else{
            balanceInfo.setAvailableBalance(new BigDecimal(usableBalance).add(new BigDecimal(accBalance)));
        }

        BankAcnt bankAcnt = new BankAcnt();
        balanceInfo.setBankAcnt(bankAcnt);
        balanceInfo.setBankCurrency(currType);
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // The account number comes from the response record, not from the request.
        bankAcnt.setAccNo(accNo);
        // The currency check ignores case and runs after the entry is built, so a mismatch throws
        // and no balance is returned.
        if (!request.getBankCurrency().equalsIgnoreCase(currType)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询币别(%1$s)与账户实际币别不符，请以'%2$s'作为余额查询的条件","CashPoolTodayBalanceImpl_12","ebg-aqap-banks-cmb-dc"),
                    CurrencyUtils.getCurrencyName(request.getBankCurrency()),
                    CurrencyUtils.getCurrencyName(currType)));
        }

        return new EBBankBalanceResponse(balances);
    }

    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("李文","CashPoolTodayBalanceImpl_8","ebg-aqap-banks-cmb-dc");
    }

    /**
     * Matches the root transaction code written by pack.
     */
    @Override
    public String getBizCode() {
        return "GetAccInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("现金池账户额度积数查询","CashPoolTodayBalanceImpl_9","ebg-aqap-banks-cmb-dc");
    }
}
