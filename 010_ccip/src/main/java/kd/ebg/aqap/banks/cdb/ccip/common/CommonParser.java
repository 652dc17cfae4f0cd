/*
 * Reads responses in two layers. getFrontResponse parses the front-machine envelope and checks its
 * header returnCode; on "0000" it decodes the bank message carried in the body. getBankPreResponse
 * then parses that bank message's Transaction_Header into success and payment flags. preParse runs
 * only the first step, throws unless it succeeded, and returns the bank text.
 */
package kd.ebg.aqap.banks.cdb.ccip.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ksql.util.Base64;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class CommonParser {
    /**
     * 解析前置返回的报文
     *
     * @param rspStr 响应报文
     */
    public static CDBBankResponse getFrontResponse(String rspStr) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(CDBBankResponse.class);
        CDBBankResponse response = new CDBBankResponse();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //检查返回码
        Element header = JDomUtils.getChildElement(root, "header");
        String returnCode = JDomUtils.getChildText(header, "returnCode");
        String returnMsg = JDomUtils.getChildText(header, "returnMsg");
        response.setResponseCode(returnCode);
        response.setResponseMessage(returnMsg);
        // Only "0000" counts as success. Any other code, including a missing one, returns early
        // with success false and no bank message.
        if (!"0000".equals(returnCode)) {
            logger.info("returnCode返回"+returnCode);
            response.setSuccess(false);
            return response;
        }
        //获取明文
        response.setSuccess(true);
        Element body = JDomUtils.getChildElement(root, "body");
        String bankMsg="";
        try {
            // The bankMsg text is Base64-decoded to bytes and turned into a string with the
            // request charset. That string is then decoded again by Base64.decodeToString. Any
            // failure becomes a service exception.
            bankMsg = Base64.decodeToString(new String(Base64.decode(JDomUtils.getChildText(body, "bankMsg")), RequestContextUtils.getCharset()));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行响应内容节点发生异常", "CommonParser_0", "ebg-aqap-banks-cdb-ccip", new Object[0]), e);
        }
        response.setBankMsg(bankMsg);
        logger.info("返回报文："+bankMsg);
        return response;

    }

    /**
     * 解析银行返回报文的 Transaction_Header 部分
     *
     * @param rspStr 银行响应报文
     */
    public static CDBBankResponse getBankPreResponse(String rspStr) {
        CDBBankResponse response = new CDBBankResponse();
        // This layer is read with JDomExtUtils, whereas the envelope above uses JDomUtils.
        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        //检查返回码
        Element header = JDomExtUtils.getChildElement(root, "Transaction_Header");
        String statusCode = JDomExtUtils.getChildText(header, "SYS_TX_STATUS");
        String bankCode = JDomExtUtils.getChildText(header, "SYS_RESP_CODE");
        String bankMsg = JDomExtUtils.getChildText(header, "SYS_RESP_DESC");
        response.setResponseCode(bankCode);
        response.setResponseMessage(bankMsg);
        response.setBankMsg(bankMsg);
        //银行处理状态，01 视为失败
        if ("01".equals(statusCode)) {
            response.setSuccess(false);
        } else {
            response.setSuccess(true);
        }
        //状态
        Element tranResponse = JDomExtUtils.getChildElement(header, "tran_response");
        // COMPLETE sets payment success. The unknown flag stays true in every branch, since it
        // starts true and is only ever set true here.
        if (null != tranResponse) {
            String status = JDomExtUtils.getChildText(tranResponse, "status");
            if ("COMPLETE".equals(status)) {
                response.setPaySuccess(true);
            } else {
                response.setUnkown(true);
            }
        } else {
            response.setUnkown(true);
        }
        return response;
    }

    /**
     * 对返回的前置进行统一处理
     *
     * @param rspStr 前置响应报文
     */
    public static String preParse(String rspStr) {
        // Used by callers that want just the bank message; a non-success envelope throws with its
        // code and message.
        CDBBankResponse rsp = CommonParser.getFrontResponse(rspStr);
        if (!rsp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s", "CommonParser_2", "ebg-aqap-banks-cdb-ccip", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        rspStr = rsp.getBankMsg();
        return rspStr;
    }
}
