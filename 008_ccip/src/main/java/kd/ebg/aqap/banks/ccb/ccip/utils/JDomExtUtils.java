/*
 * Adds to the shared JDOM helpers a way to append a named child whose text is wrapped in a CDATA
 * section.
 */
package kd.ebg.aqap.banks.ccb.ccip.utils;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.CDATA;
import org.jdom.Element;

public class JDomExtUtils extends JDomUtils{

    /**
     * 给 child节点添加CDATA文本内容
     * @return 应输入的child ，非表头下一节点
     */
    public static Element addChildCDData(Element root, String child, String CDData) {
        // Rejects a null parent or an empty child name with a service exception. Empty text gives
        // an empty element with no CDATA. The new child, not the parent, is returned so calls can
        // be chained on it.
        if(null == root){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根节点为空","JDomExtUtils_0", "ebg-aqap-banks-ccb-ccip"));
        }
        if(StringUtils.isEmpty(child)){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("子节点名称为空","JDomExtUtils_1", "ebg-aqap-banks-ccb-ccip"));
        }
        Element childElement = new Element(child);
        if(!StringUtils.isEmpty(CDData)){
            childElement.setContent(Lists.newArrayList(new CDATA(CDData)));
        }
        root.addContent(childElement);
        return childElement;
    }
}
