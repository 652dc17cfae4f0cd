/*
 * Queries the current-day balance of one account, choosing between two bank messages by the
 * account type from BankAcntPropertyConfig. Ordinary accounts use message 4001 in a single round
 * trip. Accounts typed "fixed" use the paged 4021 message. Its page number comes from the shared
 * currentPage state, and its last-page flag decides whether doBizWithPage calls process again.
 * Each fixed page is summed into one BalanceInfo, and mergeBalance folds the page results into one
 * running total.
 */
package kd.ebg.aqap.banks.pab.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;

import org.jdom.Element;

/**
 * 当日余额查询
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public EBBankBalanceResponse doBizWithPage(BankBalanceRequest request) {
        // Paging state is reset to page 0 and not-last so each query starts fresh;
        // packFixedBalanceXml then asks for page 1.
        setCurrentPage("0");
        setLastPage(false);
        BalanceInfo balanceInfo = null;
        try {
            List<BalanceInfo> balances = new ArrayList<>(1);
            // The loop runs until the last-page flag is true. Within this class pack sets it for
            // ordinary accounts, parse sets it first, and parseFixedBalance resets it from the
            // page's IsEnd, Count and list content.
            do {
                EBBankBalanceResponse response = process(request);
                List<BalanceInfo> balanceInfos = response.getBalances();
                // The running result is carried across pages in balanceInfo; the list is rebuilt
                // each round so it holds only the latest merged record.
                balanceInfo = mergeBalance(balanceInfo, balanceInfos, request);
                balances = new ArrayList<>(1);
                balances.add(balanceInfo);
            } while (!isLastPage());
            return new EBBankBalanceResponse(balances);
        } catch (Exception e) {
            // Any failure, including a service exception already raised by parse, is rethrown
            // wrapped as a service exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 余额合并
     */
    public BalanceInfo mergeBalance(BalanceInfo balanceInfo, List<BalanceInfo> balanceInfos, BankBalanceRequest request) {
        // An empty page list leaves balanceInfo as passed in, which is null on the first page.
        if (balanceInfos.size() > 0) {
            BigDecimal totalBigDecimal = new BigDecimal("0.00");
            BigDecimal totalAvailableBalance = new BigDecimal("0.00");
            boolean isFirstRecord = false;
            // 如果第1页
            if (balanceInfo == null) {
                // On the first page the first entry becomes the running record and the loop below
                // adds nothing, so only that entry's amounts count from the first page.
                isFirstRecord = true;
                balanceInfo = balanceInfos.get(0);
            }
            // On later pages every entry's non-null amounts are summed; for example, a first page
            // of 100.00 followed by a page of 50.00 gives 150.00.
            for (int i = 0; i < balanceInfos.size(); i++) {
                if (!isFirstRecord) {
                    BalanceInfo balanceInfoEntry = balanceInfos.get(i);
                    BigDecimal balance = balanceInfoEntry.getCurrentBalance();
                    if (balance != null) {
                        totalBigDecimal = totalBigDecimal.add(balance);
                    }
                    if (balanceInfoEntry.getAvailableBalance() != null) {
                        totalAvailableBalance = totalAvailableBalance.add(balanceInfoEntry.getAvailableBalance());
                    }
                }
            }
            // The running record is changed in place, and its current balance must be non-null
            // here or add throws.
            balanceInfo.setCurrentBalance(balanceInfo.getCurrentBalance().add(totalBigDecimal));
            // An available balance missing on the running record stays missing; fixed-account
            // pages never set one, so only the current balance grows.
            if (balanceInfo.getAvailableBalance() != null) {
                balanceInfo.setAvailableBalance(balanceInfo.getAvailableBalance().add(totalAvailableBalance));
            }
        }
        return balanceInfo;
    }

    @Override
    public String pack(BankBalanceRequest request) {
        // Account type is read again on each pack, and case is ignored when matching "fixed".
        if ("fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(request.getAcnt().getAccNo()))) {
            return packFixedBalanceXml(request);
        } else {
            // Ordinary accounts answer in one response, so the paging loop ends after a single
            // round.
            setLastPage(true);
            Element Result = new Element("Result");
            JDomUtils.addChild(Result, "Account", request.getAcnt().getAccNo());
            JDomUtils.addChild(Result, "CcyType", "");
            JDomUtils.addChild(Result, "CcyCode", request.getBankCurrency());
            String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
            // The body is sent under business code 4001 with the request sequence from the
            // context.
            return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4001", xmlStr);
        }
    }

    /**
     * 定期户查询
     */
    public String packFixedBalanceXml(BankBalanceRequest request) {
        // currentPage holds the last page read, so the request asks for the next one. At page 0 it
        // sends PageNo 1, and once parseFixedBalance moves to 1 the next request asks for 2.
        int beginNumber = Integer.parseInt(getCurrentPage()) + 1;
        String PageNo = String.valueOf(beginNumber);
        Element Result = new Element("Result");
        JDomUtils.addChild(Result, "AcctNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(Result, "PageNo", PageNo);
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        String reqMsgWithHead = PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4021", xmlStr);
        log.info("查询定期户余额-4021接口-请求参数：{}", reqMsgWithHead);
        return reqMsgWithHead;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        // Defaults to last page so an error response or an ordinary account ends the paging loop;
        // parseFixedBalance may reset it.
        setLastPage(true);
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s", "TodayBalanceImpl_6", "ebg-aqap-banks-pab-dc", new Object[0]),
                                StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // Fixed accounts branch only after the code check, so a failed 4021 page throws the same
        // way.
        if ("fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(request.getAcnt().getAccNo()))) {
            return parseFixedBalance(request, pageUtil);
        }

        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        String account = root.getChildTextTrim("Account");
        String ccyCode = root.getChildTextTrim("CcyCode");
        root.getChildTextTrim("CcyType");
        root.getChildTextTrim("AccountName");
        String bal = root.getChildTextTrim("Balance");
        String totalAmount = root.getChildTextTrim("TotalAmount");
        root.getChildTextTrim("AccountType");
        root.getChildTextTrim("AccountStatus");
        root.getChildTextTrim("BankName");

        // Unlike the history query, the account match here ignores case.
        if (!request.getAcnt().getAccNo().equalsIgnoreCase(account)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致。", "TodayBalanceImpl_7", "ebg-aqap-banks-pab-dc", new Object[0]),
                    request.getAcnt().getAccNo(), account));
        }
        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());
        balance.setBankCurrency(ccyCode);
        // TotalAmount becomes the current balance and Balance the available balance. The available
        // balance is left unset when Balance is empty, and the timestamp is the local clock at
        // parse time.
        balance.setCurrentBalance(new BigDecimal(totalAmount));
        if (!StringUtils.isEmpty(bal)) {
            balance.setAvailableBalance(new BigDecimal(bal));
        }
        balance.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    /**
     * 定期户解析
     */
    public EBBankBalanceResponse parseFixedBalance(BankBalanceRequest request, PageUtil pageUtil) {
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        String account = root.getChildTextTrim("AcctNo");
        String ccyCode = root.getChildTextTrim("CurrencyNo");

        if (!request.getAcnt().getAccNo().equalsIgnoreCase(account)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致。", "TodayBalanceImpl_7", "ebg-aqap-banks-pab-dc", new Object[0]),
                    request.getAcnt().getAccNo(), account));
        }

        // When the page is not the last, currentPage advances to the page just read so the next
        // pack requests the following one.
        if (isLastPage(root)) {
            setLastPage(true);
        } else {
            setLastPage(false);
            int beginNumber = Integer.parseInt(getCurrentPage()) + 1;
            String pageNo = String.valueOf(beginNumber);
            setCurrentPage(pageNo);
        }

        // Each list element's Amount is added, so entries of 300.00 and 200.00 give a page total
        // of 500.00; an element without a numeric Amount makes the BigDecimal constructor throw.
        List<Element> list = root.getChildren("list");
        BigDecimal totalBalance = new BigDecimal("0.00");
        for (int i = 0; i < list.size(); i++) {
            Element listElement = list.get(i);
            String Amount = listElement.getChildTextTrim("Amount");
            BigDecimal balanceBig = new BigDecimal(Amount);
            totalBalance = totalBalance.add(balanceBig);
        }

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());
        balance.setBankCurrency(ccyCode);
        balance.setCurrentBalance(totalBalance);
        balance.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    /**
     * 是否最后一页数据
     */
    private boolean isLastPage(Element root) {
        // IsEnd decides when it is Y or N in any case; otherwise Count decides, and it must parse
        // as an integer or parseInt throws.
        String endFlag = root.getChildTextTrim("IsEnd");
        String pageRecCount = root.getChildTextTrim("Count");

        if ("Y".equalsIgnoreCase(endFlag)) {
            return true;
        } else if ("N".equalsIgnoreCase(endFlag)) {
            return false;
        } else {
            // A Count of zero means last page; a nonzero Count falls through to the list check.
            if (0 == Integer.parseInt(pageRecCount)) {
                return true;
            }
        }

        List list = root.getChildren("list");
        // If records are present the page is treated as not last, otherwise as last. For example,
        // a blank IsEnd, Count 5 and five list elements give false, so another page is requested.
        if (null != list && list.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public String getDeveloper() {
        return "dev user";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("企业帐户单帐户余额查询 [4001]", "TodayBalanceImpl_4", "ebg-aqap-banks-pab-dc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "TodayBalanceImpl_5", "ebg-aqap-banks-pab-dc", new Object[0]);
    }

    /**
     * 是否支持分页
     */
    @Override
    public boolean isSupportPage(BankBalanceRequest request) {
        // Paging is reported only for accounts typed fixed, matching the 4021 path taken in pack
        // and parse.
        if ("fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(request.getAcnt().getAccNo()))) {
            return true;
        }
        return false;
    }

}
