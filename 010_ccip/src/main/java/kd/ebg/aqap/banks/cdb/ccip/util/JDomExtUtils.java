/*
 * Appends a named child element to a parent, putting any given text in a CDATA section, after
 * rejecting a null parent or empty child name with a service exception.
 */
package kd.ebg.aqap.banks.cdb.ccip.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.CDATA;
import org.jdom.Element;

public class JDomExtUtils extends JDomUtils {
    public static Element addChildCDData(Element root, String child, String CDData) {
        if (null == root) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根节点为空", "JDomExtUtils_0", "ebg-aqap-banks-cdb-ccip", new Object[0]));
        }
        if (StringUtils.isEmpty(child)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("子节点名称为空", "JDomExtUtils_1", "ebg-aqap-banks-cdb-ccip", new Object[0]));
        }
        Element childElement = new Element(child);
        // Empty text leaves the child without content, so it is written as an empty element.
        if (!StringUtils.isEmpty(CDData)) {
            childElement.addContent(new CDATA(CDData));
        }
        root.addContent(childElement);
        // Returns the new child, not the root, so callers can nest further elements under it.
        return childElement;
    }
}
