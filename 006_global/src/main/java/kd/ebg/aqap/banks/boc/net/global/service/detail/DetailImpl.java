/*
 * Reads an account's transactions for a date range from the bank page by page and turns each
 * answered record into a DetailInfo. pack takes the shared login ticket, writes the request with
 * the page's first record number and moves the framework's page counter on by one. parse checks
 * the answer, keeps the records of the requested currency, maps each through toDetail, and decides
 * from the record count and the bank's total whether another page is needed. parse must follow the
 * pack of the same page, because it works out the first record number from the counter that pack
 * already advanced.
 */
package kd.ebg.aqap.banks.boc.net.global.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.service.BocNetUtils;
import kd.ebg.aqap.banks.boc.net.global.service.Packer;
import kd.ebg.aqap.banks.boc.net.global.service.Parser;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccess;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccessManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

/**
 * Current and historical transaction details (b2e0035), 50 records a page: each record names the
 * paying account (fractn) and the receiving account (toactn); the queried account on the paying
 * side makes the record a debit.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /** 每页笔数 */
    public static final int PAGE_SIZE = 50;

    /**
     * Serves both ways: it formats the request's date range and parses each record's txndate, as a
     * four-digit year, month and day with no separators.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Paging is on, so parse's setLastPage decides whether another page is asked for.
     */
    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest request) {
        // Pages are counted from 0 by the framework; the bank counts records from 1.
        int page = Integer.parseInt(getCurrentPage());
        // The counter is advanced before the request is built, and parse undoes the step. Page "0"
        // becomes "1" with begnum 1; page "1" becomes "2" with begnum 51.
        setCurrentPage(String.valueOf(page + 1));
        int begnum = page * PAGE_SIZE + 1;

        // One LoginAccess exists per tenant and bank login. getToken blocks while another request
        // of that login holds it, and may first sign on through LoginImpl when the token is
        // missing or older than TOKEN_TIMEOUT.
        LoginAccess la = LoginAccessManager.searchLock();
        try {
            String token = la.getToken();
            BankAcnt acnt = request.getAcnt();

            Element root = Packer.getHeader(token, Packer.TRNCOD_DETAIL);
            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0035-rq");
            Element rq = JDomUtils.addChild(trn, "b2e0035-rq");
            JDomUtils.addChild(rq, "ibknum", acnt.getAreaCode());//开户行行号
            JDomUtils.addChild(rq, "actacn", acnt.getAccNo());
            Element datescope = JDomUtils.addChild(rq, "datescope");
            JDomUtils.addChild(datescope, "from", request.getStartDate().format(DATE));
            JDomUtils.addChild(datescope, "to", request.getEndDate().format(DATE));
            JDomUtils.addChild(rq, "begnum", String.valueOf(begnum));
            // recnum is always PAGE_SIZE, which is what parse's "fewer than a full page" test
            // relies on.
            JDomUtils.addChild(rq, "recnum", String.valueOf(PAGE_SIZE));
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } finally {
            // Runs in finally, so a failure while building still frees the ticket. The call first
            // waits the bank's interval when that is configured, then wakes the requests waiting
            // on this login.
            la.unavailableRelease();
        }
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // Paging stops first, so a failed page does not lead to asking for the next one.
        setLastPage(true);
        Parser.parserB2eError(root);

        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0035-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The code is compared ignoring case. A failure throws with the bank's code and message,
        // and the page is already marked last.
        if (!Packer.SUCCESS_CODE.equalsIgnoreCase(rspcod)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细失败:%1$s,%2$s", "DetailImpl_0", "ebg-aqap-banks-boc-net-global", new Object[0]), rspcod, rspmsg));
        }

        BankAcnt acnt = request.getAcnt();
        String accNo = acnt.getAccNo();
        String currency = request.getBankCurrency();
        // An empty list gives an empty response, and 0 < PAGE_SIZE marks the page last.
        List<Element> records = trn.getChildren("b2e0035-rs");
        List<DetailInfo> details = new ArrayList<>(records.size());
        for (Element rs : records) {
            Element rsStatus = rs.getChild("status");
            // A record's own status is optional; only one that is present and not successful
            // throws, and the whole page is discarded.
            if (rsStatus != null && !Packer.SUCCESS_CODE.equalsIgnoreCase(rsStatus.getChildTextTrim("rspcod"))) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细失败:%1$s,%2$s", "DetailImpl_0", "ebg-aqap-banks-boc-net-global", new Object[0]),
                        rsStatus.getChildTextTrim("rspcod"), rsStatus.getChildTextTrim("rspmsg")));
            }
            String trncur = rs.getChildTextTrim("trncur");
            // One account may hold several currencies; only the requested one is kept.
            if (StringUtils.isNotEmpty(currency) && StringUtils.isNotEmpty(trncur) && !currency.equalsIgnoreCase(trncur)) {
                continue;
            }
            // The currency stored is the record's trncur, or the requested one when trncur is
            // empty.
            details.add(toDetail(rs, acnt, accNo, StringUtils.defaultIfEmpty(trncur, currency)));
        }

        // A full page means more records may follow, unless the bank's total says otherwise.
        int begnum = (Integer.parseInt(getCurrentPage()) - 1) * PAGE_SIZE + 1;
        boolean lastPage = records.size() < PAGE_SIZE;
        String totalnum = trn.getChildTextTrim("totalnum");
        if (!lastPage && StringUtils.isNumeric(totalnum)) {
            lastPage = begnum + records.size() - 1 >= Integer.parseInt(totalnum);
        }
        log.info("中行明细查询，账号：" + accNo + "，本页笔数：" + records.size() + "，是否最后一页：" + lastPage);
        setLastPage(lastPage);
        return new EBBankDetailResponse(details);
    }

    private DetailInfo toDetail(Element rs, BankAcnt acnt, String accNo, String currency) {
        Element fractn = rs.getChild("fractn");
        Element toactn = rs.getChild("toactn");
        String txndate = rs.getChildTextTrim("txndate");
        String txntime = rs.getChildTextTrim("txntime");
        String vchnum = rs.getChildTextTrim("vchnum");
        String insid = rs.getChildTextTrim("insid");
        // The sign of txnamt is dropped; the direction comes only from which side of the record
        // the queried account is on.
        BigDecimal amount = new BigDecimal(rs.getChildTextTrim("txnamt")).abs();

        DetailInfo info = new DetailInfo();
        info.setAccNo(accNo);
        info.setAccName(acnt.getAccName());
        info.setBankName(acnt.getBankName());
        info.setCurrency(currency);

        // Debit only when the paying side's actacn equals the queried account exactly. A missing
        // fractn or a different account makes the record a credit, and opp is then the paying
        // side.
        boolean debit = fractn != null && accNo.equals(fractn.getChildTextTrim("actacn"));
        Element opp = debit ? toactn : fractn;
        if (debit) {
            info.setDebitAmount(amount);
            info.setCreditAmount(BigDecimal.ZERO);
        } else {
            info.setCreditAmount(amount);
            info.setDebitAmount(BigDecimal.ZERO);
        }
        // Without an opposite side, the opposite account, name and bank stay unset.
        if (opp != null) {
            info.setOppAccNo(opp.getChildTextTrim("actacn"));
            info.setOppAccName(opp.getChildTextTrim("acntname"));
            info.setOppBankName(opp.getChildTextTrim("ibkname"));
        }
        String acctbal = rs.getChildTextTrim("acctbal");
        if (StringUtils.isNotBlank(acctbal)) {
            info.setBalance(new BigDecimal(acctbal));
        }

        LocalDate transDate = LocalDate.parse(txndate, DATE);
        info.setTransDate(transDate);
        // A time is used only when it has exactly six characters, read as hours, minutes and
        // seconds, so "093015" gives 09:30:15. Otherwise the time is midnight of the transaction
        // date.
        if (StringUtils.isNotBlank(txntime) && txntime.length() == 6) {
            info.setTransTime(LocalDateTime.parse(txndate + txntime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        } else {
            info.setTransTime(transDate.atStartOfDay());
        }
        info.setExplanation(rs.getChildTextTrim("furinfo"));
        info.setBankDetailNo(vchnum);

        // A payment sent with the KD flag comes back with insid "KD/<detail seq id>".
        if (StringUtils.isNotEmpty(insid) && insid.contains(BocNetUtils.INSID_PREFIX)) {
            String seqId = BocNetUtils.getSeqIdFromInsid(insid);
            DetailSysFiled.set(info, "KDRetFlag", seqId);
            info.setPayBankDetailSeqID(seqId);
        }

        // The detail unique rule of this bank: account, date, currency and voucher number.
        JSONObject json = new JSONObject();
        // trncur here holds the resolved currency, so a record without its own currency is keyed
        // by the requested one.
        json.put("accNo", accNo);
        json.put("txndate", txndate);
        json.put("trncur", currency);
        json.put("vchnum", vchnum);
        info.setJsonMap(json.toJSONString());
        return info;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return Packer.TRNCOD_DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_1", "ebg-aqap-banks-boc-net-global", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Every service of this bank, sign-on included, posts to the same servlet path.
        factory.setUri("/B2EC/E2BServlet");
    }
}
