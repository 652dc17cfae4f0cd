/*
 * Parses SPDB response text and translates status codes. parseRsp locates tags by plain string
 * search rather than XML parsing. It requires "</packet>" somewhere in the text, then cuts out
 * returnCode and, when needed, returnMsg into a BankResponse. getStatusMsg looks up a fixed table
 * of localized descriptions keyed by single-character status codes.
 */
package kd.ebg.aqap.banks.spdb.dc.services;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class ParserRsp {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(ParserRsp.class);

    public static BankResponse parseRsp(String rspStr) {

        // A null input, or text lacking "</packet>" anywhere, skips to the error path below; a
        // match anywhere in the string is accepted.
        if ((null != rspStr) && (rspStr.indexOf("</packet>") != -1)) {

            BankResponse rsp = new BankResponse();


            // Check.getSignIndex throws if either tag is absent, so a missing returnCode fails the
            // call rather than yielding an empty code.
            int retcodeS = Check.getSignIndex(rspStr, "<returnCode>");
            int retcodeE = Check.getSignIndex(rspStr, "</returnCode>");
            // The code is the text between the end of the first opening tag and the first closing
            // tag, so "<returnCode>X1</returnCode>" yields "X1".
            String responseCode = rspStr.substring(retcodeS + "<returnCode>".length(),
                    retcodeE);
            rsp.setResponseCode(responseCode);

            // Any code other than AAAAAAA (compared ignoring case) must also carry returnMsg,
            // which is extracted the same way. AAAAAAA gets an empty message, and its returnMsg
            // tag is not required.
            if (!"AAAAAAA".equalsIgnoreCase(responseCode)) {
                int retMsgS = Check.getSignIndex(rspStr, "<returnMsg>");
                int retMsgE = Check.getSignIndex(rspStr, "</returnMsg>");
                String responseMessage = rspStr.substring(retMsgS + "<returnMsg>".length(),
                        retMsgE);
                rsp.setResponseMessage(responseMessage);
            } else {
                rsp.setResponseMessage("");
            }

            return rsp;
        }

        // The text is logged and then thrown as a service exception, so this method never returns
        // null.
        String err = ResManager.loadKDString("银行发回的响应报文（签名）格式错误，没有以'</packet>'结尾.", "ParserRsp_0", "ebg-aqap-banks-spdb-dc");
        log.error(err);
        throw EBExceiptionUtil.serviceException(err);

    }

    /**
     * The table is filled once in the static block at class load and only read afterwards.
     */
    private static Map<String, String> statusCodesMap = new HashMap<String, String>(16);

    static {
        statusCodesMap.put("0", ResManager.loadKDString("未处理数据文件", "ParserRsp_1", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("1", ResManager.loadKDString("正在处理数据文件", "ParserRsp_2", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("2", ResManager.loadKDString("数据文件处理成功", "ParserRsp_3", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("3", ResManager.loadKDString("数据文件有误，不能进行", "ParserRsp_4", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("4", ResManager.loadKDString("正在处理业务数据", "ParserRsp_5", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("5", ResManager.loadKDString("业务数据处理成功", "ParserRsp_6", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("6", ResManager.loadKDString("业务数据处理失败", "ParserRsp_7", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("7", ResManager.loadKDString("撤销", "ParserRsp_8", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("E", ResManager.loadKDString("通讯失败", "ParserRsp_9", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("G", ResManager.loadKDString("主机拒绝", "ParserRsp_10", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("H", ResManager.loadKDString("网银拒绝", "ParserRsp_11", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("I", ResManager.loadKDString("授权拒绝", "ParserRsp_12", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("J", ResManager.loadKDString("交易录入，待授权", "ParserRsp_13", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("K", ResManager.loadKDString("待处理", "ParserRsp_14", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("Y", ResManager.loadKDString("交易提交不成功", "ParserRsp_15", "ebg-aqap-banks-spdb-dc"));
        statusCodesMap.put("A", ResManager.loadKDString("等待进一步授权", "ParserRsp_16", "ebg-aqap-banks-spdb-dc"));
    }

    /**
     * Returns null for any code not in the table, such as "Z"; lookups are case-sensitive.
     */
    public static String getStatusMsg(String code) {
        return statusCodesMap.get(code);
    }

}
