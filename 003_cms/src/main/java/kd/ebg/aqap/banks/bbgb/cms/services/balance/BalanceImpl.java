/*
 * Queries one account's balance with transaction 200108. pack builds a common XML head with the
 * request sequence, adds the account number and currency to its body, serializes it without an XML
 * declaration in the request charset and wraps it through TCommon.createCommonMsg. recv unwraps
 * the raw reply through TCommon.parseRecvMsg before parse reads it. parse rejects any response
 * code other than "0_0000", then builds a single BalanceInfo from the head's date and time and the
 * body's currency and amounts.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.balance;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt acnt = bankBalanceRequest.getAcnt();
        // The request sequence from the context becomes req_no in the head, which ties this
        // request to its reply.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        String tr_code = "200108";
        Element ap = TPacker.createCommonHead(tr_code, req_no);
        // The body element comes from createCommonHead; the account and currency fields are added
        // under it.
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", bankBalanceRequest.getBankCurrency());
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        log.info("---查询账户余额:" + xmlMsg);
        return TCommon.createCommonMsg(xmlMsg);
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseXml) {

        String encoding = RequestContextUtils.getCharset();
        org.jdom.Element ap = JDomUtils.string2Root(responseXml, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        // Any code other than "0_0000" throws a service exception carrying the bank's code and
        // message, so no partial balance is ever returned.
        if (!"0_0000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s","BalanceImpl_2", "ebg-aqap-banks-bbgb-cms",
                            new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage()));
        }
        String tr_acdt = head.getChildTextTrim("tr_acdt");
        String tr_time = head.getChildTextTrim("tr_time");
        Element body = ap.getChild("body");
        String cur_code = body.getChildTextTrim("cur_code");
        String balance = body.getChildTextTrim("balance");
        String use_balance = body.getChildTextTrim("use_balance");
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
        // The currency is taken from the response, not from the request.
        balanceInfo.setBankCurrency(cur_code);
        // The accounting date and the time are joined before parsing; an eight-digit date and a
        // six-digit time give the fourteen characters the pattern expects. A missing part makes
        // the joined text fail the pattern, and the parse throws.
        balanceInfo.setBalanceDateTime(
                LocalDateTime.parse(tr_acdt + tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        // An empty balance leaves the current balance unset rather than failing on new BigDecimal.
        if (!StringUtils.isEmpty(balance)) {
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
        }
        // The available balance follows the same rule, independently of the current balance.
        if (!StringUtils.isEmpty(use_balance)) {
            balanceInfo.setAvailableBalance(new BigDecimal(use_balance));
        }
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Matches the tr_code that pack puts in the head.
        return "200108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户余额 (200108交易)","BalanceImpl_1", "ebg-aqap-banks-bbgb-cms",
         new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The base recv reads the raw stream, and TCommon.parseRecvMsg strips the transport
        // wrapping to leave the XML that parse turns into a root element.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

}
