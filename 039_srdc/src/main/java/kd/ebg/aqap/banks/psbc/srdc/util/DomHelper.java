/*
 * Reads the direct child nodes of a JDOM element from the bank's XML reply by name. A missing
 * child is handled one of three ways: a service exception naming the node, a null result, or an
 * empty string.
 */
package kd.ebg.aqap.banks.psbc.srdc.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Element;

/**
 * Description: xml
 */
public class DomHelper {

    /**
     * A missing child throws a localized service exception that names the node and adds the
     * caller's tips text, while a child with no text comes back as "" rather than failing.
     */
    public static String getChildTextNotNull(Element element, String childName, String tips) {
        String text = element.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String
                    .format(ResManager.loadKDString("返回数据中未包含子节点 <%1$s>(%2$s),请检查返回数据是否正确", "DomHelper_4", "ebg-aqap-banks-psbc-srdc", new Object[0]), childName,
                            tips));
        }
        return text;
    }

    public static String getChildText(Element element, String childName) {
        // Returns null when no child of that name exists, so the caller must check for it.
        return element.getChildText(childName);
    }

    public static String getChildTextNullAsBlank(Element element, String childName) {
        String text = element.getChildText(childName);
        if (null == text) {
            return "";
        }
        return text;
    }


    /**
     * Throws instead of returning null, so the result can be navigated directly, for example to
     * read its own children.
     */
    public static Element getChildElementNotNull(Element element, String childName) {
        Element child = element.getChild(childName);
        if (null == child) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据中未包含节点<%s>,请检查返回数据是否正确", "DomHelper_5", "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    childName));
        }
        return child;
    }

}
