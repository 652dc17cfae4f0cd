/*
 * Fetches an account's transaction details for a date range from the bank, page by page, and
 * serves both current and historical queries the same way. processDetail resets the paging state
 * and calls the inherited doBiz repeatedly, gathering each page's details. pack builds the XML
 * request from the current page number, and parse reads the reply, moves paging on or ends it, and
 * maps each RecordSet to a DetailInfo. The current-page and last-page values kept by the base
 * class link the steps: pack sends the page number that the previous parse stored. The
 * exchangeProtocol bank parameter selects plain HTTP XML or a wrapped message, in both pack and
 * configFactory.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.banks.psbc.srdc.Parser;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final Logger log = LoggerFactory.getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // Current-day and historical queries share one path, so the bank sees the same request
        // code and fields for both.
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    private List<DetailInfo> processDetail(BankDetailRequest request) {
        // The starting capacity of 1 only sizes the list at first; it grows as pages are appended.
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // Paging must be reset here because this instance keeps its page state between calls; "0"
        // is sent as the first PageNo.
        setCurrentPage("0");
        setLastPage(false);
        // The loop ends only when the last-page flag is set, which parse does on the no-records
        // code, on an empty NextPage or on NextPage "-1".
        while (!this.isLastPage()) {
            EBBankDetailResponse response = doBiz(request);
            // A null response or null detail list adds nothing, but the loop still continues until
            // the last-page flag is set.
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails())) {
                detailInfos.addAll(response.getDetails());
            }
        }
        return detailInfos;
    }

    @Override
    public String pack(BankDetailRequest request) {
        Element root = Packer.createReqRootElement(this.getBizCode());
        Element Param = JDomUtils.addChild(root, "Param");
        JDomUtils.addChild(Param, "Query_Account", request.getAcnt().getAccNo());
        JDomUtils.addChild(Param, "Begin_Date", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(Param, "End_Date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // PageNo comes from the value parse stored from the previous reply's NextPage, or "0" on
        // the first request.
        JDomUtils.addChild(Param, "PageNo", this.getCurrentPage());
        // Each page asks for at most 30 records.
        JDomUtils.addChild(Param, "PageNum", "30");
        JDomUtils.addChild(Param, "Return_Flag", "0");
        JDomUtils.addChild(Param, "Reserved1", "");
        JDomUtils.addChild(Param, "Reserved2", "");
        JDomUtils.addChild(Param, "Reserved3", "");
        JDomUtils.addChild(Param, "Reserved4", "");
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Only the exact values "http" and "HTTP" send bare XML; any other value, including null
        // or "Http", is wrapped by Packer.createCommonMsg.
        if (!"http".equals(protocol) && !"HTTP".equals(protocol)) {
            return Packer.createCommonMsg(xmlStr);
        } else {
            return xmlStr;
        }
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.checkResponse(root, ResManager.loadKDString("定日期交指易明细查询", "DetailImpl_0", "ebg-aqap-banks-psbc-srdc"));
        // Code 012717 is handled as a normal end with no records: paging stops, the page is
        // cleared and an empty list is returned instead of an error.
        if ("012717".equals(bankResponse.getResponseCode())) {
            this.setLastPage(true);
            detailResponse.setDetails(new ArrayList<>());
        	this.setCurrentPage("");
            return detailResponse;
        } else if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户账号(%1$s)交易明细失败。银行返回未知的交易状态[%2$s]，请咨询银行。", "DetailImpl_19", "ebg-aqap-banks-psbc-srdc"),
                    request.getAcnt().getAccNo(), StringUtils.catWithSpace(bankResponse.getResponseCode(), bankResponse.getResponseMessage())));
        } else {
            Element Param = DomHelper.getChildElementNotNull(root, "Param");
            String nextPage = Param.getChildText("NextPage");
            // An empty or "-1" NextPage marks this reply as the final page; any other value is
            // stored and sent as PageNo on the next request.
            if (StringUtils.isEmpty(nextPage) || "-1".equals(nextPage)) {
                this.setLastPage(true);
            } else {
                this.setCurrentPage(nextPage);
            }

            List<Element> RecordSet = Param.getChildren("RecordSet");
            // A successful reply may carry no RecordSet. The page value is cleared only when this
            // was also the last page, so a non-empty NextPage still triggers another request.
            if (RecordSet.size() == 0) {
                detailResponse.setDetails(new ArrayList<>(16));
                if (this.isLastPage()) {
                    this.setCurrentPage("");
                }
                return detailResponse;
            } else {
                List<DetailInfo> totalList = new ArrayList(16);
                // Counts repeated receipt numbers within this one reply, so duplicates are
                // numbered per page, not across pages.
                Map<String, Integer> countMap = new HashMap<>(16);
                for (int i = 0; i < RecordSet.size(); ++i) {
                	Element record = RecordSet.get(i);
                	
                	String Cust_Acct = DomHelper.getChildTextNotNull(record, "Query_Account",
                			ResManager.loadKDString("交易账号", "DetailImpl_5", "ebg-aqap-banks-psbc-srdc"));
                	
                	String tempCust_Acct = Cust_Acct;
                	// Trims a five-character suffix only when the returned account is exactly five
                	// characters longer than the requested one. For example, a 12-digit request
                	// and a 17-digit reply are compared on the reply's first 12 digits; any other
                	// length difference is compared as is.
                	if (Cust_Acct.length() != request.getAcnt().getAccNo().length()
                			&& (request.getAcnt().getAccNo().length() + 5) == Cust_Acct.length()) {
                		tempCust_Acct = Cust_Acct.substring(0, Cust_Acct.length() - 5);
                	}
                	// 存在银行返回账号带有5位后缀的现象
                	if (!tempCust_Acct.equals(request.getAcnt().getAccNo())) {
                		// A record for a different account stops the whole parse, so no partial
                		// page is returned.
                		EBServiceException exception  = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回账号(%1$s)和请求账号(%2$s)不符。",
                				"DetailImpl_20", "ebg-aqap-banks-psbc-srdc"), Cust_Acct, request.getAcnt().getAccNo()));
                        log.info("", exception);
                        throw exception;
                	}
                    String Name = DomHelper.getChildTextNullAsBlank(record, "Name");
                    String Account = DomHelper.getChildTextNotNull(record, "Account",
                    		ResManager.loadKDString("对方账号", "DetailImpl_9", "ebg-aqap-banks-psbc-srdc"));
                    String Bank = DomHelper.getChildTextNullAsBlank(record, "Bank");
                    String Amount = DomHelper.getChildTextNotNull(record, "Amount", // 「分」为单位
                    		 ResManager.loadKDString("发生金额", "DetailImpl_10", "ebg-aqap-banks-psbc-srdc"));
                    String Balance = DomHelper.getChildTextNullAsBlank(record, "Balance"); // 账面余额
                    String Flag = DomHelper.getChildTextNotNull(record, "Flag", // 0-借  1-贷
                    		 ResManager.loadKDString("转出转入标志", "DetailImpl_11", "ebg-aqap-banks-psbc-srdc"));
                    String Bank_Serial = DomHelper.getChildTextNotNull(record, "Bank_Serial",
                    		ResManager.loadKDString("银行流水号", "DetailImpl_12", "ebg-aqap-banks-psbc-srdc"));
                    String Trans_Date = DomHelper.getChildTextNotNull(record, "Trans_Date",
                    		ResManager.loadKDString("转账日期", "DetailImpl_13", "ebg-aqap-banks-psbc-srdc"));
                    String Trans_Time = DomHelper.getChildTextNotNull(record, "Trans_Time",
                    		ResManager.loadKDString("转账时间", "DetailImpl_14", "ebg-aqap-banks-psbc-srdc"));
                    String Usage = DomHelper.getChildTextNullAsBlank(record, "Usage"); // 用途
                    String Remark = DomHelper.getChildTextNullAsBlank(record, "Remark");
                    // These two fields are read and their values are not used.
                    DomHelper.getChildTextNullAsBlank(record, "Reserved2");
                    DomHelper.getChildTextNullAsBlank(record, "EnterpriseID");

                    DetailInfo detail = new DetailInfo();
                    // Account number and name come from the request, not the record, so a returned
                    // account with a suffix never reaches the stored detail.
                    detail.setAccNo(request.getAcnt().getAccNo());
                    detail.setAccName(request.getAcnt().getAccName());
                    detail.setOppAccNo(Account);
                    detail.setOppAccName(Name);
                    detail.setOppBankName(Bank);
                    detail.setCurrency(request.getBankCurrency());

                    // The date is parsed as yyyyMMdd and the time as date plus HHmmss. A missing
                    // time gives midnight of that date. Any failure in this block, including the
                    // empty-date error, is rethrown wrapped in the time-conversion message.
                    try {
                        if (StringUtils.isEmpty(Trans_Date)) {
                            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回‘转账日期’为空,无法确定交易日期.", "DetailImpl_15", "ebg-aqap-banks-psbc-srdc"));
                        } else if (!StringUtils.isEmpty(Trans_Time)) {
                            detail.setTransDate(LocalDate.parse(Trans_Date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                            detail.setTransTime(LocalDateTime.parse(Trans_Date + Trans_Time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                        } else {
                            detail.setTransDate(LocalDate.parse(Trans_Date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                            detail.setTransTime(LocalDateTime.parse(Trans_Date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                        }
                    } catch (Exception e) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间转换异常:%s", "DetailImpl_21", "ebg-aqap-banks-psbc-srdc"), e.getMessage()), e);
                    }

                    // Flag 1 puts the amount on the credit side and 0 on the debit side, with the
                    // other side set to 0.00. Amounts arrive in fen and are divided by 100.00, so
                    // "12345" becomes 123.45. Any other flag aborts the page.
                    if ("1".equalsIgnoreCase(Flag)) {
                    	// "100.00"是单位转元
                        detail.setCreditAmount(BigDecimalHelper.div(Amount, "100.00"));
                        detail.setDebitAmount(new BigDecimal("0.00"));
                    } else if ("0".equalsIgnoreCase(Flag)) {
                        detail.setCreditAmount(new BigDecimal("0.00"));
                        detail.setDebitAmount(BigDecimalHelper.div(Amount, "100.00"));
                    } else {
                        EBServiceException ex = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志:%s", "DetailImpl_22", "ebg-aqap-banks-psbc-srdc"), Flag));
                        log.info("", ex);
                        throw ex;
                    }

                    // A blank balance leaves the detail's balance unset instead of zero.
                    if (!"".equals(Balance)) {
                        detail.setBalance(BigDecimalHelper.div(Balance, "100.00"));
                    }

                    // Usage sets the explanation first; Remark fills it below only when Usage is
                    // empty.
                    detail.setExplanation(Usage);

                    if (!StringUtils.isEmpty(Remark)) {
                        // A remark containing "_KD_" is split by BizNoUtil: the id part becomes
                        // the KD flag, the payment detail sequence id and the KDRetFlag system
                        // field, and the message part is the fallback explanation.
                        int index = Remark.indexOf("_KD_");
                        if (index != -1) {
                            String bankDetailSeqId = BizNoUtil.getId(Remark);
                            String remark = BizNoUtil.getMsg(Remark);
                            detail.setKdFlag(bankDetailSeqId);
                            detail.setPayBankDetailSeqID(bankDetailSeqId);
                            if (StringUtils.isEmpty(detail.getExplanation())) {
                                detail.setExplanation(remark);
                            }
                            DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                        } else {
                            if (StringUtils.isEmpty(detail.getExplanation())) {
                                detail.setExplanation(Remark);
                            }
                        }
                    }
 
                    // The structured JSON of the raw record feeds both the stored JSON map and the
                    // receipt number, which MatchRule builds from account, transaction date and
                    // that JSON.
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
                    detail.setJsonMap(jsonStr);
                    String accNo = request.getAcnt().getAccNo();
                    String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, Trans_Date, jsonStr);
                    // The first record with a receipt number keeps it unchanged and records 0.
                    // Later repeats get four-digit suffixes: the second becomes base-0001 and the
                    // third base-0002.
                    if (countMap.containsKey(receiptNo)) {
                        int count = countMap.get(receiptNo);
                        countMap.put(receiptNo, ++count);
                        receiptNo = receiptNo + "-" + String.format("%04d", count);
                    } else {
                        countMap.put(receiptNo, 0);
                    }
                    detail.setReceiptNo(receiptNo);

                    // Bank_Serial is stored as the bank detail number apart from the derived
                    // receipt number.
                    detail.setBankDetailNo(Bank_Serial);
                    totalList.add(detail);
                }

                detailResponse.setDetails(totalList);
                return detailResponse;
            }
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // 1026 is placed in the request root by Packer.createReqRootElement, as called in pack.
        return "1026";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("指定日期交易明细查询", "DetailImpl_18", "ebg-aqap-banks-psbc-srdc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
    	// 兼容两种模式，根据银行配置参数【exchangeProtocol】进行判断
    	String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Only the exact values "http" and "HTTP" use the exchangeUri address with an XML GBK
        // content type. Any other value keeps the base configuration and adds a text/xml
        // Content-Type header.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
        	String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        } else {
        	super.configFactory(factory);
        	factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
