/*
 * Builds and parses the bank's paged transaction-detail query for one account over a date range.
 * pack turns a BankDetailRequest into a QLBankData XML request, has SignUtil sign the account,
 * currency and dates, and prefixes the XML with the business code and '|#'. parse URL-decodes the
 * reply, checks the leading status code, turns each XML row into a DetailInfo and decides whether
 * this was the last page. The two share the page counter inherited from AbstractDetailImpl: pack
 * asks for the stored page plus one and parse moves the stored page forward by one, so alternating
 * pack and parse walks the pages in order.
 */
package kd.ebg.aqap.banks.sfrcb.dc.services.detail;

import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sfrcb.dc.utils.SignUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Rows asked for per page; parse also compares turnPageTotalQnt with this value to decide
     * whether another page follows.
     */
    private static final Integer PAGE_SIZE = 200;

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The same code is written into bsnCode and used as the prefix of the outgoing message in
        // pack.
        return "CBE006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日历史明细查询", "DetailImpl_1", "ebg-aqap-banks-sfrcb-dc",
                new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        // With paging on, parse marks the last page when turnPageTotalQnt is blank, 0 or any value
        // other than PAGE_SIZE.
        return true;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        /**
         * QLBankData 第一层元素
         */
        Element BankData = new Element("QLBankData");

        /**
         * opReq 第二层元素
         */
        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);

        /**
         * bsnCode 业务编码
         */
        JDomUtils.addChild(opReq, "bsnCode", "CBE006");
        /**
         * cstNo 银行分配的客户号
         */
        String cstNo = RequestContextUtils.getBankParameterValue("custNo");
        JDomUtils.addChild(opReq, "cstNo", cstNo);
        /**
         * reqTime 客户发起请求时间 yyyyMMddHHmmss
         */
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

        /**
         * ReqParam 业务请求结点
         */
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        BankAcnt acnt = bankDetailRequest.getAcnt();
        JDomUtils.addChild(ReqParam, "accountNo", acnt.getAccNo());
        JDomUtils.addChild(ReqParam, "currencyType", bankDetailRequest.getBankCurrency());
        // Both dates are written as yyyyMMdd, and the same strings are reused in the signed data
        // below, so the signature covers exactly the dates that are sent.
        String startDateStr =
                bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDateStr =
                bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(ReqParam, "beginDate", startDateStr);
        JDomUtils.addChild(ReqParam, "endDate", endDateStr);
        // Requests the stored page plus one: a stored 0 yields turnPageBgnPos 1 and a stored 1
        // yields 2. A non-numeric stored page throws NumberFormatException here.
        String curPage = String.valueOf(Integer.parseInt(getCurrentPage()) + 1);
        /**
         * 分页 当turnPageShowQnt>0时,页码从1开始
         */
        JDomUtils.addChild(ReqParam, "turnPageBgnPos", curPage);
        /**
         * 每页条数
         */
        JDomUtils.addChild(ReqParam, "turnPageShowQnt", PAGE_SIZE + "");
        /**
         * 支行号，默认为2200
         */
        JDomUtils.addChild(ReqParam, "branchId", "2200");

        /**
         * 用于验签的源数据
         */
        String signDataStr = acnt.getAccNo() + "|" + bankDetailRequest.getBankCurrency() + "|"
                + startDateStr + "|" + endDateStr;
        // The signed source is account|currency|begin|end. For example, account 123 in currency 01
        // gives '123|01|' followed by the two dates. The page fields are not part of it, so every
        // page of one query carries the same signature source.
        JDomUtils.addChild(ReqParam, "signDataStr", signDataStr);
        /**
         * 对signDataStr签名
         */
        String sign = SignUtil.sign(signDataStr);
        // Signing makes a network round trip to the signing server, so pack fails with a service
        // exception if that exchange fails.
        JDomUtils.addChild(ReqParam, "signData", sign);

        String requestMsg =
                JDomUtils.root2StringNoIndentLineNoSeparator(BankData, RequestContextUtils.getCharset());
        // The outgoing message is the business code, then '|#', then the XML on a single line.
        return "CBE006|#" + requestMsg;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        // The counter is advanced before anything else, so it still moves when the reply is an
        // error and an exception is thrown below.
        setCurrentPage(Integer.parseInt(getCurrentPage()) + 1);

        try {
            // The reply arrives URL-encoded. If the charset is not supported, the error is only
            // logged and the undecoded text is parsed as it is.
            responseStr = URLDecoder.decode(responseStr, RequestContextUtils.getCharset());
            logger.info("url解码后银行响应报文:{}", responseStr);
        } catch (UnsupportedEncodingException e) {
            logger.error("编码出错", e);
        }

        // The reply starts with the status code and then the message, separated by '|'. '0000'
        // means success; any other code becomes a service exception that carries both fields.
        String[] results = responseStr.split("\\|");
        String resultCode = results[0];
        String resultMsg = results[1];
        if (!"0000".equals(resultCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(
                            ResManager.loadKDString("查询明细失败,银行返回状态码:%1$s,错误信息:%2$s", "DetailImpl_0",
                                    "ebg-aqap-banks-sfrcb-dc", new Object[0]),
                            resultCode,
                            resultMsg));
        }

        // The XML begins after the first '#'. If there is no '#', indexOf returns -1 and the whole
        // string is taken.
        String resultXml = responseStr.substring(responseStr.indexOf("#") + 1);

        Element QLBankData = JDomUtils.string2Root(resultXml, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElementNotNull(QLBankData, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");

        String pageTotalQnt = opResult.getChildTextTrim("turnPageTotalQnt");
        // A blank or zero count ends paging and returns an empty list without reading the row
        // list.
        if (StringUtils.isBlank(pageTotalQnt) || "0".equals(pageTotalQnt)) {
            setLastPage(true);
            return new EBBankDetailResponse(Lists.newArrayList());
        }

        // Any other count than PAGE_SIZE also closes paging, but this page's rows are still read.
        // For example, 200 leaves paging open, while 37 makes this the last page.
        if (StringUtils.isNotBlank(pageTotalQnt) && !Objects.equals(Integer.valueOf(pageTotalQnt), PAGE_SIZE)) {
            setLastPage(true);
        }

        Element tranList = opResult.getChild("list");
        List list = tranList.getChildren("row");
        BankAcnt acnt = bankDetailRequest.getAcnt();
        List<DetailInfo> details = new ArrayList(16);
        // Each row becomes one DetailInfo. The account number comes from the request, not from the
        // row.
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            DetailInfo detailInfo = new DetailInfo();

            String currencyType = e.getChildTextTrim("currencyType");
            String loanFlag = e.getChildTextTrim("loanFlag");
            String cadDebit = e.getChildTextTrim("cadDebit");
            String cadCredit = e.getChildTextTrim("cadCredit");
            String balance = e.getChildTextTrim("balance");
            String oppositeAccount = e.getChildTextTrim("oppositeAccount");
            String oppositeAccountName = e.getChildTextTrim("oppositeAccountName");
            String transferDate = e.getChildTextTrim("transferDate");
            String remark = e.getChildTextTrim("remark");
            String hostSeqNb = e.getChildTextTrim("hostSeqNb");
            String use = e.getChildTextTrim("use");
            String comment = e.getChildTextTrim("comment");

            detailInfo.setAccNo(acnt.getAccNo()); // 您的银行账号
            detailInfo.setOppAccNo(oppositeAccount); // 银行提供的对方账号
            detailInfo.setOppAccName(oppositeAccountName); // 银行提供的对方户名
            // Balance must be present and numeric; otherwise the BigDecimal constructor throws and
            // the whole page fails.
            detailInfo.setBalance(new BigDecimal(balance)); // 余额
            detailInfo.setExplanation(comment);  // 摘要
            detailInfo.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMdd")));

            // The row gives only a date, so the time is midnight of transferDate, made by
            // appending 000000.
            detailInfo.setTransTime(LocalDateTime.parse(transferDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));  // 交易时间

            // Debit rows take cadDebit and a zero credit, and credit rows do the reverse. 'D' is
            // matched in either case. A flag that matches neither leaves both amounts unset.
            if ("D".equalsIgnoreCase(loanFlag)) { //借贷标志 = 借
                detailInfo.setDebitAmount(new BigDecimal(cadDebit)); //借方发生额
                detailInfo.setCreditAmount(new BigDecimal("0")); //贷方发生额
            }

            if ("C".equals(loanFlag)) { // 借贷标志 = 贷
                detailInfo.setDebitAmount(new BigDecimal("0")); //借方发生额
                detailInfo.setCreditAmount(new BigDecimal(cadCredit)); //贷方发生额
            }

            detailInfo.setCurrency(currencyType); //币种

            // The raw row element is also kept as JSON through MatchRule, and hostSeqNb becomes
            // the bank's detail number.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(e);
            detailInfo.setJsonMap(jsonStr);
            detailInfo.setBankDetailNo(hostSeqNb);
            details.add(detailInfo);
        }

        return new EBBankDetailResponse(details);
    }
}
