/*
 * Static helpers that read child nodes out of bank response XML and turn JDOM documents or
 * elements into single-line strings for request bodies. The NotNull readers turn a missing child
 * into a service exception whose localized message names the tag, and one overload adds a
 * description. The plain readers pass JDOM's null through, and the NullAsBlank reader maps it to
 * an empty string. Both serializers take the same steps: raw format with the given encoding, no
 * line separator, trim, then collapse " /" to "/".
 */
package kd.ebg.aqap.banks.gzcb.dc.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>Dom元素帮助类</p>
 * <p>解析xml字符串中需要获取的字段时调用</p>
 */
public class DomHelper {
    //单标签取值
    public static String getChildTextNotNull(Element e, String childName) {
        // getChildText returns null only when no direct child of that name exists; an empty tag
        // such as <ZHHA></ZHHA> yields "" and passes this check.
        String text = e.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据中未包含子节点 <%s>,请检查返回数据是否正确",
                    "DomHelper_4", "ebg-aqap-banks-gzcb-dc"),
                    childName));
        }
        return text;
    }

    //单标签取值
    //tips 为该 tag 的汉字描述，出错时在（）中显示
    public static String getChildTextNotNull(Element e, String childName, String tips) {
        String text = e.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据中未包含子节点 <%1$s>(%2$s),请检查返回数据是否正确",
                    "DomHelper_5", "ebg-aqap-banks-gzcb-dc"),
                    childName, tips));

        }
        return text;
    }

    //单标签取值
    //针对不确定是否有值的的tag
    public static String getChildText(Element e, String childName) {
        return e.getChildText(childName);
    }

    /**
     * 单标签取值
     * 针对不确定是否有值的的tag
     */
    public static String getChildTextNullAsBlank(Element e, String childName) {
        // Use this where an absent tag and an empty tag should both become "".
        String text = e.getChildText(childName);
        if (null == text) {
            return "";
        } else {
            return text;
        }
    }

    //树形结构只定位父标签
    public static Element getChildElementNotNull(Element e, String childName) {
        // Only the first direct child with this name is returned; deeper descendants are not
        // searched.
        Element ele = e.getChild(childName);
        if (null == ele) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据中未包含节点<%s>,请检查返回数据是否正确",
                    "DomHelper_6", "ebg-aqap-banks-gzcb-dc"),
                    childName));

        }
        return ele;
    }

    //树形结构只定位父标签
    public static Element getChildElement(Element e, String childName) {
        return e.getChild(childName);
    }


    //输出文本
    public static String doc2StringPlain(Document doc, String encoding) {
        return doc2String(doc, encoding, "", false);
    }

    public static String doc2String(Document doc, String encoding, String ident, boolean newLine) {
        XMLOutputter output = new XMLOutputter();
        // Raw format leaves text whitespace as it is, and the encoding set here is written into
        // the XML declaration.
        Format format = Format.getRawFormat().setEncoding(encoding);
        if (!newLine) {
            format.setLineSeparator("");//不换行
        }
        output.setFormat(format);
        String str = output.outputString(doc).trim();
        // An empty element printed as <BIZH /> becomes <BIZH/>.
        str = str.replace(" /", "/");
        return str;
    }

    public static String element2StringPlain(Element e, String encoding) {
        return element2String(e, encoding, "", false);//不采用换行，不缩进
    }

    public static String element2String(Element e, String encoding, String ident, boolean newLine) {
        XMLOutputter output = new XMLOutputter();
        Format format = Format.getRawFormat().setEncoding(encoding);//指定XML文件字符编码
        if (!newLine) {
            format.setLineSeparator("");//不换行
        }
        output.setFormat(format);
        // Output of a single element carries no XML declaration, unlike doc2String.
        String str = output.outputString(e).trim();
        str = str.replace(" /", "/");
        return str;
    }
}
