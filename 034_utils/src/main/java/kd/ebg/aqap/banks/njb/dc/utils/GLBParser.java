/*
 * Turns bank replies into framework objects. The raw reply text becomes a JDOM document, and the
 * reply head yields a BankResponse code and message. A detail-query body names a pipe-delimited
 * file, which is read through IOUtils and cut into a record-by-field grid. GLBTransferParser
 * relies on parseHeader to judge a transfer reply. All methods are static and share no state
 * beyond the logger.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 银行响应报文解析
 */
public class GLBParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GLBParser.class);

    /**
     * 将接收到的报文解析为Document
     *
     * @param receiveMsg
     * @return doc
     * @throws EBServiceException
     */
    public static Document parseReceiveMsg2Doc(String receiveMsg) throws EBServiceException {
        // The whole reply is logged before parsing, and it is decoded with the request context
        // charset.
        logger.info("接受到的报文信息为：" + receiveMsg);
        return MessageUtil.string2Doc(receiveMsg, RequestContextUtils.getCharset());
    }

    /**
     * Only text in yyyyMMdd form is accepted, and a ParseException is rethrown as an
     * EBServiceException.
     */
    public static Date parseGLBTransTime(String timeStampStr) throws EBServiceException {
        try {
            return DateTimeUtils.parseDate(timeStampStr, "yyyyMMdd");
        } catch (ParseException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 获取返回头
     *
     * @param head 报文head
     * @return BankResponse
     */
    public static BankResponse parseHeader(Element head) {
        BankResponse rsp = new BankResponse();
        // ret_code is trimmed and is null when the element is absent. It becomes both the response
        // code and the start of the message.
        String retCode = head.getChildTextTrim("ret_code");
        String retMsg = "";
        Element RetMsgElement=head.getChild("ret_info");
        String retmsg =head.getChildTextTrim("ret_info");

        // The message is only extracted when ret_info has non-blank text. Otherwise retMsg stays
        // empty and the message is the code alone.
        if (!(retmsg ==null ||"".equals(retmsg))) {
            // The element is serialized and the part between the opening and closing ret_info tags
            // is cut out, so any nested markup inside ret_info stays in the message as written.
            // For "<ret_info>abc</ret_info>", start is 0, end is 13, and the substring from 10 to
            // 13 is "abc".
            String retMessage = e2StrPlain(RetMsgElement, "GBK");
            int start =retMessage.indexOf("<ret_info>");
            int end =retMessage.indexOf("</ret_info>",start);
            retMsg = retMessage.substring(start+"<ret_info>".length(),end);
        }

        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(StringUtils.catWithSpace(retCode, retMsg));
        return rsp;
    }
    private static String e2StrPlain(Element element,String encoding) {
        XMLOutputter outputter = new XMLOutputter();
        // The raw format keeps whitespace as it is, drops line separators and writes empty
        // elements as open/close pairs, so the output is one line and the tag search in
        // parseHeader finds both tags.
        outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setExpandEmptyElements(true).setLineSeparator(""));
        return outputter.outputString(element).trim();
    }

    /**
     * 获取返回的body（结果集）
     *
     * @param body  报文body
     * @return  BankResponse
     */
    public static BankResponse parseBodyer(Element body) {
        BankResponse rsp = new BankResponse();

        // record_num and field_num default to -1 when missing or blank, and non-numeric text makes
        // parseInt throw NumberFormatException.
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        String content = null;
        // With a zero, negative or missing record count, the response is returned with no code or
        // message set and no file is read.
        if (recordNum <= 0) {
            logger.info("###本次交易明细查询返回结果为空，无交易明细。");
            return rsp;
        }
        String file_name = body.getChildTextTrim("file_name");
        try {
            // Reading first waits for the configured delay (see IOUtils). Any failure is rethrown
            // as a service exception with a localized message.
            content = IOUtils.downloadFileFromLocal(file_name);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("###[查询交易明细]获取文件失败", "GLBParser_0", "ebg-aqap-banks-njb-dc",new Object[0]), e);
        }
        // The response code is the first field of the first data row of the grid, and the message
        // is that code alone.
        String[][] rs = parseMFS(content, recordNum, fieldNum);
        String retCode = rs[0][0];
        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(StringUtils.catWithSpace( retCode));
        return rsp;
    }

    /**
     * Splits the text on "|" and skips the first fieldNum tokens as a header row. Row i, column j
     * is then taken from token (i + 1) * fieldNum + j. With fieldNum 3 and recordNum 2, row 0
     * reads tokens 3 to 5 and row 1 reads tokens 6 to 8. The text must hold at least (recordNum +
     * 1) * fieldNum tokens, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static String[][] parseMFS(String serial_record, int recordNum, int fieldNum) {
        String[] allrecord = StringUtils.split(serial_record, "|");
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                r2[i][j] = allrecord[(i + 1) * fieldNum + j];
            }
        }
        return r2;
    }

    /**
     * Maps one detail row onto a DetailInfo by fixed field positions. The row needs at least 42
     * fields, because the amounts sit at indexes 40 and 41, and the amount and balance fields must
     * be valid decimal text.
     */
    private static DetailInfo parseRecord(String[] fields) throws EBServiceException, ParseException {
        DetailInfo detailInfo = new DetailInfo();
        // 币种
        String cur_code = fields[2];
        detailInfo.setCurrency(cur_code);
        // 对手账号
        String oppacno= fields[8];
        detailInfo.setOppAccNo(oppacno);
        // 对手户名
        String oppacname= fields[10];
        detailInfo.setOppAccName(oppacname);
        String accountOpenNode= fields[11];
        detailInfo.setOppAccName(accountOpenNode);
        // 交易账号
        String acno= fields[1];
        detailInfo.setAccNo(acno);
        // 交易户名
        String acname= fields[7];
        detailInfo.setAccName(acname);
        // 交易日期----交易时间
        String transDateStr = fields[3]+fields[4];
        Date transDatetime = kd.ebg.aqap.common.core.utils.DateUtil.String2Date(transDateStr);
        detailInfo.setTransDate(DateUtil.dateTolocalDate(transDatetime));
        detailInfo.setTransTime(DateUtil.dateTolocalDateTime(transDatetime));
        // 交易金额
        String payAmount = fields[40];
        String recAmount = fields[41];
        String CDFlag = fields[23];
        BigDecimal payAmountD = new BigDecimal(payAmount);
        BigDecimal recAmountD = new BigDecimal(recAmount);
        // The index 23 flag is compared case-insensitively. "D" keeps only the pay amount, as
        // debit, and "C" keeps only the receive amount, as credit. Any other value passes both
        // amounts through.
        if (CDFlag.equalsIgnoreCase("D")){
            detailInfo.setDebitAmount(payAmountD);
            detailInfo.setCreditAmount(new BigDecimal(0));
        }else if (CDFlag.equalsIgnoreCase("C")){
            detailInfo.setDebitAmount(new BigDecimal(0));
            detailInfo.setCreditAmount(recAmountD);
        }else {
            detailInfo.setDebitAmount(payAmountD);
            detailInfo.setCreditAmount(recAmountD);
        }
        // 余额
        String AcctBal = fields[25];
        BigDecimal balance = new BigDecimal(AcctBal);
        detailInfo.setBalance(balance);
        // 交易备注
        String summary = fields[34];
        detailInfo.setExplanation(summary);
        return detailInfo;
    }
}
