/*
 * Queries the current day's transaction details for one account through a bank channel whose trade
 * code is BY0005. pack builds an XML body that carries only the account number under a header from
 * HZYQ_Packer. It prefixes that body with HZYQ_Packer.headnumber and then wraps it in TCommon's
 * eight-character length header. recv drops a fixed 16-character prefix from the raw reply, and
 * parse turns the remaining XML rows into DetailInfo records. Within one parse call, receipt
 * numbers are made unique through a local counter map, and configFactory points the connection at
 * the bank parameter "uri".
 */
package kd.ebg.aqap.banks.hzyq.dc.service.detail;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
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

import org.jdom.Element;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        return packDetail(request);
    }

    /**
     * The body is serialized with the request-context charset, while TCommon counts its bytes with
     * the bank parameter "charset". The result is the length header, then the headnumber prefix,
     * then the XML.
     */
    private String packDetail(BankDetailRequest bankDetailRequest) throws EBServiceException {
        String tradeName = "BY0005";
        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        Element map = new Element("map");
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        // 日期范围只做格式化，请求中只发送账号
        ZonedDateTime startDate = bankDetailRequest.getStartDate().atStartOfDay(ZoneId.systemDefault());
        String beginDate = DateUtil.formatDate(Date.from(startDate.toInstant()));
        ZonedDateTime endDate = bankDetailRequest.getEndDate().atStartOfDay(ZoneId.systemDefault());
        String overDate = DateUtil.formatDate(Date.from(endDate.toInstant()));
        JDomUtils.addChild(map, "bankAcc", accNo);
        JDomUtils.addChild(root, head);
        JDomUtils.addChild(root, map);
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // The headnumber prefix is joined before the length header is built, so its characters
        // count toward the eight-character length.
        String rspmsg = HZYQ_Packer.headnumber(tradeName)+ RspMsg;
        log.info("当日明细请求报文-内容"+TCommon.createCommonMsg(rspmsg));
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public String recv(InputStream inputStream) {
        return parseRecvMsg(super.recv(inputStream));
    }

    /**
     * Strips the first 16 characters of the reply, and empty input gives an empty string. A
     * non-empty input shorter than 16 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String parseRecvMsg(String input) {
        if (!StringUtils.isEmpty(input)) {
            return input.substring(16);
        }
        return "";
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        return new EBBankDetailResponse(parseDetail(request, responseStr));
    }

    /**
     * Throws a service exception on an empty reply or on a retCode other than "0". It returns an
     * empty list when loopData is absent or holds no row elements, so a successful reply without
     * rows reads as no transactions.
     */
    private List<DetailInfo> parseDetail(BankDetailRequest bankdetailrequest, String rspStr) throws EBServiceException {
        if (StringUtils.isEmpty(rspStr)) {
            log.info("银行响应内容为空");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应内容为空", "TodayDetailImpl_0",
                    "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }
        log.info("BY0005-响应内容：{}", rspStr);
        // The reply is decoded with the request-context charset, the same source used to serialize
        // the request.
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        Element head = JDomUtils.getChildElement(root, "head");
        String erpSysCode = JDomUtils.getChildText(head, "erpSysCode"); //请求方
        String custNo = JDomUtils.getChildText(head, "custNo");         //请求方
        String tradeName = JDomUtils.getChildText(head, "tradeName");  //中间件
        String retCode = JDomUtils.getChildText(head, "retCode");    //中间件 交易结果编码 0 成功
        String retMsg = JDomUtils.getChildText(head, "retMsg");     //中间件 返回错误信息
        // The trimmed retCode is compared, so whitespace around 0 still counts as success. A
        // missing retCode gives null, which fails the check and throws.
        if (!"0".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(
                    ResManager.loadKDString("当日明细查询失败 :%s", "TodayDetailImpl_4", "ebg-aqap-banks-hzyq-dc",
                            new Object[0]), retMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        List<DetailInfo> detailList = new ArrayList<>(16);

        Element ld = JDomUtils.getChildElement(root, "loopData");
        if (ld == null) {
            String errorMsg = String.format(
                    ResManager.loadKDString("当日明细查询失败 :%s", "TodayDetailImpl_4", "ebg-aqap-banks-hzyq-dc",
                            new Object[0]), retMsg);
            log.info(errorMsg);
            return detailList;
        }
        List<Element> list = ld.getChildren("row");
        if (list == null || list.size() == 0) {

            log.info("当日交易明细返回为空" + "");
            return detailList;
        }
        log.info("查询当日明细查询失败返回总条数：{}", list.size());
        // Records how many times each receipt number has already been issued. It is rebuilt on
        // every call, so duplicates are detected only within one response.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < list.size(); i++) {
            DetailInfo detail = new DetailInfo();
            //解析具体的明细
            Element row = list.get(i);

            String serialId = row.getChildTextTrim("serialId");  //交易明细流水号
            String bankAcc = row.getChildTextTrim("bankAcc");  // 本方账号
            String bankName = row.getChildTextTrim("bankName");// 本方户名
            String accName = row.getChildTextTrim("accName");// 本方行名
            detail.setAccNo(bankAcc);
            detail.setAccName(bankName);
            detail.setBankName(accName);

            String oppAccNo = row.getChildTextTrim("oppAccNo");    //对方账号
            String oppAccName = row.getChildTextTrim("oppAccName");  //对方户名
            String oppAccBank = row.getChildTextTrim("oppAccBank");   //对方行名

            detail.setOppAccNo(oppAccNo);
            detail.setOppAccName(oppAccName);
            detail.setOppBankName(oppAccBank);

            String cdSign = row.getChildTextTrim("cdSign");  // 贷借标识：1表示借 0表示贷
            String amt = row.getChildTextTrim("amt"); //交易金额
            // Only "1" (debit) and "0" (credit) set amounts, and any other cdSign leaves both
            // debit and credit unset. The amt text goes straight into BigDecimal, so a missing or
            // non-numeric amount throws NumberFormatException and aborts parsing of every row.
            if ("1".equals(cdSign)) {
                detail.setDebitAmount(new BigDecimal(amt));
                detail.setCreditAmount(new BigDecimal("0.0"));
            }
            if ("0".equals(cdSign)) {
                detail.setCreditAmount(new BigDecimal(amt));
                detail.setDebitAmount(new BigDecimal("0.0"));
            }

            String bal = row.getChildTextTrim("bal");   // 交易后余额
            // A missing or non-numeric bal also throws and ends the whole parse.
            BigDecimal balance = new BigDecimal(bal);
            detail.setBalance(balance);
            String voucherNo = row.getChildTextTrim("voucherNo"); //凭证号
            String transDate = row.getChildTextTrim("transDate");  // 交易日期 YYYY-MM-DD
            String transTime = row.getChildTextTrim("transTime");  //交易的时间

            try {
                // A transDate that does not fit yyyy-MM-dd stops the whole parse with a service
                // exception rather than skipping the row. The parsed Date is turned back into a
                // calendar day through the system default zone.
                Date dates = DateTimeUtils
                        .parseDate(transDate, "yyyy-MM-dd");
                Instant instant = dates.toInstant();//convert date to instant
                ZoneId zoneId = ZoneId.systemDefault();
                LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                detail.setTransDate(localDate);
            } catch (ParseException e) {
                log.info("解析银行返回的日期错误 " + e.getMessage());
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("解析银行返回的日期错误", "TodayDetailImpl_2",
                                "ebg-aqap-banks-hzyq-dc", new Object[0]), e);
            }
            try {

                // transTime is parsed with a full date-and-time pattern, so the field must hold
                // the date as well as the clock time. A bare time fails and aborts the parse.
                Date transDateTime = DateTimeUtils
                        .parseDate(transTime, "yyyy-MM-dd HH:mm:ss");
                Instant instant = transDateTime.toInstant();//convert date to instant
                ZoneId zoneId = ZoneId.systemDefault();
                LocalDateTime localDateTime = instant.atZone(zoneId).toLocalDateTime();
                detail.setTransTime(localDateTime);
            } catch (ParseException e) {
                log.info("解析银行返回的日期错误 " + e.getMessage());
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("解析银行返回的日期错误", "TodayDetailImpl_2",
                                "ebg-aqap-banks-hzyq-dc", new Object[0]), e);

            }
            String cur = row.getChildTextTrim("cur"); // 交易货币

            detail.setCurrency(cur);
            // The JSON built from the whole row is stored as jsonMap and also feeds the
            // receipt-number lookup below, so any change to it changes receipt numbers.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(serialId);
            // 回单号重复时，后边加 -0001，-0002 ...
            String accNo = bankdetailrequest.getHeader().getAcnt().getAccNo();
            String transDateStr = LocalDateUtil.formatDate(detail.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDateStr, jsonStr);
            // The first occurrence stores count 0 and keeps the bare number, so suffixes begin
            // only with the second occurrence. %04d pads to four digits, and a count above 9999
            // simply prints wider. Suffixed numbers are never put in the map.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo).intValue() + 1;
                countMap.put(receiptNo, count);
                receiptNo += "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);
            detailList.add(detail);
        }

        return detailList;
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // Delegates the full query to the inherited doBiz.
        return doBiz(request);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        // Matches the tradeName used when packing the request.
        return "BY0005";
    }

    @Override
    public String getBizDesc() {
        return ResManager
                .loadKDString("查询交易明细", "TodayDetailImpl_3", "ebg-aqap-banks-hzyq-dc",
                        new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String uri = "";
        // If reading "uri" throws, the error is logged and the factory still receives an empty
        // uri, so this method itself does not fail.
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }

}
