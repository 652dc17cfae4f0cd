/*
 * Small guards for bank response handling: locating a tag inside raw response text and fetching a
 * required child element. Both throw a service exception with a localized message instead of
 * returning -1 or null, so callers can use the result directly.
 */
package kd.ebg.aqap.banks.spdb.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Element;

public class Check {


    /**
     * Returns the index of the first occurrence of node in signed; dataType only labels the error
     * message.
     */
    private static int getIndex(String dataType, String signed, String node) {
        int index = signed.indexOf(node);

        if (-1 == index) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%1$s银行响应数据中没有包含%2$s节点", "Check_6", "ebg-aqap-banks-spdb-dc"),
                    dataType,
                    node));
        }

        return index;
    }

    public static int getDecodeSignIndex(String signed, String node) {
        return getIndex(ResManager.loadKDString("验证签名", "Check_2", "ebg-aqap-banks-spdb-dc"), signed, node);
    }

    public static int getSignIndex(String signed, String node) {
        return getIndex(ResManager.loadKDString("签名", "Check_3", "ebg-aqap-banks-spdb-dc"), signed, node);
    }

    /**
     * The message formats parent through its toString, so it shows the element's description
     * rather than a bare name.
     */
    public static Element checkNoNullChildElement(Element parent, String node) {
        Element child = parent.getChild(node);
        if (null == child) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("节点%1$s中没有包含子节点%2$s节点,请检查银行响应报文是否包含该节点.", "Check_7", "ebg-aqap-banks-spdb-dc"), parent, node));
        }
        return child;
    }

}
