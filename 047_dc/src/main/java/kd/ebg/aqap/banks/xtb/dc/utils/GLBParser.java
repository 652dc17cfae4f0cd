/*
 * Reads the parts shared by every bank response. It resolves a response code and message from
 * ap/head. It splits pipe-terminated multi-record content into a grid that skips the header row.
 * It also turns digit-only transaction times into Date values. Every failure is raised as a
 * service exception with a resource text.
 */
package kd.ebg.aqap.banks.xtb.dc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;

import org.jdom.Element;

/**
 * 邢台银行应答报文的公共部分：ap/head 中的 ret_code（0000 成功）、succ_flag、ret_info、ext_info，
 * 以及 "|" 分隔的多记录数据（serial_record 或文件内容）
 */
public class GLBParser {

    private static final String PROJECT = "ebg-aqap-banks-xtb-dc";

    private GLBParser() {
    }

    /**
     * 解析报文头：应答码为 ret_code；ret_code 为 0000 但 succ_flag 不是 0 时交易未成功，应答码取 succ_flag；
     * 应答信息为 ret_info，有附加信息时接上 ext_info
     */
    public static BankResponse parseHeader(Element head) {
        // A response without a head cannot be classified, so this fails instead of returning an
        // empty code.
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应报文中没有head节点", "GLBParser_0", PROJECT));
        }
        // Missing child elements read as null and become empty strings, so the checks below never
        // see null.
        String retCode = trim(head.getChildText("ret_code"));
        String succFlag = trim(head.getChildText("succ_flag"));
        String retInfo = trim(head.getChildText("ret_info"));
        String extInfo = trim(head.getChildText("ext_info"));
        BankResponse response = new BankResponse();
        // For example, ret_code 0000 with succ_flag "1" gives the code "1". ret_code 0000 with
        // succ_flag empty or "0" gives 0000, and any other ret_code is used as it stands.
        if ("0000".equals(retCode) && !StringUtils.isEmpty(succFlag) && !"0".equals(succFlag)) {
            response.setResponseCode(succFlag);
        } else {
            response.setResponseCode(retCode);
        }
        // With ret_info "OK" and ext_info "detail", the message is "OK,detail"; with no ext_info
        // it is just "OK".
        response.setResponseMessage(StringUtils.isEmpty(extInfo) ? retInfo : retInfo + "," + extInfo);
        return response;
    }

    /**
     * 多记录数据：各字段以 "|" 结尾，首行为 fieldNum 个字段名，其后每 fieldNum 个字段为一条记录；
     * 记录间的换行不计入字段。返回 recordNum 行、每行 fieldNum 个字段
     */
    public static String[][] parseMFS(String content, int recordNum, int fieldNum) {
        if (content == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的记录内容为空", "GLBParser_1", PROJECT));
        }
        // Zero records is allowed and returns an empty array, but there must be at least one field
        // per row.
        if (recordNum < 0 || fieldNum <= 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的记录数%1$s或字段数%2$s不合法", "GLBParser_2", PROJECT),
                    recordNum, fieldNum));
        }
        String[] tokens = StringUtils.split(content, "|");
        int available = tokens.length;
        // The header row counts as one extra row; for example, 2 records of 7 fields need at least
        // 21 tokens. The long cast keeps a large recordNum times fieldNum from overflowing int.
        if (((long) recordNum + 1L) * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的记录数或字段数与返回内容不一致", "GLBParser_3", PROJECT));
        }
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // The index adds fieldNum to skip the header row, so record 0, field 0 reads token
                // 7 when fieldNum is 7. Line breaks sit after the last "|" of a row and stick to
                // the next row's first token, so they are stripped here.
                records[i][j] = stripLineBreak(tokens[(i + 1) * fieldNum + j]);
            }
        }
        return records;
    }

    /**
     * 交易时间：yyyyMMddHHmmss、yyyyMMddHHmm 或 yyyyMMdd，分隔符（- : 空格 .）忽略
     */
    public static Date parseGLBTransTime(String transTime) {
        // Drops every non-digit, so "yyyy-MM-dd HH:mm:ss" text becomes 14 digits, and null becomes
        // empty and is rejected below.
        String digits = transTime == null ? "" : transTime.replaceAll("[^0-9]", "");
        String pattern;
        if (digits.length() == 14) {
            pattern = "yyyyMMddHHmmss";
        } else if (digits.length() == 12) {
            pattern = "yyyyMMddHHmm";
        } else if (digits.length() == 8) {
            pattern = "yyyyMMdd";
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的交易时间格式不正确：%s", "GLBParser_4", PROJECT), transTime));
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        try {
            return format.parse(digits);
        } catch (ParseException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的交易时间格式不正确：%s", "GLBParser_4", PROJECT), transTime), e);
        }
    }

    private static String stripLineBreak(String value) {
        return value.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * Treats a missing element as empty text.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
