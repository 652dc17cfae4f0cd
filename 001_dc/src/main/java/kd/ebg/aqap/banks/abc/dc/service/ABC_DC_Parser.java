/*
 * Reads responses in two steps that callers run in order. parseString2Root skips the header and
 * builds the ap element, then parseHeader copies the common result fields into a BankResponse,
 * which callers test against SUCCESS.
 */
package kd.ebg.aqap.banks.abc.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 农行直联应答：报文头（加密标志和长度）后为 ap 根节点，公共部分 RespCode（0000 为成功）、RespInfo、RxtInfo（附加信息）。
 */
public class ABC_DC_Parser {

    /** 成功的返回码 */
    public static final String SUCCESS = "0000";

    private ABC_DC_Parser() {
    }

    /**
     * 去掉报文头，解析出 ap 根节点
     */
    public static Element parseString2Root(String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "ABC_DC_Parser_0", "ebg-aqap-banks-abc-dc", new Object[0]));
        }
        // The header is the flag plus digits, so the first '<' starts the XML; in "0000345<ap>"
        // start is 7.
        int start = rspStr.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "ABC_DC_Parser_1", "ebg-aqap-banks-abc-dc", new Object[0]), rspStr));
        }
        return JDomUtils.string2Root(rspStr.substring(start), RequestContextUtils.getCharset());
    }

    /**
     * 应答结果：返回码 RespCode，返回信息为 RespInfo，有附加信息 RxtInfo 时接在后面
     */
    public static BankResponse parseHeader(Element root) {
        BankResponse response = new BankResponse();
        String respCode = root.getChildTextTrim("RespCode");
        String respInfo = root.getChildTextTrim("RespInfo");
        String rxtInfo = root.getChildTextTrim("RxtInfo");
        // A missing RespCode becomes an empty string, which never equals SUCCESS, so callers treat
        // it as a failure.
        response.setResponseCode(respCode == null ? "" : respCode);
        String message = respInfo == null ? "" : respInfo;
        if (!StringUtils.isEmpty(rxtInfo)) {
            // RespInfo "fail" and RxtInfo "detail" give "fail detail"; with no RespInfo, the
            // message starts with the space.
            message = message + " " + rxtInfo;
        }
        response.setResponseMessage(message);
        return response;
    }
}
