/*
 * Reads bank replies in the framing the packer writes. parseRoot strips the length header and
 * parses the XML, and parseBankResponse turns the head result fields into a BankResponse whose
 * code isSuccess compares with SUCCESS_CODE. toRecords and toInt help callers read the counts and
 * the pipe-delimited record lists in the body. Each transaction's parse method calls parseRoot,
 * then parseBankResponse, then isSuccess before it reads the body.
 */
package kd.ebg.aqap.banks.lzb.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 兰州银行应答报文解析
 * 应答为 "8位长度头 + XML"，head 中 succ_flag、ret_code、ret_info 为交易结果，成功为 succ_flag=0、ret_code=0000。
 */
public class LZB_DC_Parser {

    /** 交易成功：succ_flag + "_" + ret_code */
    public static final String SUCCESS_CODE = "0_0000";

    /**
     * 去掉长度头，解析出 ap 根节点
     */
    public static Element parseRoot(String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "LZB_DC_Parser_0", "ebg-aqap-banks-lzb-dc"));
        }
        // The length header is neither read nor checked: everything before the first '<' is
        // dropped, and the XML is parsed from its declaration or root tag onward.
        int start = rspStr.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "LZB_DC_Parser_1", "ebg-aqap-banks-lzb-dc"), rspStr));
        }
        return JDomUtils.string2Root(rspStr.substring(start), RequestContextUtils.getCharset());
    }

    /**
     * 解析应答头：响应码为 succ_flag + "_" + ret_code，响应信息为 ret_info（有 ext_info 时接在其后）
     */
    public static BankResponse parseBankResponse(Element ap) {
        Element head = JDomUtils.getChildElementNotNull(ap, "head");
        String succFlag = JDomUtils.getChildTextTrimNotNull(head, "succ_flag",
                ResManager.loadKDString("交易成功标志", "LZB_DC_Parser_2", "ebg-aqap-banks-lzb-dc"));
        // ret_code may be absent. The code is then e.g. "0_", and isSuccess is false even when
        // succ_flag is 0.
        String retCode = JDomUtils.getChildTextNullAsBlank(head, "ret_code").trim();
        String retInfo = JDomUtils.getChildTextNullAsBlank(head, "ret_info").trim();
        String extInfo = JDomUtils.getChildTextNullAsBlank(head, "ext_info").trim();
        BankResponse response = new BankResponse();
        response.setResponseCode(succFlag + "_" + retCode);
        // Example: ret_info "A" and ext_info "B" give "A B"; an empty ext_info leaves ret_info
        // unchanged.
        response.setResponseMessage(StringUtils.isEmpty(extInfo) ? retInfo : retInfo + " " + extInfo);
        return response;
    }

    public static boolean isSuccess(BankResponse response) {
        return SUCCESS_CODE.equals(response.getResponseCode());
    }

    /**
     * 把按 "|" 拆开的记录按字段数分组；首行为字段名，从第二行开始为记录，各字段去掉首尾空白（含换行）
     *
     * @param tokens    全部字段
     * @param recordNum 记录数
     * @param fieldNum  每条记录的字段数
     */
    public static String[][] toRecords(String[] tokens, int recordNum, int fieldNum) {
        int available = tokens == null ? 0 : tokens.length;
        // At least recordNum+1 groups of fieldNum tokens are needed, because the first group is
        // the header line: 2 records of 13 fields need 13+26 = 39 tokens. The product is taken as
        // a long so that large counts cannot wrap to a small int. Extra tokens are ignored, and
        // recordNum 0 gives an empty array.
        if (recordNum < 0 || fieldNum <= 0 || ((long) recordNum + 1L) * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的记录数%1$s或字段数%2$s与返回内容不一致",
                    "LZB_DC_Parser_3", "ebg-aqap-banks-lzb-dc"), recordNum, fieldNum));
        }
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Record i starts one group past the header: with fieldNum 13, record 0 field 0 is
                // token 13 and record 1 field 2 is token 28.
                records[i][j] = tokens[(i + 1) * fieldNum + j].trim();
            }
        }
        return records;
    }

    /**
     * 数字文本转 int，空时为 -1
     */
    public static int toInt(String text) {
        // Null, empty and all-blank text give -1, so callers can treat a missing count like a
        // non-positive one; text that is not a number raises a service exception instead.
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的数字格式错误：%s",
                    "LZB_DC_Parser_4", "ebg-aqap-banks-lzb-dc"), text), e);
        }
    }
}
