/*
 * Answers detail queries for this bank in one of two message formats chosen per account. Both pack
 * and parse ask CashPoolHelper whether the request's account number is a cash-pool account. If it
 * is, they delegate to CashPoolDetailPacker and CashPoolDetailParser. Otherwise packNormal builds
 * an XML request under trade_code and parseTodayDetail decodes the reply. Because the same check
 * runs on both sides, a reply is parsed in the format its request was packed in, as long as the
 * helper gives the same answer for that account on both calls.
 */
package kd.ebg.aqap.banks.xtb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.CashPoolHelper;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements
        IDetail, IHisDetail {
    private static final EBGLogger ebgLogger = EBGLogger.getInstance().getLogger(DetailImpl.class);
    /**
     * Sent as the head trade code for every non-cash-pool request; cash-pool requests are built by
     * CashPoolDetailPacker instead.
     */
    private final String trade_code = "200110";//普通账户的直连交易码


    /**
     * Returns the complete wire message; which builder runs depends only on the account number,
     * not on the dates or currency requested.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        if (CashPoolHelper.isCashPoolAcnt(bankDetailRequest.getAcnt().getAccNo()))//如果是分归集账户
        {
            return new CashPoolDetailPacker().packCashPoolDetail(bankDetailRequest);
        } else {
            return packNormal(bankDetailRequest);
        }

    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest,
                                      String rspStr) {
        // Only the detail list is set on the response; the two branches differ solely in which
        // parser produces it.
        EBBankDetailResponse ebBankDetailResponse = new EBBankDetailResponse();
        if (CashPoolHelper.isCashPoolAcnt(bankDetailRequest.getAcnt().getAccNo()))//如果是分归集账户
        {
            List<DetailInfo> detailInfos = new CashPoolDetailParser().parseCashPoolDetail(bankDetailRequest, rspStr);
            ebBankDetailResponse.setDetails(detailInfos);
            return ebBankDetailResponse;
        } else {
            List<DetailInfo> detailInfos = parseTodayDetail(bankDetailRequest, rspStr);
            ebBankDetailResponse.setDetails(detailInfos);
            return ebBankDetailResponse;

        }

    }

    /*
     * 当日明细解析报文
     */
    public List<DetailInfo> parseTodayDetail(
            BankDetailRequest request, String rspStr) {

        ebgLogger.info(String.format(ResManager.loadKDString("获取报文的时间：%s","DetailImpl_13", "ebg-aqap-banks-xtb-dc"), System.currentTimeMillis()));
        List<DetailInfo> details = new ArrayList<DetailInfo>(16);
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr),
                encoding);
        Element head = ebenk.getChild("head");
        // Success needs ret_code 0000 and then succ_flag 0, checked in that order. A bad ret_code
        // reports the code plus ext_info, while a bad succ_flag reports only ext_info. Either way
        // a service exception is thrown and nothing is returned.
        if (!"0000".equals(head.getChildTextTrim("ret_code"))) {

            String errorMsg = String.format(
                    ResManager.loadKDString("明细查询失败,未能正常返回 ,返回码：%s","DetailImpl_14", "ebg-aqap-banks-xtb-dc"),
                    head.getChildTextTrim("ret_code"))
                    + "\n"
                    + String.format(ResManager.loadKDString("返回附加信息%s","DetailImpl_15", "ebg-aqap-banks-xtb-dc"),
                    head.getChildText("ext_info"));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        if (!"0".equals(head.getChildTextTrim("succ_flag"))) {

            String errorMsg = String.format(ResManager.loadKDString("明细查询失败 :%s","DetailImpl_16", "ebg-aqap-banks-xtb-dc"),
                    head.getChildText("ext_info"));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = ebenk.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");

        // A missing record_num stays -1 and, like 0, returns the empty list logged at error level,
        // without reading serial_record or any file. A non-numeric count makes parseInt throw.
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
            ebgLogger.error(ResManager.loadKDString("###本次交易明细查询返回结果为空，无交易明细。","DetailImpl_4", "ebg-aqap-banks-xtb-dc"));
            return details;

        }
        // file_flag 0 puts the rows inline in serial_record; 1 names a file read through
        // IOUtils.downloadFileFromLocal, with start and end times logged around the read.
        if ("0".equals(head.getChildTextTrim("file_flag")))// 返回是报文
        {
            ebgLogger.info(ResManager.loadKDString("返回的是报文，从serial_record里面拿到信息","DetailImpl_5", "ebg-aqap-banks-xtb-dc"));
            String serial_record = body.getChildTextTrim("serial_record");
            content = serial_record;

        } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
            ebgLogger.info(ResManager.loadKDString("返回的是文件","DetailImpl_6", "ebg-aqap-banks-xtb-dc"));
            ebgLogger.info(String.format(ResManager.loadKDString("开始读文件的时间：%s","DetailImpl_17", "ebg-aqap-banks-xtb-dc"),System.currentTimeMillis()));

            String file_name = body.getChildTextTrim("file_name");

            content = IOUtils.downloadFileFromLocal(file_name);
            ebgLogger.info(String.format(ResManager.loadKDString("结束读文件的时间：%s","DetailImpl_18", "ebg-aqap-banks-xtb-dc"),System.currentTimeMillis()));

        }

        // parseMFS splits the content into recordNum rows of fieldNum columns; each row is mapped
        // by parseRecord and appended in order. An exception from any row fails the whole parse.
        String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);


        for (int k = 0; k < rs.length; k++) {
            String[] rs_k = rs[k];
            DetailInfo detailInfo = parseRecord(rs_k);
            details.add(detailInfo);
        }
        ebgLogger.info(ResManager.loadKDString("===解析<交易明细>报文结束===","DetailImpl_9", "ebg-aqap-banks-xtb-dc"));


        return details;
    }

    /*
     * 解析单笔明细记录
     */
    private DetailInfo parseRecord(String[] fields) {
        // Columns are read by fixed index, the highest being 44, so a row with fewer than 45
        // fields throws ArrayIndexOutOfBoundsException before any DetailInfo is built. The layout
        // differs from the cash-pool rows handled by CashPoolDetailParser.
        String acno = fields[1];// 本方账号

        String tr_currency = fields[2];// 货币

        String tr_acdt = fields[3];// 记账日期

        String tr_time = fields[4];// 记账时间

        String host_serial_no = fields[5];// 主机流水号

        String tranDate = ""; //交易时间

        String acname = fields[7];// 本方户名

        String opp_acno = fields[8];// 对方账户

        String opp_acname = fields[10];// 对方户名

        String oppBank = fields[11];// 对方行名

        String crdr_flag = fields[23];// 借贷标志

        String amt = fields[24];// 交易金额

        String balance = fields[25];// 余额；

        String summary = fields[34];// 摘要

        String postscript = fields[35];// 附言；

        String payamt = fields[43];// 付方金额

        String rcvamt = fields[44];// 收方金额


        DetailInfo detailInfo = new DetailInfo();

        detailInfo.setAccNo(acno);// 本方账号

        detailInfo.setAccName(acname);//本方户名

        detailInfo.setOppAccNo(opp_acno);// 对方账户

        detailInfo.setOppAccName(opp_acname);// 对方户名

        detailInfo.setBankName(oppBank);//对方行名

        detailInfo.setCurrency(tr_currency);//交易币种

        // The book date and time are joined and parsed as yyyyMMddHHmmss, e.g. "20240105" +
        // "093015". A date without a time is taken as midnight; a string the pattern rejects is
        // rethrown as a service exception showing the raw string. An empty date leaves the trade
        // time and date unset.
        try {
            if (!StringUtils.isEmpty(tr_acdt)) {
                if (!StringUtils.isEmpty(tr_time)) {
                    tranDate = tr_acdt + tr_time;
                } else {
                    tranDate = tr_acdt + "000000";
                }
                detailInfo.setTransTime(LocalDateTime.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                detailInfo.setTransDate(detailInfo.getTransTime().toLocalDate());

            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("[查询交易明细]获取交易日期异常:%s","DetailImpl_19", "ebg-aqap-banks-xtb-dc"), tranDate), e);
        }

        // A D flag keeps only the pay amount and a C flag only the receive amount, setting the
        // other side to 0.00; e.g. C with receive 200.50 gives debit 0.00, credit 200.50. Any
        // other flag leaves both amounts unset. The amount used must be a valid decimal or new
        // BigDecimal throws.
        if ("D".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal(payamt));//借方交易金额
            detailInfo.setCreditAmount(new BigDecimal("0.00"));//贷方交易金额
        }
        if ("C".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal("0.00"));//借方交易金额
            detailInfo.setCreditAmount(new BigDecimal(rcvamt));//贷方交易金额
        }
        // The summary column wins; the postscript is used only when the summary is empty, and may
        // itself be empty.
        if (!StringUtils.isEmpty(summary)) {
            detailInfo.setExplanation(summary);//交易摘要
        } else {
            detailInfo.setExplanation(postscript);
        }
        // The balance must be numeric; an empty balance column makes new BigDecimal throw, which
        // ends the whole parse.
        detailInfo.setBalance(new BigDecimal(balance));

        // 其余字段放入json
        {
            // Raw values with no DetailInfo field, including both summary and postscript, are kept
            // as a JSON string; the host serial number doubles as the bank detail number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tr_acdt", tr_acdt);  // 记账日期
            jsonObject.put("host_serial_no", host_serial_no);  // 主机流水号
            jsonObject.put("crdr_flag", crdr_flag);  // 借贷标志
            jsonObject.put("amt", amt);  // 发生额
            jsonObject.put("purpose", summary);  // 用途
            jsonObject.put("postscript", postscript);  // 附言
            detailInfo.setJsonMap(jsonObject.toJSONString());
            detailInfo.setBankDetailNo(host_serial_no);
        }


        return detailInfo;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Lists two trade codes, one of them the trade_code that packNormal sends.
        return "200103,200110";
    }


    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询分归集账户和普通账户","DetailImpl_11", "ebg-aqap-banks-xtb-dc");
    }

    /**
     * Builds an ap root holding the GLBPacker head for trade_code plus the query body. It
     * serializes that root without an XML declaration in the context charset, then wraps it with
     * TCommon.createCommonMsg. The same wrapped text is both logged and returned.
     */
    public String packNormal(BankDetailRequest request) {
        Element ebank_root = new Element("ap");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(trade_code, "0"));
        JDomUtils.addChild(ebank_root, getDetailRequestBody(request));

        String encoding = RequestContextUtils.getCharset();
        String rqstStr = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
        ebgLogger.info(String.format(ResManager.loadKDString("历史明细查询请求报文，内容：%s","DetailImpl_20", "ebg-aqap-banks-xtb-dc"), TCommon.createCommonMsg(rqstStr)));
        return TCommon.createCommonMsg(rqstStr);
    }

    /**
     * 组报文body
     */
    private Element getDetailRequestBody(BankDetailRequest request) {
        // Start and end dates go out as eight-digit yyyyMMdd strings. Both must be set on the
        // request, or the format calls throw.
        String timeFormat = "yyyyMMdd";
        Element body = new Element("body");

        //账号
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        //币种
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        //起始日期
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(DateTimeFormatter.ofPattern(timeFormat)));
        //结束日期
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.ofPattern(timeFormat)));

        // The two formatted dates are logged on their own, without labels, before the body is
        // returned.
        ebgLogger.info(request.getStartDate().format(DateTimeFormatter.ofPattern(timeFormat)));
        ebgLogger.info(request.getEndDate().format(DateTimeFormatter.ofPattern(timeFormat)));

        return body;
    }


}
