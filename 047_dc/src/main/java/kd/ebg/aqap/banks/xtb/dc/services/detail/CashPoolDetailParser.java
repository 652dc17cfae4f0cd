/*
 * Turns a cash-pool detail query reply into DetailInfo records. The public entry delegates to
 * parseCPDetail. That method unwraps the received message and rejects any head that does not
 * report success. It then takes the rows either inline from serial_record or from a local file, as
 * head file_flag dictates. GLBParser.parseMFS splits that content into a grid of record_num rows
 * by field_num columns, and parseRecord maps each row by fixed column position onto one
 * DetailInfo, keeping row order.
 */
package kd.ebg.aqap.banks.xtb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class CashPoolDetailParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CashPoolDetailParser.class);

    public List<DetailInfo> parseCashPoolDetail(BankDetailRequest rqst, String rspStr) {

        return parseCPDetail(rqst, rspStr);
    }

    private List<DetailInfo> parseCPDetail(BankDetailRequest rqst, String rspStr) {
        List<DetailInfo> details = new ArrayList<>();

        String encoding = RequestContextUtils.getCharset();

        // The raw reply is unwrapped by TCommon.parseRecvMsg before being parsed in the
        // request-context charset; head and body are then read from this root.
        Element ebenk = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = ebenk.getChild("head");
        String retcode = head.getChildText("ret_code");
        String succ_flag = head.getChildText("succ_flag");
        // Both codes must match: ret_code 0000 with succ_flag 1 still fails. On failure, ret_info
        // and ext_info go into both the logged message and the thrown service exception, so no
        // partial list is returned.
        if (!("0000".equalsIgnoreCase(retcode) && "0".equalsIgnoreCase(succ_flag))) {
            String ret_info = head.getChildText("ret_info");
            String ext_info = head.getChildText("ext_info");
            String resMsg = String.format(ResManager.loadKDString("本次归集账户余额查询异常，异常返回码：%1$s，异常信息：%2$s,附加异常信息%3$s",
                    "CashPoolDetailParser_3", "ebg-aqap-banks-xtb-dc"), retcode, ret_info, ext_info);
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        Element body = ebenk.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");

        // A missing count stays -1, and a missing or zero record_num returns the empty list before
        // any content is read. A non-numeric count makes parseInt throw.
        int recordNum = -1;
        if (!(StringUtils.isEmpty(record_num))) {
            recordNum = Integer.parseInt(record_num);
        }

        int fieldNum = -1;
        if (!(StringUtils.isEmpty(field_num))) {
            fieldNum = Integer.parseInt(field_num);
        }

        String content = null;
        if (recordNum <= 0) {
            return details;
        }
        // file_flag 0 means the rows are inline in serial_record; 1 means they sit in a file read
        // through IOUtils.downloadFileFromLocal.
        if ("0".equals(head.getChildTextTrim("file_flag")))// 返回是报文
        {
            logger.info("返回的是报文，从serial_record里面拿到信息");
            String serial_record = body.getChildTextTrim("serial_record");
            content = serial_record;

        } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
            logger.info("返回的是文件");

            String file_name = body.getChildTextTrim("file_name");

            content = IOUtils.downloadFileFromLocal(file_name);

        }
        String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);
        for (int k = 0; k < rs.length; k++) {
            String[] rs_k = rs[k];
            DetailInfo detailInfo = parseRecord(rs_k);
            details.add(detailInfo);
        }
        logger.info("===解析<归集账户余额查询>报文结束===");
        return details;
    }

    /**
     * Reads columns by fixed index, the highest being 50, so a row with fewer than 51 fields
     * throws ArrayIndexOutOfBoundsException. This layout differs from the ordinary-account rows in
     * DetailImpl.
     */
    private DetailInfo parseRecord(String[] fields) {
        DetailInfo detailInfo = new DetailInfo();
        // 币种
        {
            String cur_code = fields[2];
            detailInfo.setCurrency(cur_code);
        }
        // 对方账户
        {

            String oppacno = fields[22];
            detailInfo.setOppAccNo(oppacno);
        }
        // 对方户名
        {
            String oppacname = fields[24];
            detailInfo.setOppAccName(oppacname);
        }
        // 对方行名
        {
            String accountOpenNode = fields[25];
            detailInfo.setBankName(accountOpenNode);
        }
        // 本方账户
        {
            String acno = fields[1];
            detailInfo.setAccNo(acno);
        }
        // 本方户名
        {
            String acname = fields[45];
            detailInfo.setAccName(acname);
        }
        // 交易日期，晚于当前时间的取当前时间
        {
            String transferDate = fields[6];
            Date transTime = GLBParser.parseGLBTransTime(transferDate);

            // A trade time later than the current clock is replaced by now, and the trade date is
            // always taken from whichever time was kept.
            Date now = new Date();
            if (transTime.after(now)) {
                detailInfo.setTransTime(LocalDateUtil.date2LocalDateTime(now));
            } else {
                detailInfo.setTransTime(LocalDateUtil.date2LocalDateTime(transTime));
            }
            detailInfo.setTransDate(detailInfo.getTransTime().toLocalDate());



        }
        // 交易金额
        // 借贷标志
        // 账户余额
        {
            String payAmount = fields[49];
            String recAmount = fields[50];
            String CDFlag = fields[13];

            // Both amounts are parsed before the flag is checked, so an empty or non-numeric value
            // in either column fails the row even when the flag would ignore it.
            BigDecimal payAmountD = new BigDecimal(payAmount);
            BigDecimal recAmountD = new BigDecimal(recAmount);


            // D keeps only the pay amount and C only the receive amount, zeroing the other side;
            // e.g. D with pay 150.00 gives debit 150.00, credit 0. Any other flag carries both
            // columns through.
            if (CDFlag.equalsIgnoreCase("D")) // 借
            {
                detailInfo.setDebitAmount(payAmountD);
                detailInfo.setCreditAmount(new BigDecimal(0));
            } else if (CDFlag.equalsIgnoreCase("C")) // 贷
            {
                detailInfo.setDebitAmount(new BigDecimal(0));
                detailInfo.setCreditAmount(recAmountD);
            } else {
                detailInfo.setDebitAmount(payAmountD);
                detailInfo.setCreditAmount(recAmountD);
            }
            String AcctBal = fields[16];
            BigDecimal balance = new BigDecimal(AcctBal);
            detailInfo.setBalance(balance);
        }
        // 摘要
        {

            // Column 32 is used unless empty, in which case column 33 is taken.
            String summary = StringUtils.isNotEmpty(fields[32]) ? fields[32] : fields[33];//32 用途 //33 附言
            detailInfo.setExplanation(summary);
        }
        {
            // Raw date, serial, flag and the column-14 amount are kept as a JSON string; the host
            // serial also becomes the bank detail number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tr_acdt", fields[6]);
            jsonObject.put("host_serial_no", fields[5]);
            jsonObject.put("crdr_flag", fields[13]);
            jsonObject.put("amt", fields[14]);
            detailInfo.setJsonMap(jsonObject.toJSONString());
            detailInfo.setBankDetailNo(fields[5]);
        }
        return detailInfo;
    }
}
