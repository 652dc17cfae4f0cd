/*
 * Queries historical daily balances for one account at a time with the QHISBAL transaction and
 * turns the reply into balance records. pack builds an XML request under the eb/in node for the
 * account currently set on the request header. parse reads eb/pub for the status and one rd
 * element per returned day under eb/out. hisBalance runs the inherited doBiz once per account in
 * the request, rewriting the shared header's account before each call. An account whose query
 * raises an EBServiceException gets an error record instead, so one failure does not stop the
 * others.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {//QHISBAL

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HistoryBalanceImpl.class);
    /**
     * Transaction code used both as the root name passed to the packer and as the business code
     * reported by getBizCode.
     */
    private final static String transCode = "QHISBAL";

    @Override
    public String pack(BankBalanceRequest request) {
        // The account comes from the header, not the account list; hisBalance sets it just before
        // each doBiz call, so pack depends on that order.
        BankAcnt acnt = request.getHeader().getAcnt();
        String accNo = acnt.getAccNo();
        String inputBankCurrency = request.getHeader().getBankCurrency();
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "AccNo", accNo);
        JDomUtils.addChild(in, "CurrType", inputBankCurrency);
        // Dates go out in compact yyyyMMdd form via BASIC_ISO_DATE.
        JDomUtils.addChild(in, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(in, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(in, "AcctSeq", "");
        // The same context charset is used to serialize here and to read the reply in parse, so
        // both sides agree on encoding.
        String encoding = EBContext.getContext().getCharsetName();
        String requestMessage = JDomUtils.root2String(root, encoding);
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode, "0.0.1.0");

    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String retMsg = ICBC_CMP_Parser.decodeRsp(responseStr, true);
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(retMsg, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        // Any header code other than "0" fails the whole reply, with the code and message joined
        // by a space in the error text.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s", "HistoryBalanceImpl_8", "ebg-aqap-banks-icbc-cmp",
                    new Object[0]), StrUtil.join(" ", headRsp.getResponseCode(), headRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element out = eb.getChild("out");

        // Account number and name are read once from out and copied onto every day's record below.
        String accNo = JDomUtils.getChildText(out, "AccNo");
        String accName = JDomUtils.getChildText(out, "AccName");

        List list = out.getChildren("rd");
        List<BalanceInfo> balances = new ArrayList<>(list.size());
        // An empty rd list is treated as a malformed reply rather than an empty result, so the
        // caller gets an error instead of zero balances.
        if (list.size() == 0) {
            String errorMsg = ResManager.loadKDString("工行余额查询返回报文格式错误,不含rd元素", "HistoryBalanceImpl_1",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        for ( int i = 0; i < list.size(); i++ ) {
            BalanceInfo info = new BalanceInfo();
            Element rd = (Element) list.get(i);
            String balance = rd.getChildTextTrim("Amount");//对应余额
            String CurrType = request.getHeader().getBankCurrency();//这个值在查询请求报文时写什么   请查看接口文档的最后备注部分
            String transDate = rd.getChildTextTrim("Date");//余额日期
            String iRetMsg = rd.getChildTextTrim("iRetMsg");//对应我们常规的错误信息
            String errorMsg = "";
            // A per-row bank message, when present, is used only to enrich the error text if the
            // amount is missing.
            if (!StrUtil.isEmpty(iRetMsg)) {
                errorMsg = String.format(ResManager.loadKDString("  银行返回:%s", "HistoryBalanceImpl_9", "ebg-aqap-banks-icbc-cmp", new Object[0]), iRetMsg);
            }
            // A single row without Amount aborts the whole parse and discards the rows already
            // built.
            if (StrUtil.isEmpty(balance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行返回的当前余额为空%s", "HistoryBalanceImpl_10", "ebg-aqap-banks-icbc-cmp", new Object[0]), errorMsg));
            }

            logger.info("解析到工行返回的'当前余额'为" + balance + "分");
            // The log marks the raw amount as cents; ParserUtils converts that string before it is
            // stored as the current balance.
            info.setCurrentBalance(ParserUtils.convertCentStr2Yuan(balance));

            try {
                // LocalDate.parse accepts only the ISO yyyy-MM-dd form, so a row date in another
                // shape, or a missing one, lands in the catch and aborts the parse with that date
                // in the message.
                LocalDate balanceDate = LocalDate.parse(transDate);
                // The reply carries only a date, so the current clock time is attached to build a
                // date-time.
                LocalDateTime balanceDateTime = LocalDateTime.of(balanceDate, LocalTime.now());
                info.setBalanceDateTime(balanceDateTime);
            } catch ( Exception e ) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析余额日期%s发生异常。",
                        "HistoryBalanceImpl_11", "ebg-aqap-banks-icbc-cmp", new Object[0]), transDate), e);
            }
            //必须设置的其他信息
            BankAcnt bankAcnt = new BankAcnt();
            info.setBankAcnt(bankAcnt);
            // Currency is taken from the request header rather than the reply, so every row
            // carries the currency that was asked for.
            info.setBankCurrency(CurrType);
            bankAcnt.setAccNo(accNo);
            bankAcnt.setAccName(accName);
            balances.add(info);
        }
        return new EBBankBalanceResponse(balances);

    }

    //QHISBAL
    @Override
    public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
        List<BankAcnt> bankAcntList = request.getBankAcntList();
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        EBBankBalanceResponse response = null;
        // Each pass overwrites the header account, so after the loop the request still points at
        // the last account in the list.
        for ( BankAcnt bankAcnt : bankAcntList ) {
            try {
                request.getHeader().setAcnt(bankAcnt);
                // Balances parsed for each account are appended in the order of the account list.
                response = this.doBiz(request);
                balanceInfos.addAll(response.getBalances());
            } catch ( EBServiceException e ) {
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                balanceInfo.setBankCurrency(request.getBankCurrency());
                balanceInfo.setError(String.format(ResManager.loadKDString("查询历史余额，银行返回错误：%s",
                        "HistoryBalanceImpl_12", "ebg-aqap-banks-icbc-cmp", new Object[0]), e.getCause()));
                balanceInfos.add(balanceInfo);
            }
        }
        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Returns false for accounts that the bank property config marks as fixed, so this handler
        // is not matched for them.
        return !BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Keeps the base connection setup, then adds a form-urlencoded Content-Type header for
        // this transaction.
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public LocalDate limitDate() {
        // The earliest date allowed for a history query, here the start of the Unix epoch.
        return LocalDate.of(1970, 1, 1);
    }

    @Override
    public String getDeveloper() {
        return "zhang san";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HistoryBalanceImpl_7", "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }
}
