/*
 * Reads child elements and their text from JDOM elements, and turns documents or elements into
 * compact XML strings. Lookups come in three kinds: plain ones that return null, ones that return
 * an empty string, and NotNull ones that throw a service exception. The exception carries a
 * localized message naming the missing node. Bank response parsing uses the NotNull kind for
 * mandatory fields.
 */
package kd.ebg.aqap.banks.nbcb.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DomHelper {

    /**
     * JDOM returns null only when the child element is absent, so an empty element such as
     * <retCode></retCode> passes and yields "".
     */
    public static String getChildTextNotNull(Element ele, String eleName) throws EBServiceException {
        String value = ele.getChildText(eleName);
        if (null == value) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含子节点 <%1$s >,请检查返回数据是否正确",
                            "DomHelper_4", "ebg-aqap-banks-nbcb-dc"), eleName)
            );
        }
        return value;
    }

    /**
     * Works like the two-argument version, but the tips label goes into the message so the user
     * sees what the missing node means.
     */
    public static String getChildTextNotNull(Element ele, String eleName, String tips) throws EBServiceException {
        String value = ele.getChildText(eleName);
        if (null == value) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含子节点 <%1$s >(%2$s ),请检查返回数据是否正确",
                            "DomHelper_5", "ebg-aqap-banks-nbcb-dc"), eleName, tips)
            );
        }
        return value;
    }

    public static String getChildText(Element ele, String eleName) throws EBServiceException {
        return ele.getChildText(eleName);
    }

    /**
     * An absent child becomes "", so callers can use equals or contains without a null check.
     */
    public static String getChildTextNullAsBlank(Element ele, String eleName) throws EBServiceException {
        String value = ele.getChildText(eleName);
        if (null == value) {
            return "";
        }
        return value;
    }

    /**
     * Checks for the element itself, not its text, so an empty but present node is accepted.
     */
    public static Element getChildElementNotNull(Element ele, String eleName) throws EBServiceException {
        Element tmp = ele.getChild(eleName);
        if (null == tmp) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("返回数据中未包含节点< %1$s>,请检查返回数据是否正确",
                            "DomHelper_6", "ebg-aqap-banks-nbcb-dc"), eleName));
        }

        return tmp;
    }

    public static Element getChildElement(Element ele, String eleName) throws EBServiceException {
        return ele.getChild(eleName);
    }

    /*
     **********************XML与字符串转换*********************
     */
    public static String doc2StringPlain(Document doc, String charSet) {
        return doc2String(doc, charSet, "", Boolean.FALSE);
    }

    /**
     * Raw format adds no indentation or line breaks, and expanded empty elements give <a></a>
     * instead of <a/>. The charset is written into the XML declaration, and trim removes
     * whitespace around the result.
     */
    public static String doc2String(Document doc, String charSet, String space,
                                    boolean newLine) {
        XMLOutputter out = new XMLOutputter();
        out.setFormat(Format.getRawFormat().setEncoding(charSet).setExpandEmptyElements(Boolean.TRUE));
        String xmlStr = out.outputString(doc);
        xmlStr = xmlStr.trim();
        return xmlStr;
    }

    public static String element2StringPlain(Element element, String charSet) {

        return element2String(element, charSet, "", Boolean.FALSE);
    }

    /**
     * Outputting an element rather than a Document writes no XML declaration, so the charset here
     * only shapes the format settings.
     */
    public static String element2String(Element element, String charSet, String space,
                                         boolean newLine) {
        XMLOutputter out = new XMLOutputter();
        out.setFormat(Format.getRawFormat().setEncoding(charSet).setExpandEmptyElements(Boolean.TRUE));
        String xmlStr = out.outputString(element);
        xmlStr = xmlStr.trim();
        return xmlStr;
    }

}
