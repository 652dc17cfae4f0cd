/*
 * Copies the trimmed retCode and retMessage from a reply's head element into a BankResponse. It
 * does not judge success; callers compare the code.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;

import org.jdom.Element;

/**
 * 桂林银行应答报文的公共部分：ebank/head 中的 retCode（000000 为成功）与 retMessage。
 */
public class GLBParser {

    private GLBParser() {
    }

    /**
     * 解析报文头
     *
     * @param head 应答的 head 节点
     * @return 应答码与应答信息
     */
    public static BankResponse parseHeader(Element head) {
        // A missing head element raises a service exception instead of returning an empty
        // response, so callers need no null check.
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应报文中没有head节点", "GLBParser_0",
                    "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(JDomUtils.getChildTextTrim(head, "retCode"));
        bankResponse.setResponseMessage(JDomUtils.getChildTextTrim(head, "retMessage"));
        return bankResponse;
    }
}
