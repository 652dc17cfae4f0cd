/*
 * Turns bank replies into data. parseRecvMsg drops the length header and parseRoot parses the rest
 * into the ap element. parseBankResponse folds the head's flags into one response code, which
 * callers compare with SUCCESS before reading the body. getRecordContent and parseRecords then
 * turn a multi-record body into one map per record.
 */
package kd.ebg.aqap.banks.myccb.dc.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.proxy.MyccbFileProxy;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 绵阳商业银行直联应答解析
 * 应答与请求同样由 10 位长度头加 &lt;ap&gt; 报文组成；head 中 succ_flag（0 成功）与 ret_code 组成响应码，
 * 如 0_0000 为交易成功；多条记录以 "|" 分隔，第一行为字段名
 */
public class MyccbParser {

    /**
     * 交易成功的响应码
     */
    public static final String SUCCESS = "0_0000";

    /**
     * Resource project name used to look up the localised error texts.
     */
    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    /**
     * 去掉长度头，返回 XML 报文
     */
    public static String parseRecvMsg(String rspStr) {
        if (StringUtils.isEmpty(rspStr) || rspStr.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "MyccbParser_0", PROJECT));
        }
        String msg = rspStr.trim();
        // The header is skipped by finding the first '<', not by reading its digits, so
        // '0000000005<ap/>' becomes '<ap/>'.
        int start = msg.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML格式：%s", "MyccbParser_1", PROJECT), msg));
        }
        return msg.substring(start);
    }

    /**
     * 去掉长度头并解析为 ap 根节点
     */
    public static Element parseRoot(String rspStr) {
        return JDomUtils.string2Root(parseRecvMsg(rspStr), RequestContextUtils.getCharset());
    }

    /**
     * 报文头中的响应码（succ_flag_ret_code）和响应信息
     */
    public static BankResponse parseBankResponse(Element head) {
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文缺少head节点", "MyccbParser_2", PROJECT));
        }
        BankResponse response = new BankResponse();
        String succFlag = JDomUtils.getChildTextNullAsBlank(head, "succ_flag");
        String retCode = JDomUtils.getChildTextNullAsBlank(head, "ret_code");
        // A missing succ_flag or ret_code becomes blank, so a head with neither gives '_', which
        // never matches SUCCESS.
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(JDomUtils.getChildTextNullAsBlank(head, "ret_info"));
        return response;
    }

    /**
     * 多条记录的内容：head 中 file_flag 为 1 时由前置机代理程序取 body 中 file_name 文件，否则取 body 中 serial_record
     */
    public static String getRecordContent(Element head, Element body) {
        // file_flag is read from the head while file_name comes from the body; the downloaded text
        // is returned in place of serial_record.
        if ("1".equals(JDomUtils.getChildTextNullAsBlank(head, "file_flag"))) {
            String fileName = JDomUtils.getChildTextNullAsBlank(body, "file_name");
            return new MyccbFileProxy().download(fileName);
        }
        return JDomUtils.getChildTextNullAsBlank(body, "serial_record");
    }

    /**
     * 按字段数拆分记录：内容以 "|" 分隔，前 fieldNum 个为字段名（表头），其后每 fieldNum 个为一条记录
     * 每条记录按字段名取值；记录不足 fieldNum 个字段的尾部忽略
     */
    public static List<Map<String, String>> parseRecords(String content, int fieldNum) {
        List<Map<String, String>> records = new ArrayList<>(16);
        if (StringUtils.isEmpty(content) || fieldNum <= 0) {
            return records;
        }
        // Line breaks are deleted, not treated as separators, so every field, including the last
        // of each row, must be closed off by '|'.
        String[] tokens = StringUtils.split(content.replace("\r", "").replace("\n", ""), "|");
        if (tokens.length < fieldNum) {
            return records;
        }
        String[] names = new String[fieldNum];
        for (int i = 0; i < fieldNum; i++) {
            names[i] = tokens[i].trim();
        }
        // Example: content 'a|b|1|2|3' with fieldNum 2 gives the names a and b and one record
        // {a=1, b=2}; the lone '3' is dropped. If a field name repeats, the later column's value
        // wins.
        for (int start = fieldNum; start + fieldNum <= tokens.length; start += fieldNum) {
            Map<String, String> record = new HashMap<>(fieldNum * 2);
            for (int j = 0; j < fieldNum; j++) {
                record.put(names[j], tokens[start + j].trim());
            }
            records.add(record);
        }
        return records;
    }

    /**
     * 数字节点的值，空时为 defaultValue
     */
    public static int getInt(Element element, String childName, int defaultValue) {
        String text = JDomUtils.getChildTextNullAsBlank(element, childName).trim();
        // Only blank text falls back to the default; non-numeric text throws
        // NumberFormatException.
        return text.isEmpty() ? defaultValue : Integer.parseInt(text);
    }
}
