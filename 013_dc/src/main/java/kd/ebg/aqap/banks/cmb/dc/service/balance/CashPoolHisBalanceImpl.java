/*
 * Queries the history of a cash-pool account's limit amount over a date range, using the
 * SDKNTCACHST transaction. match selects this implementation only for accounts that ConfigHelper
 * marks as cash-pool accounts. pack requires the account's CRPSEQ and CRSCOD from
 * BankBusinessConfig and sends them with the start and end dates. parse checks the response head
 * and turns each NTAUBLSTZ record into one dated BalanceInfo.
 */
package kd.ebg.aqap.banks.cmb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class CashPoolHisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    EBGLogger log =EBGLogger.getInstance().getLogger(CashPoolHisBalanceImpl.class);
    /**
     * Routing depends only on whether the account number is configured as a cash-pool account;
     * currency and dates play no part.
     */
    @Override
    public boolean match(BankBalanceRequest request) {
        return ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        String accNo=acnt.getAccNo();
        String crpseq = BankBusinessConfig.getCRPSEQ(accNo);
        String crscod = BankBusinessConfig.getCRSCOD(accNo);
        // Both codes are required; if either is empty the query stops before any request is built.
        // The message shows the CRSCOD value first, then CRPSEQ.
        if (StringUtils.isEmpty(crpseq)||StringUtils.isEmpty(crscod)) {
            String errorMsg = String.format(ResManager.loadKDString("虚拟现金池余额查询失败！出错原因为:协议编号[%1$s]或子公司协议序号[%2$s]为空","CashPoolHisBalanceImpl_8","ebg-aqap-banks-cmb-dc"), crscod, crpseq);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        
        Element root = CMB_DC_Packer.packRoot("SDKNTCACHST");
        Element ntaublsty = JDomUtils.addChild(root, "NTAUBLSTY");
        request.getStartDate();
        // Dates are sent as eight-digit yyyyMMdd strings. Both request dates must be set, since
        // DateTimeFormatter.format throws on a null date.
        JDomUtils.addChild(ntaublsty, "BEGDAT", DateTimeFormatter.ofPattern("yyyyMMdd").format(request.getStartDate()));
        JDomUtils.addChild(ntaublsty, "ENDDAT", DateTimeFormatter.ofPattern("yyyyMMdd").format(request.getEndDate()));
        JDomUtils.addChild(ntaublsty, "CRPSEQ", crpseq);
        JDomUtils.addChild(ntaublsty, "CRSCOD", crscod);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr,encoding);

        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // A head code other than "0", compared ignoring case, fails the whole query with the
        // bank's code and message.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("虚拟现金池余额查询失败！招行响应码:%1$s;出错原因为:%2$s","CashPoolHisBalanceImpl_9","ebg-aqap-banks-cmb-dc"), headRsp.getResponseCode(), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // JDOM returns an empty list when no NTAUBLSTZ is present, so such a response yields a
        // result with no balances rather than an error.
        List<Element> elements = root.getChildren("NTAUBLSTZ");
        List<BalanceInfo> balances = new ArrayList<>(1);
        for (int i =0;i<elements.size();i++){
            BalanceInfo balanceInfo = new BalanceInfo();
            // Text is read untrimmed here, so surrounding whitespace in LMTDAT or LMTAMT makes the
            // date or amount parsing fail.
            String lmtdat = elements.get(i).getChildText("LMTDAT");
            String lmtamt = elements.get(i).getChildText("LMTAMT");
            log.info(lmtdat+"余额是"+lmtamt);
            // Account and currency are copied from the request, not the record; only the amount
            // and the date come from the bank.
            balanceInfo.setBankAcnt(request.getAcnt());
            balanceInfo.setBankCurrency(request.getBankCurrency());
            // LMTAMT becomes the current balance; a missing or non-numeric value throws from new
            // BigDecimal.
            balanceInfo.setCurrentBalance(new BigDecimal(lmtamt));
            LocalDateTime balanceDate;
            try {
                // Each day's amount is stamped at the last second of that day: the eight-digit
                // LMTDAT plus the fixed "235959" is parsed as yyyyMMddHHmmss. A malformed date is
                // rethrown as a service exception naming the raw LMTDAT.
                balanceDate = LocalDateTime.parse(
                        lmtdat + "235959",
                        DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                );
                balanceInfo.setBalanceDateTime(balanceDate);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析银行返回余额日期错误：%s", "CashPoolHisBalanceImpl_10", "ebg-aqap-banks-cmb-dc"), lmtdat), e);
            }
            balances.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balances);
    }
    @Override
    public LocalDate limitDate() {
        return LocalDate.of(1970, 1, 1);
    }
    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("李文","CashPoolHisBalanceImpl_6","ebg-aqap-banks-cmb-dc");
    }

    /**
     * Matches the root transaction code written by pack.
     */
    @Override
    public String getBizCode() {
        return "SDKNTCACHST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("现金池账户额度历史查询","CashPoolHisBalanceImpl_7","ebg-aqap-banks-cmb-dc");
    }
}
