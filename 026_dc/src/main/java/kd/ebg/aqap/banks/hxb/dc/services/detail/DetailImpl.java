/*
 * Queries the transaction details of one account over a date range with message code xhj8012 and
 * turns each '|'-delimited record of the reply into a DetailInfo. parse passes the processed reply
 * to TodayDetailImpl.parseResponse for splitting and checks that element 1 matches the requested
 * account. It reads the record count from element 2 and the records from element 3 onward. For
 * each record it fills in the opposite party, date and time, currency, debit or credit amount,
 * balance and explanation, builds a JSON extension map and derives a receipt number. match returns
 * BankBusinessConfig.is8012Ifaze(), the opposite of HisDetailImpl.match.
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
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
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

/**
 * 查询明细(8012)
 */
public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {

    private static final String SEPARATOR = "#";
    private static final String CIRCLE_STR = "|";

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt bankAcnt = request.getAcnt();

        StringBuilder sb = new StringBuilder();
        sb.append("xhj8012#");//报文头xhj8012
        sb.append(bankAcnt.getAccNo()); //账号
        // Dates are sent as yyyyMMdd. For account 123 the full message is
        // xhj8012#123#<start>#<end>###@@@@, where the two empty fields leave the debit/credit
        // filter and the sequence number blank.
        sb.append(SEPARATOR).append(request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        sb.append(SEPARATOR).append(request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        sb.append(SEPARATOR).append(""); //借贷标识
        sb.append(SEPARATOR).append(""); //序号

        sb.append("#@@@@"); //四个内层分隔符，占位，无意义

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
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；","DetailImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), accNo,elements[1]));
        }
        // Records are read from element 3 onward, one per count; a count of 0 returns an empty
        // list.
        int count = Integer.parseInt(elements[2]);
        String[] fields = null;
        int elemtIndex = 3;
        // Counts repeated receipt numbers within this one reply only; a new map is created on each
        // parse call.
        Map<String,Integer> countMap = Maps.newHashMapWithExpectedSize(6);
        for(int i = 0; i < count; i++) {
            DetailInfo detailInfo = new DetailInfo();
            JSONObject detailJson = new JSONObject();

            String record = elements[elemtIndex++];
            // Field positions used below: 1 date yyyyMMdd, 2 time HH:mm:ss, 3 currency, 4 bank
            // serial, 5 debit/credit flag, 6 amount, 7 to 9 opposite account, name and bank, 10
            // balance, 11 and 12 summary text.
            fields = StringUtils.split(record, CIRCLE_STR);

            detailInfo.setOppBankName(fields[9]);

            String date = fields[1];  //交易日期
            String tranSerialNo = fields[4]; //交易流水号
            String JDcode = fields[5]; //借贷标识
            String transactionMoney = fields[6]; //交易金额
            String otherAccNo = fields[7]; //对方账号

            detailInfo.setOppAccNo(fields[7]);
            detailInfo.setOppAccName(fields[8]);

            detailInfo.setTransDate(LocalDate.parse(fields[1], DateTimeFormatter.ofPattern("yyyyMMdd")));
            // Date and time are joined with no separator, so the text must fit yyyyMMddHH:mm:ss
            // exactly or parsing throws.
            detailInfo.setTransTime(LocalDateTime.parse(fields[1] + fields[2], DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss")));

            detailInfo.setCurrency(fields[3]);
            //扩展信息

            String json = null;
            // When a field configuration exists for xhj8012 under the current bank version, its
            // parsed JSON becomes the base map; the fixed keys put below overwrite any keys of the
            // same name.
            DetailFieldConf detailField = DetailFieldUtil.getInstance().getDetailField(EBContext.getContext().getBankVersionID(), "xhj8012");
            if (detailField != null) {
                json = MatchRule.getInstance().getDetailJsonWithNonStructuredData(detailField.getDetailFields(), record, detailField.getSplit());
            }
            if (StringUtils.isNotEmpty(json)) {
                detailJson = JSON.parseObject(json);
            }

            detailJson.put("transDate", fields[1]);
            detailJson.put("transTime", fields[2]);
            detailJson.put("money", fields[6]);
            detailJson.put("accNo", request.getHeader().getAcnt());
            detailJson.put("tranSerialNo", tranSerialNo);
            detailJson.put("oppAccNo", otherAccNo);
            detailJson.put("cdFlag", fields[4]);
            detailJson.put("serialNo", "1");

            // Flag 1 is a debit: amount 150.00 gives debit 150.00, credit 0.00 and sets payFlag.
            // Flag 2 is the mirror credit case, and any other flag aborts the whole parse.
            BigDecimal amount = new BigDecimal(fields[6]);
            boolean payFlag = false;
            if ("1".equalsIgnoreCase(fields[5])) {
                payFlag = true;
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(amount);
            } else if ("2".equalsIgnoreCase(fields[5])) {
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("无法识别借贷标记:%s，无法设置借贷方向。","DetailImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), fields[5]));
            }


            detailInfo.setBalance(new BigDecimal(fields[10]));



            //交易明细号
            if (payFlag && !StringUtils.isEmpty(fields[11]) && fields[11].indexOf("_KD_") != -1) {//如果是银行支出(借方)
                String KDDetailNo = Packer.parseKDDetailNo(fields[11]);
                String exp = Packer.parseKDExp(fields[11]);
                detailInfo.setExplanation(exp);
                detailInfo.setKdFlag(KDDetailNo);//柜面交易明细号
                detailInfo.setPayBankDetailSeqID(KDDetailNo);//原始回单编号setPayBankDetailSeqID
            } else {
                detailInfo.setExplanation(fields[11] + "," + fields[12]);
            }

            // The default receipt number concatenates date, serial, flag, amount and opposite
            // account, so D, S01, 1, 150.00 and 456 give DS011150.00456. This value is recorded as
            // a system field even when the new rule replaces it below.
            String receiptNo = date + tranSerialNo + JDcode + transactionMoney + otherAccNo;
            DetailSysFiled.set(detailInfo, "receiptNo", receiptNo);
            if (BankBusinessConfig.isUseNewMatchRule(request.getAcnt().getBankLoginId(), RequestContext.get().getTenantId())) {
                receiptNo = MatchRule.getInstance().getReceiptNo(accNo, date, detailJson.toJSONString());
                // Under the new match rule the first occurrence keeps the plain number and stores
                // 0; later duplicates get -0001, -0002 and so on, so receipt numbers stay distinct
                // within the reply.
                if (countMap.containsKey(receiptNo)){
                    int countInt = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, countInt);
                    receiptNo = receiptNo + "-" + String.format("%04d", countInt);
                }else {
                    countMap.put(receiptNo,0);
                }
            }
            detailInfo.setBankDetailNo(tranSerialNo); //银行流水号=tranSerialNo
            detailInfo.setReceiptNo(receiptNo);


            detailInfo.setJsonMap(detailJson.toJSONString());
            details.add(detailInfo);

        }

        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        return "xhj8012";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询明细","DetailImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(BankDetailRequest request) {
        return BankBusinessConfig.is8012Ifaze();
    }

}
