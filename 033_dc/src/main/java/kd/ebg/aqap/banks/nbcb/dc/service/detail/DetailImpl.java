/*
 * Builds the bank's paged transaction-detail query and turns each reply page into DetailInfo
 * records. pack calls packDetail, which takes a session id from the shared LoginAndOut instance
 * and writes the account, date range and page number into the request XML. parse calls
 * detailParser, which checks the reply, advances the base class's page counter and last-page flag,
 * and converts each row. packDetail reads the page counter that the previous detailParser call
 * set, so the two must alternate for one query.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.ResponseCheck;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.jdom.Document;
import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "srv005_accountTradeInfoQuery";
    }

    @Override
    public String getBizDesc() {
        return "srv005_accountTradeInfoQuery";
    }

    @Override
    public String pack(BankDetailRequest request) {
        return packDetail(request);
    }

    /**
     * Produces the full request document: a header from NBCBEBankDataHelper, an opReq with a
     * serial number from the request context and the current time, and ReqParam carrying the query
     * filters and paging. The session lookup may itself perform a login round trip when no usable
     * session exists.
     */
    public String packDetail(BankDetailRequest rqst) throws EBServiceException {
        Element NBCBEBankData = new Element("NBCBEBankData");
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Query(), "srv005_accountTradeInfoQuery", EBBizType.DETAIL);

        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);

        JDomUtils.addChild(opReq, "serialNo", RequestContextUtils.getRequestContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        JDomUtils.addChild(ReqParam, "ZHHA", rqst.getAcnt().getAccNo());//请求卡号
        JDomUtils.addChild(ReqParam, "QSRQ", rqst.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));//请求开始日期
        JDomUtils.addChild(ReqParam, "ZZRQ", rqst.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));//请求结束日期
        // Together with ZDJE this asks for the whole amount range 0.00 to 9999999999.99, so no row
        // is dropped by amount.
        JDomUtils.addChild(ReqParam, "ZXJE", "0.00");//最小交易金额
        JDomUtils.addChild(ReqParam, "ZDJE", "9999999999.99");//最大交易金额
        // A counter of "0" is raised to 1 before use, so the first request always asks for page 1;
        // detailParser then moves it to 2, 3 and so on.
        if ("0".equalsIgnoreCase(getCurrentPage())) {
            setCurrentPage(1);
        }
        JDomUtils.addChild(ReqParam, "XSYH", getCurrentPage());//显示页号
        // Must match PageSize, because detailParser decides whether more pages exist by comparing
        // the returned row count with this same value.
        JDomUtils.addChild(ReqParam, "XSTS", PageSize + "");//显示条数 注意：X字母大写！！
        String signData = "null";
        JDomUtils.addChild(NBCBEBankData, "signData", signData);
        return DomHelper.doc2StringPlain(new Document(NBCBEBankData), RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        return new EBBankDetailResponse(detailParser(request, responseStr));
    }

    /**
     * Rows requested per page; shared by packDetail and the last-page test in detailParser.
     */
    public static final int PageSize = 20;

    /**
     * 明细解析
     */
    public List<DetailInfo> detailParser(BankDetailRequest rqs, String rspStr) throws EBServiceException {
        // Marking the last page first means that if the response check or any later step throws,
        // the caller sees no further page to fetch.
        setLastPage(true);
        Element NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        ResponseCheck.checkResponse(NBCBEBankData, ResManager.loadKDString("交易明细查询业务", "DetailImpl_0","ebg-aqap-banks-nbcb-dc",  new Object[0]));

        // The account header lives under opRep/opResult while the rows sit under opRep/list.
        Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
        Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
        String ZHHA = DomHelper.getChildTextNotNull(opResult, "ZHHA", ResManager.loadKDString("账号", "DetailImpl_1","ebg-aqap-banks-nbcb-dc", new Object[0]));
        // HUMI is read but its value is not used.
        DomHelper.getChildTextNotNull(opResult, "HUMI", ResManager.loadKDString("户名", "DetailImpl_2","ebg-aqap-banks-nbcb-dc",  new Object[0]));
        String BIZH = DomHelper.getChildTextNotNull(opResult, "BIZH", ResManager.loadKDString("币种", "DetailImpl_3","ebg-aqap-banks-nbcb-dc",  new Object[0]));
        String SHMU = DomHelper.getChildTextNotNull(opResult, "SHMU", ResManager.loadKDString("本次返回笔数", "DetailImpl_4","ebg-aqap-banks-nbcb-dc",  new Object[0]));

        // The counter is advanced to the next page number; SHMU, the row count of the page just
        // returned, is compared with PageSize on every page.
        int page = Integer.parseInt(getCurrentPage()) + 1;
        setCurrentPage(page);
        if (StringUtils.isNotEmpty(SHMU)) {
            // With PageSize 20, SHMU "20" sets lastPage false and the next pack asks for the
            // following page; SHMU "7" ends paging. An empty SHMU also ends it.
            if (Integer.parseInt(SHMU) < PageSize) {
                setLastPage(true);
            } else {
                setLastPage(false);
            }
        } else {
            setLastPage(true);
        }

        // This check runs after the page counter and flag are updated, so a mismatch throws with
        // paging state already advanced.
        if (false == ZHHA.equals(rqs.getAcnt().getAccNo())) {
            EBServiceException ex = EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("银行返回账号(%1$s)和请求账号(%2$s)不符", "DetailImpl_15","ebg-aqap-banks-nbcb-dc",  new Object[0]), ZHHA, rqs.getAcnt().getAccNo()));
            logger.info("", ex);
            throw ex;
        }

        List<DetailInfo> totalList = new ArrayList<>(1);
        Element elelist = DomHelper.getChildElementNotNull(opRep, "list");
        List rows = elelist.getChildren("row");
        // Counts how often each receipt number has been seen in this page, to make repeated
        // numbers distinct.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            // An empty or missing value for any of these required fields comes from
            // DomHelper.getChildTextNotNull, not from this loop.
            String JDBZ = DomHelper.getChildTextNotNull(row, "JDBZ", ResManager.loadKDString("借贷标志", "DetailImpl_8","ebg-aqap-banks-nbcb-dc", new Object[0]));//借贷标志，C表示收入，D表示支出
            String JYJE = DomHelper.getChildTextNotNull(row, "JYJE", ResManager.loadKDString("交易金额", "DetailImpl_9","ebg-aqap-banks-nbcb-dc", new Object[0]));
            String JYRQ = DomHelper.getChildTextNotNull(row, "JYRQ", ResManager.loadKDString("交易日期", "DetailImpl_10","ebg-aqap-banks-nbcb-dc", new Object[0]));
            String DFZH = DomHelper.getChildTextNotNull(row, "DFZH", ResManager.loadKDString("对方账号", "DetailImpl_11","ebg-aqap-banks-nbcb-dc",  new Object[0]));
            String DFHM = DomHelper.getChildTextNotNull(row, "DFHM", ResManager.loadKDString("对方户名", "DetailImpl_12","ebg-aqap-banks-nbcb-dc",  new Object[0]));
            String YUER = DomHelper.getChildTextNotNull(row, "YUER", ResManager.loadKDString("历史余额", "DetailImpl_13","ebg-aqap-banks-nbcb-dc",  new Object[0]));
            // DZHD and JYSJ are optional and read with plain getChildText, so either may be null.
            String DZHD = row.getChildText("DZHD");//银行流水号
            String JYSJ = row.getChildText("JYSJ");//交易时间
            // A row without a time is stamped at midnight so the combined date-time parse below
            // still succeeds.
            if (StringUtils.isEmpty(JYSJ)) {
                JYSJ = "00:00:00";
            }

            DetailInfo detail = new DetailInfo();
            // Account number and name come from the request, not the reply; the reply's ZHHA was
            // already checked against the request above.
            detail.setAccNo(rqs.getAcnt().getAccNo());
            detail.setAccName(rqs.getAcnt().getAccName());
            detail.setOppAccNo(DFZH);
            detail.setOppAccName(DFHM);
            detail.setCurrency(BIZH);

            // D fills the debit side and C the credit side, case-insensitively, with the other
            // side set to 0.00; any other flag aborts the whole page with an exception.
            if ("D".equalsIgnoreCase(JDBZ)) {
                detail.setCreditAmount(new BigDecimal("0.00"));
                detail.setDebitAmount(BigDecimalHelper.add("0.00", JYJE));
            } else if ("C".equalsIgnoreCase(JDBZ)) {
                detail.setCreditAmount(BigDecimalHelper.add("0.00", JYJE));
                detail.setDebitAmount(new BigDecimal("0.00"));
            } else {
                EBServiceException ex = EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志:%1$s", "DetailImpl_16","ebg-aqap-banks-nbcb-dc",  new Object[0]), JDBZ));
                logger.info("", ex);
                throw ex;
            }

            // The amount and balance strings are passed through BigDecimalHelper.add with "0.00"
            // to get BigDecimal values.
            detail.setBalance(BigDecimalHelper.add("0.00", YUER));
            String PATI = DomHelper.getChildTextNullAsBlank(row, "PATI");
            detail.setExplanation(PATI);

            // JYRQ is expected as yyyyMMdd and JYSJ as HH:mm:ss; they are joined with no separator
            // to match the pattern "yyyyMMddHH:mm:ss". A value in another shape makes
            // LocalDateTime.parse throw.
            LocalDateTime transTime = LocalDateTime.parse(JYRQ + JYSJ, DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss"));
            detail.setTransDate(transTime.toLocalDate());
            detail.setTransTime(transTime);

            // The raw row is converted to a JSON string that feeds both the stored detail and the
            // receipt-number rule below.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(DZHD);

            //------------------------------收据号--------------------------------------//
            String transDate = LocalDateUtil.formatDate(detail.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(rqs.getAcnt().getAccNo(), transDate, jsonStr);

            // The first row with a given number keeps it unchanged and records count 0; the second
            // becomes number-0001 and the third number-0002. Counting is per call, so duplicates
            // on different pages are not suffixed.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }

            detail.setReceiptNo(receiptNo);
            totalList.add(detail);
        }

        return totalList;
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }
}
