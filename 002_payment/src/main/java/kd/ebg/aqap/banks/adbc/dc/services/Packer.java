package kd.ebg.aqap.banks.adbc.dc.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 请求报文的公共组装，与 Parser 读取的应答同一形式：一行 "{H:报文类型|报文标识|发送时间}\r\n" 报文头，
 * 后接以报文类型为命名空间的 XML 文档（根节点 Document）。报文一律用 UTF-8，与各应答解析所用的字符集一致。
 * The request message types and element names are this project's own, chosen after the
 * replies' layout (eb.category.number.version, RspnInfo, TotalRecord, Paydetails, ListCode).
 */
public class Packer {

    /**
     * 报文字符集
     */
    public static final String ENCODING = "UTF-8";

    private Packer() {
    }

    /**
     * 以报文类型为命名空间的根节点 Document
     */
    public static Element createDocument(String msgType) {
        // Every child added through addChild takes this namespace from its parent.
        return new Element("Document", Namespace.getNamespace(msgType));
    }

    /**
     * 加一个与父节点同命名空间的子节点；值为 null 时写空节点
     */
    public static Element addChild(Element parent, String name, String value) {
        // A null value still produces the element, written as empty, so the layout is the same
        // whatever fields are missing.
        return JDomUtils.addChild(parent, name, value == null ? "" : value, parent.getNamespace());
    }

    /**
     * 加一个与父节点同命名空间的空子节点
     */
    public static Element addChild(Element parent, String name) {
        return JDomUtils.addChild(parent, name, parent.getNamespace());
    }

    /**
     * 报文头加 XML 文档
     *
     * @param msgType  报文类型
     * @param msgId    报文标识，每个请求唯一
     * @param document 根节点
     * @return 完整请求报文
     */
    public static String pack(String msgType, String msgId, Element document) {
        // The timestamp is yyyyMMddHHmmss. Parser cuts the header at the first "}\r\n", so the
        // message type and id must not contain it.
        String head = "{H:" + msgType + "|" + msgId + "|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "}\r\n";
        return head + JDomUtils.root2String(document, ENCODING);
    }

    /**
     * 金额写成两位小数的元，例如 12.5 写为 "12.50"；分以下还有非零位时抛出业务异常，不做舍入
     */
    public static String formatAmount(BigDecimal amount) {
        if (amount == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款金额为空", "Packer_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        try {
            // UNNECESSARY throws instead of rounding: 12.3 gives "12.30" and 100 gives "100.00",
            // but 12.345 is rejected. toPlainString keeps exponent forms such as 1E+3 out of the
            // message.
            return amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
        } catch (ArithmeticException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款金额%s超过两位小数", "Packer_1", "ebg-aqap-banks-adbc-dc", new Object[0]), amount.toPlainString()), e);
        }
    }
}
