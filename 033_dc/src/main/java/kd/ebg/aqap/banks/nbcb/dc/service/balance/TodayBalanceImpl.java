/*
 * Queries today's balance for a single account. pack builds an NBCBEBankData request containing
 * the query session header, a serial number and time, and a ReqParam list holding one row for the
 * account. parse checks the reply through ResponseCheck, scans the returned rows, and turns the
 * first row whose account number matches into one BalanceInfo. The session comes from the shared
 * LoginAndOut instance, which ResponseCheck may flag for renewal.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.ResponseCheck;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Document;
import org.jdom.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element NBCBEBankData = new Element("NBCBEBankData");
        // The header is filled with the query session id, the service name and CUR_BALANCE, which
        // is also the type reported by getBizCode.
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Query(), "srv004_batchAccountInfoQuery", EBBizType.CUR_BALANCE);
        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        /** 交易请求信息 */
        JDomUtils.addChild(opReq, "serialNo", RequestContextUtils.getRequestContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        /**
         * 商户编号
         */
        JDomUtils.addChild(ReqParam, "SHMU", "1");

        Element list = new Element("list");
        Element row = new Element("row");
        // Exactly one row is sent, carrying the requested account number.
        JDomUtils.addChild(row, "ZHHA", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(list, row);
        JDomUtils.addChild(ReqParam, list);
        // This is the four-letter string "null", not a Java null, so the element holds that text.
        String signData = "null";
        JDomUtils.addChild(NBCBEBankData, "signData", signData);

        Document document = new Document(NBCBEBankData);
        // The request is serialized with the context charset, and parse reads the reply with that
        // same charset.
        return DomHelper.doc2StringPlain(document, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        Element NBCBEBankData = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // This throws before any row is read if the session failed or retCode is not a success
        // code.
        ResponseCheck.checkResponse(NBCBEBankData, ResManager.loadKDString("批量余额查询业务",
                "TodayBalanceImpl_0", "ebg-aqap-banks-nbcb-dc"));
        Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
        Element list = DomHelper.getChildElementNotNull(opRep, "list");
        // An empty or missing-row list skips the loop and reaches the exception at the end.
        List<Element> rows = list.getChildren("row");

        int size = rows.size();
        for (int i = 0; i < size; i++) {
            Element row = rows.get(i);
            String ZHHA = DomHelper.getChildTextNotNull(row, "ZHHA");
            // The comparison is an exact string match, so a returned number that differs only in
            // padding or spacing is treated as a different account.
            if (false == bankBalanceRequest.getAcnt().getAccNo().equals(ZHHA)) {
                // 返回其他账号的余额
                logger.info("银行返回未知的账号:" + ZHHA);
                continue;
            }
            //match
            String YUER = DomHelper.getChildTextNotNull(row, "YUER", ResManager.loadKDString("账面余额", "TodayBalanceImpl_1", "ebg-aqap-banks-nbcb-dc"));
            // All three fields are mandatory in a matching row, and a missing one throws with its
            // label.
            String KYER = DomHelper.getChildTextNotNull(row, "KYER", ResManager.loadKDString("可用余额", "TodayBalanceImpl_2", "ebg-aqap-banks-nbcb-dc"));
            String BIZH = DomHelper.getChildTextNotNull(row, "BIZH", ResManager.loadKDString("币种", "TodayBalanceImpl_3", "ebg-aqap-banks-nbcb-dc"));

            BalanceInfo balance = new BalanceInfo();
            List<BalanceInfo> balances = new ArrayList<>(1);
            balances.add(balance);
            balance.setBankAcnt(bankBalanceRequest.getAcnt());
            // The timestamp is the local time of parsing, not a time supplied by the bank.
            balance.setBalanceDateTime(LocalDateTime.now());
            balance.setAvailableBalance(this.convert(KYER, ResManager.loadKDString("可用余额", "TodayBalanceImpl_2", "ebg-aqap-banks-nbcb-dc")));
            balance.setCurrentBalance(this.convert(YUER, ResManager.loadKDString("账面余额", "TodayBalanceImpl_1", "ebg-aqap-banks-nbcb-dc")));
            balance.setBankCurrency(BIZH);
            // The method returns on the first matching row, so any later rows are ignored.
            return new EBBankBalanceResponse(balances);
        }

        // Reached when no row matches the requested account, including when the list is empty.
        throw EBExceiptionUtil.serviceException(
                String.format(
                        ResManager.loadKDString("查询账户账号(%1$s)余额失败,银行未返回该账号的余额信息.",
                                "TodayBalanceImpl_8", "ebg-aqap-banks-nbcb-dc"), bankBalanceRequest.getAcnt().getAccNo()));
    }

    /**
     * Adds the text to "0.00" through BigDecimalHelper. Any failure, for example on "abc", is
     * rethrown with the field label and the raw value, keeping the original exception as its
     * cause.
     */
    private BigDecimal convert(String amt, String tips) throws EBServiceException {
        try {
            return BigDecimalHelper.add("0.00", amt);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("转换%1$s出错,待转换的值为:%2$s",
                            "TodayBalanceImpl_9", "ebg-aqap-banks-nbcb-dc"), tips, amt), e);
        }
    }

    @Override
    public String getDeveloper() {
        return "deng_xu";
    }

    @Override
    public String getBizCode() {
        return EBBizType.CUR_BALANCE.getBizId();
    }

    @Override
    public String getBizDesc() {
        return EBBizType.CUR_BALANCE.getBizName();
    }

    /**
     * Connection setup is delegated to NBCBEBankDataHelper, the same helper that builds the
     * request header.
     */
    public void configFactory(ConnectionFactory connectionFactory){
        NBCBEBankDataHelper.configConnection(connectionFactory);

    }

}
