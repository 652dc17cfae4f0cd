/*
 * Fetches an account's transaction details through the 8924 request, or the FB21 request for
 * accounts whose configured type is "notice", and turns each response page into DetailInfo
 * records. commonDetail drives the paging: it starts the page tag at "1" and calls doBiz
 * repeatedly. pack and parse both pick the request kind with the same account-type test, so
 * request and response formats stay paired. The page tag (getCurrentPage/setCurrentPage) and the
 * last-page flag (setLastPage/isLastPage) are shared state: the loop advances the tag, and the
 * parse methods compare it with the bank's total count to set the flag.
 */
package kd.ebg.aqap.banks.spdb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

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
import kd.ebg.aqap.banks.spdb.dc.services.Check;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.StringLength;

import org.jdom.Element;

/**
 * 查询交易明细
 *
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Class-wide logger, shared by the paging loop and both parsers.
     */
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Page size sent as queryNumber in both request bodies; it is also the step added to the
     * beginNumber tag between pages.
     */
    public static final int queryNumber = 20;

    /**
     * Collects every page into one list. The tag goes 1, 21, 41 and so on, and the loop ends when
     * a page comes back with an empty detail list or when the flag set by setLastPage in the parse
     * methods is true.
     */
    @Override
    public EBBankDetailResponse commonDetail(BankDetailRequest request) {
        List<DetailInfo> result = new ArrayList<>(1);
        // The tag and flag are reset before the loop, so values left from an earlier call on this
        // instance do not carry over.
        setCurrentPage("1");
        boolean isLastPage = false;
        setLastPage(isLastPage);
        while (!isLastPage) {
            EBBankDetailResponse detailResponse = doBiz(request);
            if (Objects.nonNull(detailResponse) && Objects.nonNull(detailResponse.getDetails())) {
                // An empty page ends the query at once; a parse that got EGG0521 returns exactly
                // this empty list.
                if (detailResponse.getDetails().size() == 0) {
                    break;
                }
                result.addAll(detailResponse.getDetails());
            }
            // The tag is advanced even when doBiz gave null or a null detail list; in that case
            // only the last-page flag can stop the loop.
            int nextTag = Integer.parseInt(this.getCurrentPage());
            nextTag += queryNumber;
            this.setCurrentPage(nextTag);
            // Example with a total of 45 on the 8924 path: tags 1, 21 and 41 each leave the flag
            // false, so a fourth request goes out with tag 61, and 61 >= 45 ends the loop after
            // that page is added.
            isLastPage = this.isLastPage();
        }
        return new EBBankDetailResponse(result);
    }

    /**
     * Current and historical queries share the same paging loop.
     */
    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return this.commonDetail(request);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return this.commonDetail(request);
    }

    /**
     * The account type comes from account property configuration; "notice" is matched ignoring
     * case, and any other value, null included, falls through to the 8924 request.
     */
    @Override
    public String pack(BankDetailRequest request) {
        if ("notice".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(request.getAcnt().getAccNo())))
            return packNoticeDepositDetail(request, this.getCurrentPage());

        return packDetail(request, this.getCurrentPage());
    }

    /**
     * Builds the 8924 body from the request's account and its start and end dates, formatted as
     * yyyyMMdd (for example 20240105), plus the page size and the page tag as beginNumber.
     */
    public String packDetail(BankDetailRequest rqst, String pageTag) {
        Element body = new Element("body");
        String acntNum = rqst.getAcnt().getAccNo();
        String beginDate = rqst.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String endDate = rqst.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        JDomUtils.addChild(body, "acctNo", acntNum);
        JDomUtils.addChild(body, "beginDate", beginDate);
        JDomUtils.addChild(body, "endDate", endDate);
        JDomUtils.addChild(body, "queryNumber", Integer.toString(queryNumber));
        JDomUtils.addChild(body, "beginNumber", pageTag);
        // The serialized body, with no XML declaration, is what gets signed, so the child order
        // and the charset change the signed text.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());

        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        // The signed body is wrapped with the 8924 transaction code.
        return Packer.packToReqMsg("8924", signedMsg);
    }

    /**
     * Same fields as packDetail except that beginNumber comes before queryNumber; the body is
     * signed and then wrapped with code FB21.
     */
    public String packNoticeDepositDetail(BankDetailRequest rqst, String pageTag) {
        Element body = new Element("body");
        String accNo = rqst.getAcnt().getAccNo();
        String startDate = rqst.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String endDate = rqst.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        JDomUtils.addChild(body, "acctNo", accNo);
        JDomUtils.addChild(body, "beginDate", startDate);
        JDomUtils.addChild(body, "endDate", endDate);
        JDomUtils.addChild(body, "beginNumber", pageTag);
        JDomUtils.addChild(body, "queryNumber", Integer.toString(queryNumber));
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());

        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg("FB21", signedMsg);
    }

    /**
     * Must use the same account-type test as pack, or a response would be read with the wrong
     * layout.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        if ("notice".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(request.getAcnt().getAccNo())))
            return new EBBankDetailResponse(parseNoticeDepositDetail(request, responseStr));

        return new EBBankDetailResponse(parseDetail(request, responseStr));
    }

    /**
     * Parses a FB21 response. Each "list" entry under "lists" becomes a record carrying the
     * body-level acctNo and currency, the amount split by crDtFlag, a date, a time of midnight,
     * and the balance.
     */
    public List<DetailInfo> parseNoticeDepositDetail(BankDetailRequest rqst, String rspStr) {
        BankResponse rsp = ParserRsp.parseRsp(rspStr);
        // EGG0521 yields an empty page, which stops commonDetail; any other code that is not
        // AAAAAAA throws a service exception carrying that code and its message.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            if ("EGG0521".equalsIgnoreCase(rsp.getResponseCode())) {
                return new ArrayList<>(16);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("定期存款查询失败 :%s", "DetailImpl_25", "ebg-aqap-banks-spdb-dc"), StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage()));
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
        }
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        // Fields are read from the data that validateSignedData returns, not from the raw response
        // string.
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        // The total is read from totalNumber, falling back to totalCount when that is empty; a
        // non-numeric value makes parseInt throw.
        String totalCount = JDomUtils.getChildText(body, "totalNumber");
        if (StringUtils.isEmpty(totalCount)) {
            totalCount = ParserUtils.getUnNullElementTextValue(body, "totalCount",
                    ResManager.loadKDString("交易总笔数", "DetailImpl_1", "ebg-aqap-banks-spdb-dc"));
        }
        int total = Integer.parseInt(totalCount);
        int nextPageTag = Integer.parseInt(getCurrentPage());
        // Only the tag is compared here. With a total of 15, tag 1 is not last, so a second
        // request goes out with tag 21, and 21 >= 15 sets the flag.
        setLastPage(nextPageTag >= total);
        Element lists = body.getChild("lists");
        List<Element> list = lists.getChildren("list");

        for (int i = 0; i < list.size(); i++) {
            DetailInfo detailInfo = new DetailInfo();
            String acctNo = body.getChildText("acctNo");
            String currency = body.getChildTextTrim("currency");
            Element element = list.get(i);

            String crDtFlag = element.getChildText("crDtFlag");
            String amount = element.getChildText("amount");
            String transDate = element.getChildText("transDate");
            String balance = element.getChildText("balance");
            //借贷标志：0=借，1=贷
            if ("0".equalsIgnoreCase(crDtFlag)) {
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(new BigDecimal(amount));
            } else if ("1".equalsIgnoreCase(crDtFlag)) {
                detailInfo.setCreditAmount(new BigDecimal(amount));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            }
            // A crDtFlag other than 0 or 1 leaves both amounts unset, yet the record is still
            // added.
            detailInfo.setAccNo(acctNo);
            detailInfo.setCurrency(currency);
            // A bad transDate is only logged, so the record is kept with no date or time; on
            // success the time is fixed at 00:00:00.
            try {
                detailInfo.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.BASIC_ISO_DATE));
                detailInfo.setTransTime(LocalDateTime.parse(transDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            } catch (Exception e) {
                log.error("日期格式化失败", e);
            }
            // The balance is mandatory on this path: a missing or non-numeric value makes the
            // BigDecimal constructor throw and stops the whole page.
            detailInfo.setBalance(new BigDecimal(balance));
            detailInfos.add(detailInfo);
        }
        return detailInfos;
    }

    /**
     * Parses an 8924 response page into records, skipping entries whose debit/credit flag is
     * unknown.
     */
    private List<DetailInfo> parseDetail(BankDetailRequest rqst, String rspStr) {
        // 解析响应报文
        BankResponse rsp = ParserRsp.parseRsp(rspStr);
        BankAcnt reqAcnt = rqst.getAcnt();
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            if ("EGG0521".equalsIgnoreCase(rsp.getResponseCode())) {
                // 直接返回空列表
                log.info("查询交易明细返回响应码EGG0521, 本次查询结束.");
                return new ArrayList<>(16);
            } else {
                // 查询失败，抛出附带错误信息的异常
                String errorMsg = String.format(ResManager.loadKDString("明细查询失败 :%s", "DetailImpl_26", "ebg-aqap-banks-spdb-dc"), StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage()));
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
        }
        // As on the FB21 path, fields come from the validated data.
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        // 根据交易总笔数判断是否还有下一页
        String totalCount = JDomUtils.getChildText(body, "totalNumber");
        if (StringUtils.isEmpty(totalCount)) {
            totalCount = ParserUtils.getUnNullElementTextValue(body, "totalCount",
                    ResManager.loadKDString("交易总笔数", "DetailImpl_1", "ebg-aqap-banks-spdb-dc"));
        }
        int total = Integer.parseInt(totalCount);
        int nextPageTag = Integer.parseInt(getCurrentPage());
        // Last page when the tag has reached the total, or when the total is below the page size.
        // With a total of 15, the first page (tag 1) is last, so only one request is made.
        setLastPage(nextPageTag >= total || total < queryNumber);
        String acctNo = body.getChildText("acctNo");
        String currency = body.getChildText("currency");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("本次请求帐号:", "DetailImpl_3", "ebg-aqap-banks-spdb-dc")).append(reqAcnt.getAccNo());
        stringBuilder.append(ResManager.loadKDString("交易总笔数:", "DetailImpl_4", "ebg-aqap-banks-spdb-dc")).append(totalCount);
        stringBuilder.append(ResManager.loadKDString("帐号:", "DetailImpl_5", "ebg-aqap-banks-spdb-dc")).append(acctNo);
        stringBuilder.append(ResManager.loadKDString("帐户币种:", "DetailImpl_6", "ebg-aqap-banks-spdb-dc")).append(currency);
        log.info(stringBuilder.toString());
        Element lists = Check.checkNoNullChildElement(body, "lists");
        // All children of "lists" are taken, whatever their names, and each is cast to Element.
        List localList = lists.getChildren();
        int count = localList.size();
        log.info("lists包含的子节点数:" + count);
        List<DetailInfo> localArrayList = new ArrayList<>(16);
        // Counts repeated receipt numbers within this one page only, because a new map is made on
        // each call, so the same number on two pages gets no suffix.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int i = 0; i < count; i++) {
            Element element = (Element) localList.get(i);
            // The response currency is passed to every record, while account number, name and bank
            // name come from the request's account.
            DetailInfo detail = parseDetail(element, reqAcnt, currency, countMap);
            if (null != detail) {
                localArrayList.add(detail);
            }
        }
        return localArrayList;
    }

    /**
     * 解析单条交易明细元素，借贷标志未知时返回null
     */
    private DetailInfo parseDetail(Element element, BankAcnt acnt, String currency, Map<String, Integer> countMap) {
        // '凭证号'
        String voucherNo = element.getChildText("voucherNo");

        // '交易流水号'
        String seqNo = element.getChildText("seqNo");

        // '交易金额'
        String txAmount = ParserUtils.getUnNullElementTextValue(element, "txAmount", ResManager.loadKDString("交易金额", "DetailImpl_7", "ebg-aqap-banks-spdb-dc"));

        // '帐户余额'
        String balance = element.getChildText("balance");

        // '借贷标志'
        String tranFlag = ParserUtils.getUnNullElementTextValue(element, "tranFlag", ResManager.loadKDString("借贷标志", "DetailImpl_8", "ebg-aqap-banks-spdb-dc"));

        // '交易日期'
        String transDate = ParserUtils.getUnNullElementTextValue(element, "transDate", ResManager.loadKDString("交易日期", "DetailImpl_9", "ebg-aqap-banks-spdb-dc"));

        // '交易时间'
        String transTime = ParserUtils.getUnNullElementTextValue(element, "transTime", ResManager.loadKDString("交易时间", "DetailImpl_10", "ebg-aqap-banks-spdb-dc"));

        // '备注'
        String note = element.getChildText("note");

        // '摘要代码'
        String remark = element.getChildText("remark");

        // '对方行号'
        String payeeBankNo = element.getChildText("payeeBankNo");

        // '对方行名'
        String payeeBankName = element.getChildText("payeeBankName");

        // '对方帐号'
        String payeeAcctNo = element.getChildText("payeeAcctNo");

        // '对方户名'
        String payeeName = element.getChildText("payeeName");

        // Every raw field is logged, including null ones, before any conversion can fail.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("凭证号：", "DetailImpl_11", "ebg-aqap-banks-spdb-dc")).append(voucherNo);
        stringBuilder.append(ResManager.loadKDString("交易流水号：", "DetailImpl_12", "ebg-aqap-banks-spdb-dc")).append(seqNo);
        stringBuilder.append(ResManager.loadKDString("交易金额：", "DetailImpl_13", "ebg-aqap-banks-spdb-dc")).append(txAmount);
        stringBuilder.append(ResManager.loadKDString("帐户余额：", "DetailImpl_14", "ebg-aqap-banks-spdb-dc")).append(balance);
        stringBuilder.append(ResManager.loadKDString("借贷标志：", "DetailImpl_15", "ebg-aqap-banks-spdb-dc")).append(tranFlag);
        stringBuilder.append(ResManager.loadKDString("交易日期：", "DetailImpl_16", "ebg-aqap-banks-spdb-dc")).append(transDate);
        stringBuilder.append(ResManager.loadKDString("交易时间：", "DetailImpl_17", "ebg-aqap-banks-spdb-dc")).append(transTime);
        stringBuilder.append(ResManager.loadKDString("备注：", "DetailImpl_18", "ebg-aqap-banks-spdb-dc")).append(note);
        stringBuilder.append(ResManager.loadKDString("摘要代码：", "DetailImpl_19", "ebg-aqap-banks-spdb-dc")).append(remark);
        stringBuilder.append(ResManager.loadKDString("对方行号：", "DetailImpl_20", "ebg-aqap-banks-spdb-dc")).append(payeeBankNo);
        stringBuilder.append(ResManager.loadKDString("对方行名：", "DetailImpl_21", "ebg-aqap-banks-spdb-dc")).append(payeeBankName);
        stringBuilder.append(ResManager.loadKDString("对方帐号：", "DetailImpl_22", "ebg-aqap-banks-spdb-dc")).append(payeeAcctNo);
        stringBuilder.append(ResManager.loadKDString("对方户名：", "DetailImpl_23", "ebg-aqap-banks-spdb-dc")).append(payeeName);

        stringBuilder.append("******\r\n");
        log.info(stringBuilder.toString());


        // Identity fields come from the request's account rather than from the response.
        DetailInfo detail = new DetailInfo();
        detail.setAccName(acnt.getAccName());
        detail.setAccNo(acnt.getAccNo());
        detail.setBankName(acnt.getBankName());

        // 添加KD标识
        int index = StringUtils.isEmpty(note) ? -1 : note.indexOf("_KD_");
        // A KD mark is set only when the note contains "_KD_" and the entry is a debit (tranFlag
        // 0).
        if (!StringUtils.isEmpty(note) && index != -1 && "0".equalsIgnoreCase(tranFlag)) {
            String bankDetailSeqId = BizNoUtil.getId(note);
            // The id keeps at most its last 13 characters: a 20-character id keeps characters 8 to
            // 19.
            if (bankDetailSeqId.length() > 13) {
                bankDetailSeqId = bankDetailSeqId.substring(bankDetailSeqId.length() - 13);
            }
            // From here the note is the text that BizNoUtil.getMsg returns, and that text feeds
            // the use and explanation fields below.
            note = BizNoUtil.getMsg(note);
            detail.setKdFlag(bankDetailSeqId);
            detail.setPayBankDetailSeqID(bankDetailSeqId);
        }
        detail.setUseCn(note);
        detail.setExplanation(note);

        detail.setCurrency(currency);
        // 设置摘要
        StringBuilder buffer = new StringBuilder();
        // The explanation is the note and the remark joined by ";": note "pay" with remark "A01"
        // gives "pay;A01", and two empty parts give "".
        add2Msg(buffer, note);
        add2Msg(buffer, remark);
        detail.setExplanation(buffer.toString());

        // 添加当前余额
        BigDecimal currBal = convert(balance);
        // An empty balance leaves the balance unset instead of failing.
        if (null != currBal) {
            detail.setBalance(currBal);
        }
        // 借贷方标识处理：0为借，1为贷，其他标志不处理并返回null
        BigDecimal amount = convert(txAmount);
        // An empty txAmount converts to null, so the debit or credit amount can be null while the
        // other side is 0.00.
        if ("0".equalsIgnoreCase(tranFlag)) {
            detail.setCreditAmount(new BigDecimal("0.00"));
            detail.setDebitAmount(amount);
        } else if ("1".equalsIgnoreCase(tranFlag)) {
            detail.setCreditAmount(amount);
            detail.setDebitAmount(new BigDecimal("0.00"));
        } else {
            log.info("返回未知的'借贷标志':" + tranFlag + ", 本条校验明细不处理, 请人工核实.");
            // Returning before the receipt number is built means skipped entries never touch
            // countMap.
            return null;
        }
        // 设置日期和时间
        transTime = StringLength.fixed(transTime, "0", 6, false);
        // The time is made up to six characters with "0", so date plus time fits the 14-digit
        // yyyyMMddHHmmss pattern.
        detail.setTransTime(LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        detail.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.BASIC_ISO_DATE));

        // 设置对方账户
        detail.setOppAccName(payeeName);
        detail.setOppAccNo(payeeAcctNo);
        detail.setOppBankName(payeeBankName);

        // The structured JSON of the raw element is the input for the receipt number below.
        String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);

        // When the bank parameter "api" is "true", the amount is added to the JSON, and that
        // extended JSON is both stored and used to build the receipt number.
        if ("true".equals(RequestContextUtils.getBankParameterValue("api"))) {
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            jsonObject.put("Amount", amount); // 加入金额字段
            detail.setJsonMap(jsonObject.toJSONString());
            jsonStr = jsonObject.toJSONString();
        } else {
            detail.setJsonMap(jsonStr);
        }
        String accNo = acnt.getAccNo();
        // Derived from the account number, the transaction date and the JSON.
        String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);
        // Repeats get a four-digit suffix: the first occurrence keeps the plain number and stores
        // 0, the second becomes "-0001", and the third becomes "-0002".
        if (countMap.containsKey(receiptNo)) {
            int count = countMap.get(receiptNo) + 1;
            countMap.put(receiptNo, count);
            receiptNo = receiptNo + "-" + String.format("%04d", count);
        } else {
            countMap.put(receiptNo, 0);
        }
        // The bank's seqNo is kept separately as the detail number.
        detail.setReceiptNo(receiptNo);
        detail.setBankDetailNo(seqNo);
        return detail;
    }

    /**
     * Appends data only when it is non-empty, putting ";" in front only when the buffer already
     * holds text.
     */
    private void add2Msg(StringBuilder buffer, String data) {
        if (!StringUtils.isEmpty(data)) {
            if (!StringUtils.isEmpty(buffer.toString())) {
                buffer.append(";");
            }
            buffer.append(data);
        }
    }

    /**
     * Empty or null input gives null; non-numeric text makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal convert(String str) {
        if (!StringUtils.isEmpty(str)) {
            return new BigDecimal(str);
        }
        return null;
    }

    @Override
    public String getDeveloper() {
        return "john doe";
    }

    /**
     * Matches the code used by packDetail, not FB21.
     */
    @Override
    public String getBizCode() {
        return "8924";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当前帐户明细(8924)", "DetailImpl_24", "ebg-aqap-banks-spdb-dc");
    }
}
