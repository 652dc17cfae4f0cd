/*
 * Queries the current balance of one account with transaction B2EAcBalQry. pack fills the shared
 * message body with the account and currency, configFactory points the connection at the same code
 * without signing, and parse checks the Head before reading the Body's balances. The result is
 * always a single BalanceInfo for the requested account.
 */
package kd.ebg.aqap.banks.zzb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 当日余额查询
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final String TRANCODE = "B2EAcBalQry";

    @Override
    public String pack(BankBalanceRequest request) {
        // A new 18-character request sequence is generated for each query.
        Element root = ZZB_Packer.buildMessage(TRANCODE, Sequence.gen18Sequence());
        // buildMessage has already added the empty Body, so it is fetched here rather than
        // created.
        Element body = root.getChild("Body");
        JDomUtils.addChild(body, "AcNo", request.getAcnt().getAccNo()); // 账号
        // An empty bank currency is sent as CNY.
        JDomUtils.addChild(body, "Currency", StringUtils.isEmpty(request.getBankCurrency()) ? "CNY" : request.getBankCurrency()); // 币种
        return ZZB_Packer.toXml(root);
    }

    /**
     * 应答 Body：Balance 账面余额，AvailBal 可用余额，LastDayBal 昨日余额
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String rspStr) {
        // Parsed with the login charset, the same one toXml used for the request.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        // Any code other than success, the timeout code included, aborts with the code and the
        // bank's message.
        if (!BankBusinessConfig.SUCCESS_CODE.equals(headRsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败：%1$s %2$s",
                    "TodayBalanceImpl_0", "ebg-aqap-banks-zzb-dc", new Object[0]), headRsp.getResponseCode(), headRsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        // The currency is copied from the request as given, without the CNY default used in pack.
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The timestamp is the local time of parsing, not a time reported by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // Balance is required: a missing or blank value throws with the label as the field name.
        String balance = JDomUtils.getChildTextTrimNotNull(body, "Balance",
                ResManager.loadKDString("账面余额", "TodayBalanceImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]));
        balanceInfo.setCurrentBalance(new BigDecimal(balance));
        String availBal = body.getChildTextTrim("AvailBal");
        // Example: Balance 100.00 with no AvailBal gives an available balance of 100.00.
        balanceInfo.setAvailableBalance(StringUtils.isEmpty(availBal) ? new BigDecimal(balance) : new BigDecimal(availBal));
        String lastDayBal = body.getChildTextTrim("LastDayBal");
        // LastDayBal is optional and is left unset when absent.
        if (!StringUtils.isEmpty(lastDayBal)) {
            balanceInfo.setLastDayAvlBalance(new BigDecimal(lastDayBal));
        }
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        ZZB_Packer.configFactory(factory, TRANCODE, false);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "TodayBalanceImpl_2", "ebg-aqap-banks-zzb-dc", new Object[0]);
    }
}
