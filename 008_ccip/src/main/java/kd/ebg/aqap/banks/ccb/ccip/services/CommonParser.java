/*
 * Turns reply text into CCBHCBankResponse objects at two levels. getFrontResponse reads the
 * front-end machine envelope, whose header carries a return code and whose body holds the bank
 * message Base64-encoded. getBankPreResponse reads that decoded bank message, whose
 * Transaction_Header carries status, code and description. Callers run them in that order and feed
 * the bank message from the first into the second, as LoginUtils and the balance parser do. Both
 * read the charset of the current EBContext, so they must run where that context is set.
 */
package kd.ebg.aqap.banks.ccb.ccip.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;

public class CommonParser {
    public static EBGLogger logger = EBGLogger.getInstance().getLogger(CommonParser.class);

    /**
     * Only the code 0000, in any case, counts as success. On failure the body is not read and
     * bankMsg stays unset, so callers check isSuccess before using getBankMsg.
     */
    public static CCBHCBankResponse getFrontResponse(String rspStr) {
        CCBHCBankResponse response = new CCBHCBankResponse();

        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        Element header = JDomUtils.getChildElement(root, "header");

        String returnCode = JDomUtils.getChildText(header, "returnCode");
        String returnMsg = JDomUtils.getChildText(header, "returnMsg");
        JDomUtils.getChildText(header, "exception");

        response.setResponseCode(returnCode);
        response.setResponseMessage(returnMsg);

        if (!"0000".equalsIgnoreCase(returnCode)) {
            logger.info("金蝶前置机返回失败。");
            response.setSuccess(false);
        } else {
            response.setSuccess(true);
            Element body = JDomUtils.getChildElement(root, "body");
            String bankMsg = "";
            try {
                // The bankMsg text is Base64 decoded and the bytes are read in the context
                // charset. Any failure here, including an unknown charset name, is rethrown as a
                // service exception.
                byte[] content = Base64.decodeBase64(JDomUtils.getChildText(body, "bankMsg"));
                bankMsg = new String(content, EBContext.getContext().getCharsetName());
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行响应内容节点bankMsg发生异常。", "CommonParser_0", "ebg-aqap-banks-ccb-ccip", new Object[0]), e);
            }
            response.setBankMsg(bankMsg);

            logger.info("金蝶前置机返回报文："+ bankMsg);
        }
        return response;
    }

    public static CCBHCBankResponse getBankPreResponse(String rspStr){

        CCBHCBankResponse response = new CCBHCBankResponse();

        Element root= JDomExtUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());

        Element header = JDomExtUtils.getChildElement(root,"Transaction_Header");

        String statusCode=JDomExtUtils.getChildText(header, "SYS_TX_STATUS");
        String bankCode=JDomExtUtils.getChildText(header, "SYS_RESP_CODE");
        String bankMsg=JDomExtUtils.getChildText(header, "SYS_RESP_DESC");

        response.setResponseCode(bankCode);
        response.setResponseMessage(bankMsg);
        // Here bankMsg holds the SYS_RESP_DESC text, not a message body as in getFrontResponse.
        response.setBankMsg(bankMsg);

        // Success depends only on SYS_TX_STATUS: 01 means failure, and any other value, including
        // a missing one, means success. Payment state is set separately. paySuccess is set only
        // when a tran_response child has status COMPLETE in any case, and the unknown flag is set
        // in every other case, even when the call failed.
        if("01".equalsIgnoreCase(statusCode)){
            response.setSuccess(false);
        }else{
            response.setSuccess(true);
        }

        Element tranResponse=JDomExtUtils.getChildElement(header,"tran_response");

        if(null!=tranResponse){

            String status=JDomExtUtils.getChildText(tranResponse,"status");

            if("COMPLETE".equalsIgnoreCase(status)){
                response.setPaySuccess(true);
            }else {
                response.setUnkown(true);
            }
        }else{
            //处理中
            response.setUnkown(true);
        }
        return  response;
    }
}
