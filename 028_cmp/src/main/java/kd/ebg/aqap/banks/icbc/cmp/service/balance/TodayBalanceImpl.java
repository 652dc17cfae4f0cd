/*
 * Queries the current-day balance of one account per request with the QACCBAL transaction and
 * converts the single returned row into a balance record. balance loops over the request's
 * accounts, setting each one on the shared header and running the inherited doBiz. pack asks for
 * one normal balance in an immediate query, tagged with the context's business sequence id. parse
 * requires exactly one rd row and demands current, previous-day and usable balances. Cash-pool
 * accounts get an extra available-balance lookup, and an account that fails with an
 * EBServiceException becomes an error record without stopping the loop.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.CommonUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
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
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

//QACCBAL
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);
    /**
     * Used as the root transaction name when packing and returned as the business code.
     */
    private final static String transCode = "QACCBAL";

    @Override//QACCBAL
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        List<BankAcnt> bankAcntList = request.getBankAcntList();
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        EBBankBalanceResponse response = null;
        // The header account is overwritten on each pass, so after the loop it holds the last
        // account in the list.
        for ( BankAcnt bankAcnt : bankAcntList ) {
            try {
                request.getHeader().setAcnt(bankAcnt);
                response = this.doBiz(request);
                balanceInfos.addAll(response.getBalances());
            } catch ( EBServiceException e ) {
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                balanceInfo.setBankCurrency(request.getBankCurrency());
                balanceInfo.setError(String.format(ResManager.loadKDString("查询今日余额，银行返回错误：%s"
                        , "TodayBalanceImpl_9", "ebg-aqap-banks-icbc-cmp", new Object[0]), e.getCause()));//获取原异常信息
                balanceInfos.add(balanceInfo);
            }
        }
        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
    }

    @Override
    public String pack(BankBalanceRequest request) {
        // The account comes from the header, which balance sets right before each doBiz call.
        BankAcnt acnt = request.getHeader().getAcnt();
        String accNo = acnt.getAccNo();
        String inputBankCurrency = request.getHeader().getBankCurrency();
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "TotalNum", "1");//总笔数目前只考虑了一笔的情况
        JDomUtils.addChild(in, "BLFlag", "0");//0-正常余额;1-可用余额;2-两种余额
        JDomUtils.addChild(in, "SynFlag", "0");//0-即时查询;1-预约查询;2-历史查询
        Element rd = JDomUtils.addChild(in, "rd");//可重复
        EBContext context = EBContext.getContext();
        // The business sequence id from the context becomes the row's iSeqno, tying this request
        // row to the current business call.
        String iSeqno = context.getBizSeqID();
        JDomUtils.addChild(rd, "iSeqno", iSeqno);
        JDomUtils.addChild(rd, "AccNo", accNo);
        JDomUtils.addChild(rd, "CurrType", inputBankCurrency);
        JDomUtils.addChild(rd, "ReqReserved3", "");
        JDomUtils.addChild(rd, "AcctSeq", "");
        // The charset from this same context is used here and again when parse reads the reply.
        String encoding = context.getCharsetName();
        String requestMessage = JDomUtils.root2String(root, encoding);
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode, "0.0.1.0");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String retMsg = ICBC_CMP_Parser.decodeRsp(responseStr, true);
        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(retMsg, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");//头部信息
        String fSeqNo = pub.getChildText("fSeqno");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        // A header code other than "0" fails the reply before any row is read; the code and
        // message are joined by a space.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s"
                    , "TodayBalanceImpl_10", "ebg-aqap-banks-icbc-cmp", new Object[0]),
                    StrUtil.join(" ", headRsp.getResponseCode(), headRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element out = eb.getChild("out");//一次只查一个账户
        List list = out.getChildren("rd");
        // Zero rows is a format error, and more than one is rejected in the else branch, matching
        // the single row that pack sends.
        if (list.size() == 0) {
            String errorMsg = ResManager.loadKDString("工行余额查询返回报文格式错误,不含rd元素"
                    , "TodayBalanceImpl_2", "ebg-aqap-banks-icbc-cmp", new Object[0]);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        if (list.size() == 1) {
            Element rd = (Element) list.get(0);
            String accNo = rd.getChildTextTrim("AccNo");
            String balance = rd.getChildTextTrim("Balance");//对应余额
            String acctProperty = rd.getChildTextTrim("AcctProperty");//标识0：结算账户，标识1：应收账户，标识2：应付账户，标识3：垫资账户
            String usableBalance = rd.getChildTextTrim("UsableBalance");//账户可用余额，标识在此状态下账户可用的金额
            // Unlike the history query, the currency is taken from the reply row, not from the
            // request.
            String CurrType = rd.getChildTextTrim("CurrType");//这个值在查询请求报文时写什么   请查看接口文档的最后备注部分
            String accBalance = rd.getChildTextTrim("AccBalance");//账户上日余额
            String queryTime = rd.getChildTextTrim("QueryTime");//余额查询时间
            String iRetCode = rd.getChildTextTrim("iRetCode");//对应错误码
            String iRetMsg = rd.getChildTextTrim("iRetMsg");//对应工行返回的错误信息
            String errorMsg = "";
            // The row's bank message is kept only to enrich the empty-field errors below.
            if (!StrUtil.isEmpty(iRetMsg)) {
                errorMsg = String.format(ResManager.loadKDString("  银行返回:%s", "TodayBalanceImpl_11", "ebg-aqap-banks-icbc-cmp", new Object[0]), iRetMsg);
            }
            List<BalanceInfo> balances = new ArrayList<>(1);//只有成功才会返回
            BalanceInfo info = new BalanceInfo();
            // The record is added to the list before it is checked; if any check throws, the list
            // is dropped with it.
            balances.add(info);

            // The three amounts are checked in order: current, previous-day, usable. The first
            // empty one throws, and the ones after it are not stored in the record.
            if (StrUtil.isEmpty(balance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行返回的当前余额为空%s",
                        "TodayBalanceImpl_12", "ebg-aqap-banks-icbc-cmp", new Object[0]), errorMsg));
            }
            logger.info("解析到工行返回的'当前余额'为" + balance + "分");
            // The log lines mark these amounts as cents; ParserUtils converts each string before
            // it is stored.
            info.setCurrentBalance(ParserUtils.convertCentStr2Yuan(balance));

            if (StrUtil.isEmpty(accBalance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行返回的上日余额为空%s",
                        "TodayBalanceImpl_13", "ebg-aqap-banks-icbc-cmp", new Object[0]), errorMsg));
            }
            logger.info("解析到工行返回的'上日余额'为" + accBalance + "分");
            // The previous-day balance from AccBalance is stored as the last-day available
            // balance.
            info.setLastDayAvlBalance(ParserUtils.convertCentStr2Yuan(accBalance));

            if (StrUtil.isEmpty(usableBalance)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行返回的可用余额为空%s",
                        "TodayBalanceImpl_14", "ebg-aqap-banks-icbc-cmp", new Object[0]), errorMsg));
            }
            logger.info("解析到工行返回的'可用余额'为" + usableBalance + "分");
            info.setAvailableBalance(ParserUtils.convertCentStr2Yuan(usableBalance));

            // For cash-pool accounts the helper receives the record after usableBalance has
            // already been set, along with the account number from the reply.
            if(CommonUtils.isCashPoolAcnt(accNo)){
                CashPoolBalanceUtil.queryAvailableBalance(info, accNo);
            }

            //必须设置的其他信息
            BankAcnt bankAcnt = new BankAcnt();
            info.setBankAcnt(bankAcnt);
            info.setBankCurrency(CurrType);
            // The record is stamped with the local clock time at parse.
            info.setBalanceDateTime(LocalDateTime.now());
            // Only the account number is set on the new account; no account name is filled for
            // this query.
            bankAcnt.setAccNo(accNo);
            return new EBBankBalanceResponse(balances);
        } else {
            // More than one row is rejected as a content error, since the request asks for a
            // single account.
            String errorMsg = ResManager.loadKDString("工行余额查询返回报文内容错误,蓝鲸的余额查询请求只支持单笔,却返回了多笔"
                    , "TodayBalanceImpl_7", "ebg-aqap-banks-icbc-cmp", new Object[0]);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Keeps the base connection setup and adds a form-urlencoded Content-Type header.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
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
        return ResManager.loadKDString("《多账户余额查询.xls》;交易码是'QACCBAL'", "TodayBalanceImpl_8",
                "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }
}
