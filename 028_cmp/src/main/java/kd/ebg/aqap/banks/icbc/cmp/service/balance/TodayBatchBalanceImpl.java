/*
 * Builds and reads the bank's batch balance query for the current day. match accepts a request
 * only when its start date is today. pack turns the request's accounts and one currency into an
 * XML message with one rd record per account, then wraps it with a message head. parse decodes the
 * reply, checks the header code and builds one BalanceInfo for each returned rd. The shared
 * transCode field names the transaction in both the XML root and the head.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.CommonUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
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
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class TodayBatchBalanceImpl extends AbstractBalanceImpl implements ITodayBatchBalance {
    /**
     * Transaction code that pack writes into both the XML root and the message head; getBizCode
     * returns the same literal, so the two must be changed together.
     */
    String transCode = "QACCBAL";
    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBatchBalanceImpl.class);

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "QACCBAL";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("当日批量余额查询", "TodayBatchBalanceImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }

    /**
     * A null start date is rejected too, because LocalDate.equals returns false for null.
     */
    @Override
    public boolean match(BankBalanceRequest request) {
        return LocalDate.now().equals(request.getStartDate());
    }

    /**
     * Every account is sent with the request's single currency, and the reserved and
     * account-sequence fields are sent empty.
     */
    public String pack(BankBalanceRequest bankBalanceRequest) {
        List<BankAcnt> bankAccountList = bankBalanceRequest.getBankAcntList();
        String inputBankCurrency = bankBalanceRequest.getBankCurrency();
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        // TotalNum is the account count: three accounts give TotalNum 3, SynFlag 1 and three rd
        // records, while one account gives SynFlag 0. An empty list still produces a message, with
        // TotalNum 0, SynFlag 1 and no rd.
        JDomUtils.addChild(in, "TotalNum", String.valueOf(bankAccountList.size()));
        JDomUtils.addChild(in, "BLFlag", "0");
        if (bankAccountList.size() == 1) {
            JDomUtils.addChild(in, "SynFlag", "0");
        }else {
            JDomUtils.addChild(in, "SynFlag", "1");
        }
        Element rd;
        for (int i = 0; i < bankAccountList.size(); i++) {
            String accNo = bankAccountList.get(i).getAccNo();
            rd = JDomUtils.addChild(in, "rd");
            // Each record gets its own newly generated sequence number, so no two rd records in
            // one message share one.
            JDomUtils.addChild(rd, "iSeqno", Sequence.gen18Sequence());
            JDomUtils.addChild(rd, "AccNo", accNo); // 账号
            JDomUtils.addChild(rd, "CurrType", inputBankCurrency); // 币种
            JDomUtils.addChild(rd, "ReqReserved3", ""); // 账号序号
            JDomUtils.addChild(rd, "AcctSeq", ""); // 帐号序号
        }
        // The XML is serialised with the request context's charset, the same charset parse uses to
        // read the reply.
        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2String(root, encoding);
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode, "0.0.1.0");
    }

    /**
     * Any failure, whether in the header or in a single record, throws and discards the whole
     * batch, so no partial list is ever returned.
     */
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        String retMsg = ICBC_CMP_Parser.decodeRsp(rspStr, true);

        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(retMsg, encoding);

        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        // Only header code 0 counts as success; for any other code, the code and message are
        // joined with a space to form the error text.
        if (!"0".equals(headRsp.getResponseCode())) {
        	String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s", "TodayBatchBalanceImpl_8", "ebg-aqap-banks-icbc-cmp", new Object[0]), 
        			StringUtils.catWithSpace(new String[]{headRsp.getResponseCode(), headRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element out = eb.getChild("out");
        List<?> list = out.getChildren("rd");
        List<BalanceInfo> bList = new ArrayList<>(16);
        BalanceInfo info = null;
        BankAcnt bankAcnt = null;

        // A successful header with no rd under out is treated as a malformed reply.
        if (list == null || list.size() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行余额查询返回报文格式错误,不含rd元素", "TodayBatchBalanceImpl_2", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        }

        for (int i = 0; i < list.size(); i++) {
            Element rd = (Element) list.get(i);
            info = new BalanceInfo();
            String accNo = rd.getChildTextTrim("AccNo");
            String balance = rd.getChildTextTrim("Balance");
            String usableBalance = rd.getChildTextTrim("UsableBalance");
            String currType = rd.getChildTextTrim("CurrType");
            String accBalance = rd.getChildTextTrim("AccBalance");
            String iRetMsg = rd.getChildTextTrim("iRetMsg");
            
            String errorMsg = "";
            // errorMsg only feeds the empty-value errors below, and it stays empty when the record
            // has no iRetMsg.
            if (!StringUtils.isEmpty(iRetMsg)) {
            	errorMsg = String.format(ResManager.loadKDString("  银行返回:", "TodayBatchBalanceImpl_3", "ebg-aqap-banks-icbc-cmp", new Object[0]), iRetMsg);
            }
            // The current, previous-day and available balances are each required, and the first
            // empty one throws with the account number. The values arrive in cents, as the log
            // text states, and are converted to yuan before they are stored.
            if (StringUtils.isEmpty(balance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                			"工行帐号%1$s返回的当前余额为空%2$s", "TodayBatchBalanceImpl_9", "ebg-aqap-banks-icbc-cmp", new Object[0]),
                        accNo, errorMsg));
            } else {
                logger.info("解析到工行帐号" + accNo + "返回的'当前余额'为" + balance + "分");
                info.setCurrentBalance(ParserUtils.convertCentStr2Yuan(balance));
            }
            if (StringUtils.isEmpty(accBalance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "工行帐号%1$s返回的上日余额为空%2$s", "TodayBatchBalanceImpl_10", "ebg-aqap-banks-icbc-cmp", new Object[0]),
                        accNo, errorMsg));
            } else {
                logger.info("解析到工行帐号" + accNo + "返回的'上日余额'为" + accBalance + "分");
                info.setLastDayAvlBalance(ParserUtils.convertCentStr2Yuan(accBalance));
            }
            if (StringUtils.isEmpty(usableBalance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "工行帐号%1$s返回的可用余额为空%2$s", "TodayBatchBalanceImpl_11", "ebg-aqap-banks-icbc-cmp", new Object[0]),
                        accNo, errorMsg));
            } else {
                logger.info("解析到工行帐号" + accNo + "返回的'可用余额'为" + usableBalance + "分");
                info.setAvailableBalance(ParserUtils.convertCentStr2Yuan(usableBalance));
            }

            // Cash-pool accounts get an extra query that receives the already filled info, so it
            // runs only after all three balances are set.
            if (CommonUtils.isCashPoolAcnt(accNo)){
                new QFACCTMEASImpl().queryAvailableBalance(info, accNo);
            }

            // The returned account carries only the number from the reply, and the currency comes
            // from the reply record rather than from the request.
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
            info.setBankAcnt(bankAcnt);

            info.setBankCurrency(currType);
            // The balance time is the local time of parsing, not a time reported by the bank.
            info.setBalanceDateTime(LocalDateTime.now());
            bList.add(info);
        }
        return new EBBankBalanceResponse(bList);
    }

    /**
     * The form-encoded Content-Type header is set after the base configuration has been applied.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * Returns 10 as this query's batch limit, the most accounts one message is meant to carry.
     */
    public int limit() {
        return 10;
    }
}
