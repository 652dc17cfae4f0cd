/*
 * Turns a bank reply into a BankResponse that carries the processing code and message. xmlPart
 * cuts off the header line, the rest is parsed as UTF-8 XML, and RspnInfo is looked up in the
 * root's own namespace, so one method serves every message type. An empty reply, or one without
 * RspnInfo, throws a service exception instead of returning.
 */
package kd.ebg.aqap.banks.adbc.dc.services;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

/**
 * 银行应答的公共解析：应答为 "{...}\r\n" 形式的报文头加一个带命名空间的 XML 文档，
 * 处理结果在文档的 RspnInfo 节点（ProcessCode 处理码、ProcessResult 处理说明）
 */
public class Parser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);

    private Parser() {
    }

    /**
     * 取应答的处理码和处理说明：先找根节点下的 RspnInfo，没有时取文档中第一个 RspnInfo。
     * 元素按根节点的命名空间查找，所以通用应答（如 eb.com.900.1）和业务应答都能读取。
     *
     * @param rspStr 银行应答报文
     * @return 处理码为 responseCode、处理说明为 responseMessage 的银行响应
     */
    public static BankResponse parseResponse(String rspStr) {
        // An empty reply is refused here, before any XML parsing.
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行应答报文为空", "Parser_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        Element root = JDomUtils.string2Root(xmlPart(rspStr), Packer.ENCODING);
        Namespace ns = root.getNamespace();

        Element rspnInfo = root.getChild("RspnInfo", ns);
        if (rspnInfo == null) {
            // getDescendants walks the tree in document order, so the first RspnInfo at any depth
            // is used.
            Iterator<?> it = root.getDescendants(new ElementFilter("RspnInfo", ns));
            if (it.hasNext()) {
                rspnInfo = (Element) it.next();
            }
        }
        if (rspnInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行应答中没有处理结果节点RspnInfo", "Parser_1", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }

        BankResponse response = new BankResponse();
        // getChildTextTrim gives null when ProcessCode or ProcessResult is absent, so callers must
        // allow for a null code.
        response.setResponseCode(rspnInfo.getChildTextTrim("ProcessCode", ns));
        response.setResponseMessage(rspnInfo.getChildTextTrim("ProcessResult", ns));
        logger.info("银行应答[" + ns.getURI() + "]处理码：" + response.getResponseCode() + "，处理说明：" + response.getResponseMessage());
        return response;
    }

    /**
     * Drops the "{...}" header line; a reply without it is taken as XML as it stands.
     */
    private static String xmlPart(String rspStr) {
        // For "{H:type|id|time}\r\n<Document…>", indexOf finds the first "}\r\n" and substring
        // skips its three characters, leaving "<Document…>".
        int end = rspStr.indexOf("}\r\n");
        return end < 0 ? rspStr : rspStr.substring(end + 3);
    }
}
