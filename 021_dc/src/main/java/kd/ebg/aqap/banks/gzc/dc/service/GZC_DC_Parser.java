/*
 * Reads the response code and message from the Head of a bank answer into a BankResponse, leaving
 * the success test to the caller.
 */
package kd.ebg.aqap.banks.gzc.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;

import org.jdom.Element;

/**
 * 赣州银行应答报文头的解析
 */
public class GZC_DC_Parser {

    private GZC_DC_Parser() {
    }

    /**
     * 读取应答报文头 Head 的响应码(RetCode)和响应信息(RetMsg)；响应码 00000000 表示成功，由调用方判断。
     * 没有 Head 或响应码时抛出业务异常，响应信息缺失时为空串。
     *
     * @param root 应答报文根节点
     * @return 银行响应
     */
    public static BankResponse parseINFO(Element root) {
        Element head = JDomUtils.getChildElementNotNull(root, "Head");
        BankResponse response = new BankResponse();
        // The localized label names the field in the exception thrown when RetCode is absent.
        response.setResponseCode(JDomUtils.getChildTextTrimNotNull(head, "RetCode",
                ResManager.loadKDString("响应码", "GZC_DC_Parser_0", "ebg-aqap-banks-gzc-dc", new Object[0])));
        String retMsg = JDomUtils.getChildTextTrim(head, "RetMsg");
        response.setResponseMessage(retMsg == null ? "" : retMsg);
        return response;
    }
}
