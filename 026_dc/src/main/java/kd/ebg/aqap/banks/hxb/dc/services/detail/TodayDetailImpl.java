/*
 * Queries the bank for an account's transaction details for the current day and turns the reply
 * into DetailInfo records. pack builds a "#"-separated request for the account, and parse checks
 * the reply through parseResponse, which requires return code "000000" in the first element. parse
 * then checks that the returned account matches the requested one and reads the record count. Each
 * following element is one "|"-separated record that becomes one DetailInfo plus a JSON map, and
 * each record gets a receipt number.
 */
package kd.ebg.aqap.banks.hxb.dc.services.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.Packer;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.match.DetailFieldUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailFieldConf;
import kd.ebg.aqap.common.model.DetailInfo;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    /**
     * Splits the whole reply into elements: return code, account, record count, then one element
     * per record.
     */
    private static final String SEPARATOR = "#";
    /**
     * Splits a single record into its fields. Positions used: 0 date, 1 time, 2 currency, 3 serial
     * number, 4 debit/credit flag, 5 amount, 6–8 counterparty account, name and bank, 9 balance,
     * 10–11 remarks.
     */
    private static final String CIRCLE_STR = "|";

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj5006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日明细","TodayDetailImpl_8","ebg-aqap-banks-hxb-dc",new Object[]{});
    }

    @Override
    public boolean match(BankDetailRequest bankDetailRequest) {
        // Applies only when the bank configuration's is8012Ifaze check is false.
        return Boolean.TRUE && !BankBusinessConfig.is8012Ifaze();
    }

    // 请求报文：xhj5006#账号#0#@@@@
    @Override
    public String pack(BankDetailRequest request) {
        // The third element is the constant "0" and the request ends with "@@@@".
        String reqMsg = "xhj5006" + SEPARATOR + request.getAcnt().getAccNo() +
                SEPARATOR + "0" + SEPARATOR + "@@@@";
        return reqMsg;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        // The reply is normalised before splitting, so parseResponse sees only the processed text.
        response = ResponseStrUtil.process(response);

        BankAcnt bankAcnt = request.getAcnt();
        String accNo = bankAcnt.getAccNo();
        List<DetailInfo> details = new ArrayList<>(1);
        String[] elements = this.parseResponse(response);
        // The comparison ignores case, and any mismatch aborts the whole parse.
        if (!accNo.equalsIgnoreCase(elements[1])) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；","TodayDetailImpl_9","ebg-aqap-banks-hxb-dc",new Object[]{}), accNo, elements[1]));
        }
        // The record count comes from the reply itself; the loop trusts it and reads that many
        // elements starting at index 3.
        int count = Integer.parseInt(elements[2]);
        String[] fields = null;
        int elemtIndex = 3;
        Map<String,Integer> countMap = Maps.newHashMapWithExpectedSize(6);
        // Tracks, per receipt number, how many times it has already been produced in this reply.
        for (int i = 0; i < count; i++) {
            DetailInfo detailInfo = new DetailInfo();
            JSONObject detailJson = new JSONObject();
            String record = elements[elemtIndex++];
            fields = StringUtils.split(record, CIRCLE_STR);
            detailInfo.setOppBankName(fields[8]);
            String date = fields[0];
            String tranSerialNo = fields[3];
            String JDcode = fields[4];
            String transactionMoney = fields[5];
            String otherAccNo = fields[6];
            //对方账号
            detailInfo.setOppAccNo(fields[6]);
            //对方户名
            detailInfo.setOppAccName(fields[7]);
            // 交易日期
            detailInfo.setTransDate(LocalDate.parse(fields[0], DateTimeFormatter.ofPattern("yyyyMMdd")));

            String json = null;
            // The configured field layout is looked up once per record by bank version and
            // business code. When no layout is configured, the JSON map holds only the standard
            // keys set below.
            DetailFieldConf detailField = DetailFieldUtil.getInstance().getDetailField(EBContext.getContext().getBankVersionID(), "xhj5006");
            if (detailField != null) {
                json = MatchRule.getInstance().getDetailJsonWithNonStructuredData(detailField.getDetailFields(), record, detailField.getSplit());
            }

            if ( StringUtils.isNotEmpty(json) ){
                detailJson = JSON.parseObject(json);
            }

            // These puts come after the configured JSON is parsed, so they overwrite any
            // configured keys with the same names.
            detailJson.put("transDate",fields[0]);
            // The date and time are joined with no separator, for example "yyyyMMdd" followed by
            // "10:15:30", which is why the pattern has no gap before HH.
            detailInfo.setTransTime(LocalDateTime.parse(fields[0]+fields[1], DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss")));
            detailJson.put("transTime",fields[1]);
            detailJson.put("money",fields[5]);
            detailJson.put("accNo",request.getHeader().getAcnt());
            detailJson.put("tranSerialNo",tranSerialNo);
            detailJson.put("oppAccNo",otherAccNo);
            detailJson.put("cdFlag",fields[4]);
            //归为一组的起始序号
            detailJson.put("serialNo","1");

            //币种
            detailInfo.setCurrency(fields[2]);
            //交易金额
            BigDecimal amount = new BigDecimal(fields[5]);
            boolean payFlag = false;
            // Only "1" (debit, zero credit, marked as a payment) and "2" (credit, zero debit) are
            // accepted. Any other flag throws and stops the parse.
            if ( "1".equalsIgnoreCase(fields[4])) {
                // 借方（默认付款）
                payFlag = true;
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(amount);
            } else if ( "2".equalsIgnoreCase(fields[4])) {
                // 贷方
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("无法识别借贷标记:%s，无法设置借贷方向。","TodayDetailImpl_10","ebg-aqap-banks-hxb-dc",new Object[]{}), fields[4]));
            }
            // 本行余额
            detailInfo.setBalance(new BigDecimal(fields[9]));
            // 借方备注
            if ( payFlag && !StringUtils.isEmpty(fields[10]) && fields[10].indexOf("_KD_")!=-1) {
                //解析业务单据号
                String KDDetailNo = Packer.parseKDDetailNo(fields[10]);
                // Only debit records whose first remark contains "_KD_" take this path. Packer
                // splits that remark into the explanation and the business detail number, which
                // also becomes the kdFlag and the pay-side sequence ID.
                String exp = Packer.parseKDExp(fields[10]);
                detailInfo.setExplanation(exp);
                detailInfo.setKdFlag(KDDetailNo);
                detailInfo.setPayBankDetailSeqID(KDDetailNo);
            } else {
                // Both remark fields are joined with a comma, even when either one is empty.
                detailInfo.setExplanation(fields[10] +","+fields[11]);
            }

            // Default receipt number: the date, serial number, flag, amount and counterparty
            // account concatenated as raw text.
            String receiptNo = date + tranSerialNo + JDcode + transactionMoney + otherAccNo;
            // The new rule is chosen per bank login and tenant. It replaces the default receipt
            // number with one derived from the account, the date and the record's JSON.
            if( BankBusinessConfig.isUseNewMatchRule(request.getAcnt().getBankLoginId(),RequestContext.get().getTenantId()) ){

                //使用新匹配规则生成receiptNo
                receiptNo = MatchRule.getInstance().getReceiptNo(accNo,date,detailJson.toJSONString());
                // Repeated receipt numbers get a counter suffix. The first occurrence is stored as
                // 0 and left unchanged, the second becomes "X-0001", and the third "X-0002".
                if( countMap.containsKey(receiptNo) ){
                    int countInt = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo,countInt);
                    receiptNo = receiptNo + "-" + String.format("%04d",countInt);
                } else {
                    countMap.put(receiptNo,0);
                }
            }

            DetailSysFiled.set(detailInfo, "receiptNo", receiptNo);

            // 构建json map
            detailInfo.setJsonMap(detailJson.toJSONString());

            // The bank detail number is always the record's serial number, whichever
            // receipt-number rule was used.
            detailInfo.setBankDetailNo(tranSerialNo);
            details.add(detailInfo);
        }
        return new EBBankDetailResponse(details);
    }


    public static String[] parseResponse(String response) {
        // Splits on "#". An empty or null result throws instead of returning an empty array.
        String[] elements = StringUtils.split(response, SEPARATOR);
        if (elements == null || elements.length == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次查询返回的循环体为空","TodayDetailImpl_5","ebg-aqap-banks-hxb-dc",new Object[]{}));
        } else if (!"000000".equalsIgnoreCase(elements[0])) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码:%s；正确返回标识：000000","TodayDetailImpl_11","ebg-aqap-banks-hxb-dc",new Object[]{}), elements[0]));
        }
        return elements;
    }
}
