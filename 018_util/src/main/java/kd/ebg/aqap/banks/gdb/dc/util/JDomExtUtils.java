/*
 * Adds a named child element to a JDOM element, holding its text as a CDATA section so the text is
 * written without escaping.
 */
package kd.ebg.aqap.banks.gdb.dc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.CDATA;
import org.jdom.Element;

public class JDomExtUtils extends JDomUtils {

    /**
     * Throws a service exception for a null root or an empty child name, and returns the new child
     * so callers can nest further elements under it.
     */
    public static Element addChildCDData(Element root, String child, String CDData) {
        if (null == root) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根节点为空", "JDomExtUtils_0", "ebg-aqap-banks-gdb-dc"));
        }
        if (StringUtils.isEmpty(child)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("子节点名称为空", "JDomExtUtils_1", "ebg-aqap-banks-gdb-dc"));
        }
        Element childElement = new Element(child);
        // Empty text leaves the child with no content, so it is written as an empty tag.
        if (!StringUtils.isEmpty(CDData)) {
            CDATA cdata = new CDATA(CDData);
            List<CDATA> cdataList = new ArrayList(1);
            cdataList.add(cdata);
            // Replaces the child's content with just the one CDATA node.
            childElement.setContent(cdataList);
        }
        root.addContent(childElement);
        return childElement;
    }

}
