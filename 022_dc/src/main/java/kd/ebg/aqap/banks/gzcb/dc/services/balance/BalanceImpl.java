/*
 * Runs the account balance query for this bank on the shared balance framework. pack builds and
 * signs the srv004 request, wraps it with a session id from LoginAndOut, and records its byte
 * length in an instance field. configFactory then puts that length into the Content-Length header,
 * so pack has to run on the same instance before configFactory. parse checks the response head,
 * verifies that the returned account matches the request, and maps the three balances and the
 * currency into one BalanceInfo.
 */
package kd.ebg.aqap.banks.gzcb.dc.services.balance;

import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.GZCBEBankDataHelper;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.banks.gzcb.dc.loginout.LoginAndOut;
import kd.ebg.aqap.banks.gzcb.dc.sign.SignService;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Document;
import org.jdom.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    /**
     * 请求报文的长度
     */
    private int contentLength = 0;

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // The session id goes into the wrapper added at the end, not into the signed fields.
        String sessionId = LoginAndOut.getLoginAndOut().loginSessionId4Query();

        Element GZCBEBankData = new Element("GZCBEBankData");
        Element opReq = JDomUtils.addChild(GZCBEBankData, "opReq");

        // The serial comes from the request context, which ties this request to the framework's
        // sequence for the call.
        String serialNo = RequestContextUtils.getRequestContext().getBankRequestSeq();//交易流水号
        JDomUtils.addChild(opReq, "serialNo", serialNo);

        String date = DateUtil.formatDateTime(new Date());//报文请求时间
        JDomUtils.addChild(opReq, "reqTime", date);

        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "ZHHA", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(ReqParam, "BIZH", bankBalanceRequest.getBankCurrency());

        // The signed string repeats serial, time, account and currency in tag order, each followed
        // by "|", giving S|T|A|C|.
        String sign = serialNo + "|" + date + "|" + bankBalanceRequest.getAcnt().getAccNo() + "|" + bankBalanceRequest.getBankCurrency() + "|";

        Element signInfo = JDomUtils.addChild(GZCBEBankData, "signInfo");
        SignService signService = new SignService();
        JDomUtils.addChild(signInfo, "signed_data", signService.sign(sign));

        Document document = new Document(GZCBEBankData);
        String xml = DomHelper.doc2StringPlain(document, RequestContextUtils.getCharset());

        String saq = GZCBEBankDataHelper.add(xml, sessionId, "srv004_accountBalanceQuery");
        try {
            // The length is counted in bytes of the request charset, not in characters: 3 ASCII
            // characters plus 2 characters that the charset encodes in 2 bytes each give 7.
            contentLength = saq.getBytes(RequestContextUtils.getCharset()).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return saq;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // checkHead takes the raw response and returns the element whose opResult child holds the
        // data.
        Element opRep = GZCBEBankDataHelper.checkHead(rspStr);
        Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");

        String ZHHA = DomHelper.getChildTextNotNull(opResult, "ZHHA"); //账号
        // Stops a response for another account from being stored under the requested one.
        if (!bankBalanceRequest.getAcnt().getAccNo().equals(ZHHA)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回的帐号%s",
                    "BalanceImpl_9", "ebg-aqap-banks-gzcb-dc"), ZHHA)
                    + String.format(ResManager.loadKDString("不等于查询的帐号%s",
                    "BalanceImpl_10", "ebg-aqap-banks-gzcb-dc"), bankBalanceRequest.getAcnt().getAccNo()));
        }

        // The tip text is shown in the error if the tag is missing.
        String ZHYE = DomHelper.getChildTextNotNull(opResult, "ZHYE", ResManager.loadKDString("账户余额", "BalanceImpl_2", "ebg-aqap-banks-gzcb-dc"));
        String KYYE = DomHelper.getChildTextNotNull(opResult, "KYYE", ResManager.loadKDString("可用余额", "BalanceImpl_3", "ebg-aqap-banks-gzcb-dc"));
        String SRYE = DomHelper.getChildTextNotNull(opResult, "SRYE", ResManager.loadKDString("上日余额", "BalanceImpl_4", "ebg-aqap-banks-gzcb-dc"));
        String BIZH = DomHelper.getChildTextNotNull(opResult, "BIZH", ResManager.loadKDString("币种", "BalanceImpl_5", "ebg-aqap-banks-gzcb-dc"));

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(bankBalanceRequest.getAcnt());
        // The balance time is the local time of parsing; no time field is read from the response.
        balance.setBalanceDateTime(LocalDateTime.now());
        balance.setCurrentBalance(convert(ZHYE, ResManager.loadKDString("账户余额", "BalanceImpl_2", "ebg-aqap-banks-gzcb-dc")));
        balance.setAvailableBalance(convert(KYYE, ResManager.loadKDString("可用余额", "BalanceImpl_3", "ebg-aqap-banks-gzcb-dc")));
        balance.setLastDayAvlBalance(convert(SRYE, ResManager.loadKDString("上日余额", "BalanceImpl_4", "ebg-aqap-banks-gzcb-dc")));
        // The currency is taken from the response rather than from the request.
        balance.setBankCurrency(BIZH);

        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        rsp.setBalances(Lists.newArrayList(balance));
        return rsp;
    }

    public BigDecimal convert(String amt, String tips) {
        try {
            // Adding the text to "0.00" both parses it and yields a BigDecimal; text that is not a
            // number fails here and is rethrown with the field name and the raw value.
            return BigDecimalHelper.add("0.00", amt);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("转换%s",
                    "BalanceImpl_11", "ebg-aqap-banks-gzcb-dc"), tips)
                    + String.format(ResManager.loadKDString("出错,待转换的值为:%s",
                    "BalanceImpl_12", "ebg-aqap-banks-gzcb-dc"), amt), e);
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "srv004_accountBalanceQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询 srv004_accountBalanceQuery", "BalanceImpl_8", "ebg-aqap-banks-gzcb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding = RequestContextUtils.getCharset();
        factory.setUri(RequestContextUtils.getBankParameterValue("uri"));
        // Uses the length stored by the last pack call on this instance.
        factory.setHttpHeader("Content-Length", Integer.toString(contentLength));
        // This charset matches the one used to serialize the XML and to count contentLength.
        factory.setHttpHeader("Content-Type", "text/xml; charset=" + encoding);
    }
}
