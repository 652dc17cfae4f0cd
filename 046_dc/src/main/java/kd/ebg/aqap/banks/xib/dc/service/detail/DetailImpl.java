/*
 * Queries one account's transactions for the current day in a single bank call and turns the reply
 * into detail records. pack puts the account and a currency into a request that XMB_Packer builds
 * and signs. parse checks the reply head through checkAndGetBody and maps body.list through
 * toDetailInfos. Both static helpers are package-visible, so the paged history query reuses the
 * same reply check and record mapping.
 */
package kd.ebg.aqap.banks.xib.dc.service.detail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import com.alibaba.fastjson.JSONObject;

/**
 * 当日交易明细查询(IESI109002)，一次返回当日全部明细
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail {

    /**
     * Sent as the transaction code in each request head and also returned by getBizCode.
     */
    private static final String TRANS_CODE = "IESI109002";

    /**
     * Resource project name for every localized message in this class; DetailPageImpl reuses it.
     */
    static final String PROJECT = "ebg-aqap-banks-xib-dc";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // Sets the bank interface path and headers that the payment and paged detail services also
        // use.
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public String pack(BankDetailRequest request) {
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("acctNo", request.getAcnt().getAccNo()); // 账号
        // An empty request currency falls back to CNY, so the bank always receives a currency
        // code.
        reqBody.addProperty("currency", StringUtils.isEmpty(request.getBankCurrency()) ? "CNY" : request.getBankCurrency()); // 币种
        // The head and body must be complete before signing, because sign adds signData to the
        // finished text.
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String respMsg) {
        // Throws on any non-success return code, so a refused query never yields records.
        JsonObject body = checkAndGetBody(respMsg);
        // A body without "list" gives null here, which toDetailInfos turns into an empty result
        // instead of an error.
        return new EBBankDetailResponse(toDetailInfos(request, body.getAsJsonArray("list")));
    }

    /**
     * 返回码 00000 时取应答的 body，否则抛出异常
     */
    static JsonObject checkAndGetBody(String respMsg) {
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        // Only code 00000, compared without regard to case, counts as success; the exception
        // carries both the bank's code and its message.
        if (!"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败：%1$s %2$s",
                    "DetailImpl_0", PROJECT, new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // The text is parsed a second time because the head parser returns only the code and
        // message. A missing body becomes an empty object, so callers need no null check.
        JsonObject body = new JsonParser().parse(respMsg).getAsJsonObject().getAsJsonObject("body");
        return body == null ? new JsonObject() : body;
    }

    /**
     * 应答 body.list 中每项一条明细：transDate(yyyyMMdd)、transTime(HHmmss)、bankSerialNo、dcFlag（D 支出，C 收入）、
     * amount、balance、currency、oppAcctNo、oppAcctName、oppBankName、summary
     * 明细的 JSON 含 XibDcMetaImpl 的流水号规则、唯一规则用到的字段（accNo、transDate、tranDate、bankSerialNo）
     */
    static List<DetailInfo> toDetailInfos(BankDetailRequest request, JsonArray list) {
        // Sized to the list so it never has to grow; a null list returns this empty list at once.
        List<DetailInfo> details = new ArrayList<>(list == null ? 0 : list.size());
        if (list == null) {
            return details;
        }
        BankAcnt acnt = request.getAcnt();
        // Counts repeats of each receipt number within this one call only, so duplicates that fall
        // in separate calls or pages get no suffix.
        Map<String, Integer> receiptCount = new HashMap<>(16);
        for (JsonElement element : list) {
            JsonObject record = element.getAsJsonObject();
            DetailInfo info = new DetailInfo();
            info.setAccNo(acnt.getAccNo());
            info.setAccName(acnt.getAccName());
            info.setBankName(acnt.getBankName());
            String currency = XMB_Json.text(record, "currency");
            // A record without a currency takes the request's currency, which may itself be empty.
            info.setCurrency(StringUtils.isEmpty(currency) ? request.getBankCurrency() : currency);

            String transDate = XMB_Json.text(record, "transDate");
            // A missing date ends the whole conversion with an exception, so no partial list is
            // returned.
            if (StringUtils.isEmpty(transDate)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败,原因：银行返回的交易日期为空.",
                        "DetailImpl_1", PROJECT, new Object[0]));
            }
            String transTime = XMB_Json.text(record, "transTime");
            info.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            // Without a time the timestamp is midnight of the transaction date. With a time, date
            // and time are joined and read as yyyyMMddHHmmss, so a time of 093015 gives 09:30:15.
            info.setTransTime(StringUtils.isEmpty(transTime) ? info.getTransDate().atStartOfDay()
                    : LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

            String dcFlag = XMB_Json.text(record, "dcFlag");
            // The amount must be present and numeric, because BigDecimal rejects null or
            // non-numeric text.
            BigDecimal amount = new BigDecimal(XMB_Json.text(record, "amount"));
            // D or d marks a debit and C or c a credit, and the other side is set to zero so every
            // record carries both amounts. Any other flag, including a missing one, aborts the
            // conversion.
            if ("D".equalsIgnoreCase(dcFlag)) {
                info.setDebitAmount(amount);
                info.setCreditAmount(BigDecimal.ZERO);
            } else if ("C".equalsIgnoreCase(dcFlag)) {
                info.setDebitAmount(BigDecimal.ZERO);
                info.setCreditAmount(amount);
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志不合法：%s",
                        "DetailImpl_2", PROJECT, new Object[0]), dcFlag));
            }
            String balance = XMB_Json.text(record, "balance");
            // An absent balance stays unset rather than becoming zero.
            if (!StringUtils.isEmpty(balance)) {
                info.setBalance(new BigDecimal(balance));
            }
            // Missing counterparty fields and a missing summary become empty strings, never null.
            info.setOppAccNo(XMB_Json.blank(XMB_Json.text(record, "oppAcctNo")));
            info.setOppAccName(XMB_Json.blank(XMB_Json.text(record, "oppAcctName")));
            info.setOppBankName(XMB_Json.blank(XMB_Json.text(record, "oppBankName")));
            info.setExplanation(XMB_Json.blank(XMB_Json.text(record, "summary")));
            String bankSerialNo = XMB_Json.blank(XMB_Json.text(record, "bankSerialNo"));
            info.setBankDetailNo(bankSerialNo);

            // Created as an ordered object, so keys serialize in insertion order and the JSON text
            // is the same for the same record.
            JSONObject json = new JSONObject(true);
            json.put("accNo", acnt.getAccNo());
            json.put("transDate", transDate);
            // The date is stored under both key names, so a rule that reads either name finds it.
            json.put("tranDate", transDate);
            json.put("bankSerialNo", bankSerialNo);
            String jsonStr = json.toJSONString();
            info.setJsonMap(jsonStr);

            // Derived from the account, the formatted transaction date and the JSON above, so two
            // records with the same account, date and serial number get the same receipt number.
            String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), LocalDateUtil.formatDate(info.getTransDate()), jsonStr);
            // 回单号重复时加 4 位序号
            Integer count = receiptCount.get(receiptNo);
            // For example, a receipt number R seen three times becomes R, R-0001 and R-0002. The
            // first sighting stores 0, and each later one adds one and appends that count padded
            // to four digits.
            if (count == null) {
                receiptCount.put(receiptNo, 0);
            } else {
                receiptCount.put(receiptNo, count + 1);
                receiptNo = receiptNo + "-" + String.format("%04d", count + 1);
            }
            info.setReceiptNo(receiptNo);
            details.add(info);
        }
        return details;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日交易明细查询(IESI109002)", "DetailImpl_3", PROJECT, new Object[0]);
    }
}
