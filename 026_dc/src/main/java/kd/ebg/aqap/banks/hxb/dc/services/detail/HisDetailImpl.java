/*
 * Queries historical transaction details of one account between two dates with message code
 * xhj0009 and maps each '|'-delimited record of the reply to a DetailInfo. The processed reply is
 * split by TodayDetailImpl.parseResponse. Element 1 must match the requested account, element 2
 * holds the record count, and the records follow from element 3. Each record yields opposite party
 * data, date and time, currency, debit or credit amount, balance, explanation, a JSON extension
 * map and a receipt number. match returns true only when BankBusinessConfig.is8012Ifaze() is
 * false, the inverse of DetailImpl.match.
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
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.match.DetailFieldUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailFieldConf;
import kd.ebg.aqap.common.model.DetailInfo;

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {


    private static final String SEPARATOR = "#";
    private static final String CIRCLE_STR = "|";

    @Override
    public String pack(BankDetailRequest request) {

        BankAcnt bankAcnt = request.getAcnt();

        StringBuilder sb = new StringBuilder();
        sb.append("xhj0009#");//报文头xhj0009
        sb.append(bankAcnt.getAccNo()); //账号
        sb.append(SEPARATOR).append(request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // Unlike xhj8012 there are no filter fields: account 123 gives
        // xhj0009#123#<start>#<end>#@@@@, with both dates as yyyyMMdd.
        sb.append(SEPARATOR).append(request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));


        sb.append("#@@@@");//四个内层分隔符，占位，无意义

        String reqMsg = sb.toString();

        return reqMsg;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);

        BankAcnt bankAcnt = request.getAcnt();
        String accNo = bankAcnt.getAccNo();

        List<DetailInfo> details = new ArrayList<DetailInfo>(1);
        String[] elements = TodayDetailImpl.parseResponse(responseStr);
        //校验查询账号和返回账号
        if(!accNo.equalsIgnoreCase(elements[1])){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；","HisDetailImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), accNo,elements[1]));
        }
        // A count of 0 returns an empty list; records are taken from element 3 onward, one per
        // count.
        int count = Integer.parseInt(elements[2]);
        String[] fields = null;
        int elemtIndex = 3;
        // Tracks repeated receipt numbers within this single reply; a new map is created on each
        // parse call.
        Map<String,Integer> countMap = Maps.newHashMapWithExpectedSize(6);
        for(int i = 0; i < count; i++) {
            DetailInfo detailInfo = new DetailInfo();
            JSONObject detailJson = new JSONObject();

            String record = elements[elemtIndex++];
            // The field layout differs from xhj8012: 0 date, 2 currency, 3 serial, 4 debit/credit
            // flag, 5 amount, 6 to 8 opposite account, name and bank, 9 balance, 10 and 11 summary
            // text, 14 time HH:mm:ss.
            fields = StringUtils.split(record, CIRCLE_STR);
            detailInfo.setOppBankName(fields[8]);

            String date = fields[0];  //交易日期
            String tranSerialNo =  fields[3]; //交易流水号
            String JDcode = fields[4]; //借贷标志
            String transactionMoney = fields[5]; //交易金额
            String otherAccNo = fields[6]; //对方账号

            detailInfo.setOppAccNo(fields[6]);
            detailInfo.setOppAccName(fields[7]);
            detailInfo.setTransDate(LocalDate.parse(fields[0], DateTimeFormatter.ofPattern("yyyyMMdd")));

            //扩展信息
            String json = null;
            // A configured field list for xhj0009 under the current bank version supplies the base
            // JSON; keys put afterwards overwrite entries of the same name.
            DetailFieldConf detailField = DetailFieldUtil.getInstance().getDetailField(EBContext.getContext().getBankVersionID(), "xhj0009");
            if (detailField != null) {
                json = MatchRule.getInstance().getDetailJsonWithNonStructuredData(detailField.getDetailFields(), record,detailField.getSplit());
            }
            if (StringUtils.isNotEmpty(json)) {
                detailJson = JSON.parseObject(json);
            }

            detailJson.put("transDate", fields[0]);

            // Date field 0 and time field 14 are joined without a separator and parsed with
            // yyyyMMddHH:mm:ss.
            detailInfo.setTransTime(LocalDateTime.parse(fields[0] + fields[14], DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss")));
            detailJson.put("transTime", fields[14]);

            detailInfo.setCurrency(fields[2]);

            detailJson.put("money", fields[5]);
            detailJson.put("accNo", request.getHeader().getAcnt());
            detailJson.put("tranSerialNo", tranSerialNo);
            detailJson.put("oppAccNo", otherAccNo);
            detailJson.put("cdFlag", fields[4]);
            detailJson.put("serialNo", "1");

            // Flag 1 marks a debit: amount 80.00 gives debit 80.00, credit 0.00 and sets payFlag.
            // Flag 2 marks a credit, and any other flag throws and discards all records parsed so
            // far.
            BigDecimal amount = new BigDecimal(fields[5]);
            boolean payFlag = false;
            if ("1".equalsIgnoreCase(fields[4])) {
                payFlag = true;
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(amount);
            } else if ("2".equalsIgnoreCase(fields[4])) {
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("无法识别借贷标记:%s，无法设置借贷方向。","HisDetailImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), fields[4]));
            }
            detailInfo.setBalance(new BigDecimal(fields[9]));

            //交易明细号
            if (payFlag && !StringUtils.isEmpty(fields[10]) && fields[10].indexOf("_KD_") != -1) {//如果是银行支出(借方)
                String KDDetailNo = Packer.parseKDDetailNo(fields[10]);
                String exp = Packer.parseKDExp(fields[10]);
                detailInfo.setExplanation(exp);
                detailInfo.setKdFlag(KDDetailNo);//柜面交易明细号
                detailInfo.setPayBankDetailSeqID(KDDetailNo);//原始回单编号
            } else {
                detailInfo.setExplanation(fields[10] + "," + fields[11]);
            }

            // The default receipt number concatenates date, serial, flag, amount and opposite
            // account; unlike in DetailImpl, it is not recorded as a separate system field.
            String receiptNo = date + tranSerialNo + JDcode + transactionMoney + otherAccNo;
            if (BankBusinessConfig.isUseNewMatchRule(request.getAcnt().getBankLoginId(), RequestContext.get().getTenantId())) {
                receiptNo = MatchRule.getInstance().getReceiptNo(accNo, date, detailJson.toJSONString());
                // With the new match rule enabled, the first occurrence of a receipt number is
                // left as is and later ones get -0001, -0002 in order.
                if(countMap.containsKey(receiptNo)){
                    int countInt = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, countInt);
                    receiptNo = receiptNo + "-" + String.format("%04d", countInt);
                } else {
                    countMap.put(receiptNo, 0);
                }
            }
            detailInfo.setBankDetailNo(tranSerialNo); //银行流水号=tranSerialNo

            detailInfo.setJsonMap(detailJson.toJSONString());
            detailInfo.setReceiptNo(receiptNo);
            details.add(detailInfo);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "xhj0009";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询历史余额","HisDetailImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match( BankDetailRequest request ) {
        // This is the inverse of DetailImpl.match, so the two classes split requests by the same
        // configuration flag.
        return !BankBusinessConfig.is8012Ifaze();
    }
}
