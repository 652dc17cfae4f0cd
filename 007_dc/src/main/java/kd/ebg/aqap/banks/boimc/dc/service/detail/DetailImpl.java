/*
 * Builds a GBK-encoded XML request for a bank's historical transaction detail query and turns the
 * bank's XML reply into DetailInfo records. pack writes a Message with a Head holding the
 * transaction code and the current timestamp, and a Body > List > Map holding the account and the
 * date range. parse reads the reply along the same Body > List path. It checks the echoed account
 * and the return code, then maps each entry of the inner List to a DetailInfo. Receipt numbers are
 * kept unique within one parse call through a local counter map.
 */
package kd.ebg.aqap.banks.boimc.dc.service.detail;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.ResponseChecker;
import kd.ebg.aqap.banks.boimc.dc.service.utils.BigDecimalHelper;
import kd.ebg.aqap.banks.boimc.dc.service.utils.DateFormatter;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IHisDetail {

    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        /**
         * 银行账号信息
         */
        BankAcnt bankAcnt = request.getAcnt();
        // Rejects a null or empty account number before any XML is built, since the account is the
        // only filter sent besides the two dates.
        if (bankAcnt.getAccNo() == null || bankAcnt.getAccNo().equals("")) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("账号信息为空", "DetailImpl_0", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
        // Both dates are formatted below without a null check, so the request must carry a start
        // and an end date.
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        // The tree is Message > Head and Message > Body > List > Map, and parse expects the reply
        // in the same Body > List > Map shape.
        Element root = new Element("Message");
        Element head = new Element("Head");
        JDomUtils.addChild(root, head);

        /**
         *    交易码:
         */
        JDomUtils.addChild(head, "TrsCode", "B2EActTrsQryEASId");

        /**
         * 交易日期:
         */
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateFormatter.format2DateTime(new Date()));

        Element body = new Element("Body");
        JDomUtils.addChild(root, body);
        Element listBody = new Element("List");
        JDomUtils.addChild(body, listBody);

        // One Map element is written, so each request covers a single account and date range.
        Element list = new Element("Map");
        JDomUtils.addChild(listBody, list);

        this.logger.info("查询明细账号：" + bankAcnt.getAccNo());
        this.logger.info("开始日期：" + startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        this.logger.info("结束日期：" + endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        /**
         * 账号
         */
        JDomUtils.addChild(list, "AcNo", bankAcnt.getAccNo());
        /**
         * 开始日期: yyyy-MM-dd
         */
        JDomUtils.addChild(list, "BeginDate", startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        /**
         * 结束日期: yyyy-MM-dd
         */
        JDomUtils.addChild(list, "EndDate", endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        // The request is serialized as GBK, and parse decodes the response with the same charset.
        String packXml = JDomUtils.root2String(root, "GBK");

        return packXml;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        Element root = JDomUtils.string2Root(response, "GBK");
        // The shared response check runs on the whole message before any body field is read.
        ResponseChecker.checkResponse(root, ResManager.loadKDString("查询明细业务", "DetailImpl_1", "ebg-aqap-banks-boimc-dc", new Object[0]));
        Element bodyNode = JDomUtils.getChildElementNotNull(root, "Body");
        Element listBody = JDomUtils.getChildElementNotNull(bodyNode, "List");
        List<Element> listBodynosite = listBody.getChildren();
        // Only the first child of List is read, and get(0) throws IndexOutOfBoundsException when
        // List is empty.
        Element mapBody = listBodynosite.get(0);
        String bankAcntNo = JDomUtils.getChildTextNotNull(mapBody, "AcNo");
        //验证银行返回的账号信息
        BankAcnt bankAcnt = bankDetailRequest.getAcnt();
        // The account echoed by the bank must equal the request account exactly. Otherwise the
        // whole reply is rejected, and the message quotes the returned number.
        if (!bankAcnt.getAccNo().equals(bankAcntNo)) {
            throw EBExceiptionUtil.serviceException(String.format(

                    ResManager.loadKDString("银行返回未知的账号:%1$s",
                            "DetailImpl_21",
                            "ebg-aqap-banks-boimc-dc",
                            new Object[0]), bankAcntNo)
            );

        }
        String errorCode = JDomUtils.getChildTextNotNull(mapBody, "ReturnCode", ResManager.loadKDString("状态码", "DetailImpl_3", "ebg-aqap-banks-boimc-dc", new Object[0]));
        String errorMessage = JDomUtils.getChildTextNotNull(mapBody, "ReturnMsg");

        // "000000" is success. Any other code either ends the call with an empty list, for code
        // 5K06 or a ReturnMsg equal to the configured NOT_QUERY_RECORD text, or throws with the
        // code and message.
        if (!"000000".equals(errorCode)) {
            // 状态码为5K06或返回信息与配置文件中的无记录信息相同，则认为是无交易，否则抛出异常。
            if (errorCode.equals("5K06") || errorMessage.equals(PropertiesConstants.getValue("NOT_QUERY_RECORD"))) {
                return new EBBankDetailResponse(detailInfos);
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细业务出现异常, 交易返回状态码:%1$s, 错误信息:%2$s", "DetailImpl_22", "ebg-aqap-banks-boimc-dc", new Object[0]), errorCode, JDomUtils.getChildText(mapBody, "ReturnMsg")));
        }

        // The List nested under Map holds one child element per transaction.
        Element listResonse = JDomUtils.getChildElement(mapBody, "List");
        List<Element> listResponseNosite = listResonse.getChildren();

        // Counts, per receipt number, how many earlier entries in this reply produced the same
        // number, so repeats get a suffix.
        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < listResponseNosite.size(); i++) {
            Element jdomNosite = listResponseNosite.get(i);

            // Tags read with getChildTextNotNull are required. TransTime, Remark and EASId are
            // read with getChildText and may be absent.
            String dc = JDomUtils.getChildTextNotNull(jdomNosite, "DCFlag", ResManager.loadKDString("借贷标志", "DetailImpl_6", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String amountStr = JDomUtils.getChildTextNotNull(jdomNosite, "Amount", ResManager.loadKDString("交易金额", "DetailImpl_7", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String transDate = JDomUtils.getChildTextNotNull(jdomNosite, "TransDate", ResManager.loadKDString("交易日期", "DetailImpl_8", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String transTime = JDomUtils.getChildText(jdomNosite, "TransTime");
            String currency = JDomUtils.getChildTextNotNull(jdomNosite, "Currency", ResManager.loadKDString("币别", "DetailImpl_9", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String balanceStr = JDomUtils.getChildTextNotNull(jdomNosite, "Balance", ResManager.loadKDString("余额", "DetailImpl_10", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String HostJnlNo = JDomUtils.getChildTextNotNull(jdomNosite, "HostJnlNo", ResManager.loadKDString("流水号", "DetailImpl_11", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String payeeAcNo = JDomUtils.getChildTextNotNull(jdomNosite, "PayerAcNo", ResManager.loadKDString("付款账号", "DetailImpl_12", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String payerAcName = JDomUtils.getChildTextNotNull(jdomNosite, "PayerAcName", ResManager.loadKDString("付款账号名称", "DetailImpl_13", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String payerBankName = JDomUtils.getChildTextNotNull(jdomNosite, "PayerBankName", ResManager.loadKDString("付款银行名称", "DetailImpl_14", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String trsAcNo = JDomUtils.getChildTextNotNull(jdomNosite, "PayeeAcNo", ResManager.loadKDString("收款人账号", "DetailImpl_15", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String trsAcName = JDomUtils.getChildTextNotNull(jdomNosite, "PayeeAcName", ResManager.loadKDString("收款人名称", "DetailImpl_16", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String trsBankName = JDomUtils.getChildTextNotNull(jdomNosite, "PayeeBankName", ResManager.loadKDString("收款人开户行名", "DetailImpl_17", "ebg-aqap-banks-boimc-dc", new Object[0]));
            String summary = JDomUtils.getChildText(jdomNosite, "Remark");
            BigDecimal zero = null;
            String EASId = JDomUtils.getChildText(jdomNosite, "EASId");
            try {
                // The parsed Balance value goes into zero. Text that BigDecimalHelper cannot parse
                // is rethrown as a service exception quoting the raw value.
                zero = BigDecimalHelper.str2BigDecimal(balanceStr);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString(
                                "转换余额出错,待转换的值为:%1$s",
                                "DetailImpl_23",
                                "ebg-aqap-banks-boimc-dc",
                                new Object[0]), balanceStr), e);
            }

            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(bankAcntNo);
            detailInfo.setCurrency(currency);
            detailInfo.setBalance(zero);
            // payeeAcNo holds the PayerAcNo tag. When it equals the queried account, the
            // counterparty fields come from the Payee tags; otherwise the account number comes
            // from PayerAcNo and the name and bank from the Payer tags.
            if (bankAcntNo.equals(payeeAcNo)) {
                detailInfo.setOppAccNo(trsAcNo);
                detailInfo.setOppAccName(trsAcName);
                detailInfo.setOppBankName(trsBankName);
            } else {
                detailInfo.setOppAccNo(payeeAcNo);
                detailInfo.setOppAccName(payerAcName);
                detailInfo.setOppBankName(payerBankName);
            }
            // A non-null EASId is taken to be at least 10 characters when it starts with "KD".
            // substring(2, 10) keeps characters 2 to 9, so "KD12345678XYZ" gives batchNO
            // "12345678". A shorter KD value throws StringIndexOutOfBoundsException, and a missing
            // EASId (null) is skipped here.
            if (EASId != null && EASId.startsWith("KD")) {
                DetailSysFiled.set(detailInfo, "KDRetFlag", "KD");
                DetailSysFiled.set(detailInfo, "batchNO", EASId.substring(2, 10));
            }
            detailInfo.setExplanation(summary);
            // DCFlag is compared case-insensitively. C fills the credit amount and zeroes the
            // debit, and D does the reverse. Any other flag aborts the whole parse, not just this
            // entry.
            if ("C".equalsIgnoreCase(dc)) {
                detailInfo.setCreditAmount(BigDecimalHelper.str2BigDecimal(amountStr));
                detailInfo.setDebitAmount(BigDecimalHelper.ZERO);
            } else if ("D".equalsIgnoreCase(dc)) {
                detailInfo.setCreditAmount(BigDecimalHelper.ZERO);
                detailInfo.setDebitAmount(BigDecimalHelper.str2BigDecimal(amountStr));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志:%1$s", "DetailImpl_24", "ebg-aqap-banks-boimc-dc", new Object[0]), dc));
            }
            try {
                // TransDate must be yyyy-MM-dd. A present TransTime is appended without a
                // separator and read as HHmmss, so a time of "093015" gives 09:30:15 on that day.
                // Without a time, the transaction time is the start of the day. Any parse failure
                // becomes a service exception carrying the parser's message.
                detailInfo.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));

                if (!StringUtils.isEmpty(transTime))
                    detailInfo.setTransTime(LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss")));
                else
                    detailInfo.setTransTime(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay());

            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间处理错误：%1$s", "DetailImpl_25", "ebg-aqap-banks-boimc-dc", new Object[0]), e.getMessage()), e);
            }
            // accNo、transDate、serialNo 用于回单匹配
            JSONObject child = new JSONObject();
            // The JSON holds the account, the date with hyphens removed (yyyyMMdd) and HostJnlNo.
            // It is stored on the record and also passed to MatchRule below.
            child.put("accNo", bankAcntNo);
            child.put("transDate", transDate.replace("-", ""));
            child.put("serialNo", HostJnlNo);
            detailInfo.setJsonMap(child.toJSONString());

            // MatchRule derives the base receipt number from the account, the compact date and the
            // JSON string.
            String receiptNo = MatchRule.getInstance().getReceiptNo(bankAcntNo,transDate.replace("-", ""),child.toJSONString());


            // When three entries yield the same base R, the first keeps R with the counter at 0,
            // the second becomes R-0001 and the third R-0002. %04d pads the count to four digits.
            if (map.containsKey(receiptNo)) {
                int count = map.get(receiptNo);
                count++;
                map.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);

            } else {
                map.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            detailInfos.add(detailInfo);
        }
        // Records are returned in the order the bank listed them.
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        // Returns null, as do getBizCode and getBizDesc below.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}
