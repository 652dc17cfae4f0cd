/*
 * Helpers over JDOM for building, serializing and parsing XML messages. The builders append new
 * child elements, storing null text as an empty string and optionally setting a namespace. The
 * serializers configure an XMLOutputter with the caller's encoding and expanded empty elements,
 * and differ in indentation, in keeping the XML declaration, and in trailing line-break stripping.
 * Most of them wrap a detached root in a new Document. Parsing goes through string2Document, which
 * repairs the declaration and escapes stray ampersands before a SAXBuilder with DTDs and external
 * entities switched off builds the tree. The getters read child text, attributes or child
 * elements, and either return null or blank or throw a service exception when the item is absent.
 */
package kd.ebg.aqap.common.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 功能描述：JDom相关指令操作
 */
public class JDomUtils {

    public static Element createRoot(String rootName) {
        return new Element(rootName);
    }

    /**
     * 增加子节点到
     *
     * @param parent
     * @param childName
     * @return
     */
    public static Element addChild(Element parent, String childName) {
        Element child = new Element(childName);
        parent.addContent(child);
        return child;
    }

    /**
     * 增加子节点到
     *
     * @param parent
     * @param childName
     * @return
     */
    public static Element addChild(Element parent, String childName, Namespace ns) {
        Element child = new Element(childName);
        child.setNamespace(ns);
        parent.addContent(child);
        return child;
    }

    /**
     * 增加子节点到
     *
     * @param parent
     * @param childName
     */
    public static void addChild(Element parent, Element childName) {
        // JDOM rejects content that already has a parent, so the element passed in must be
        // detached or newly created.
        parent.addContent(childName);
    }

    /**
     * 添加带有命名空间的值
     * @param parent
     * @param childName
     * @param childValue
     * @param ns
     * @return
     */
    public static Element addChild(Element parent, String childName, String childValue, Namespace ns) {
        Element child = new Element(childName);
        // Null text is stored as an empty string, so the element is still written, and with
        // expanded empty elements it appears as <a></a>.
        child.setText(childValue == null ? "" : childValue);
        child.setNamespace(ns);
        parent.addContent(child);
        return child;
    }

    /**
     * 增加子节点到
     *
     * @param parent
     * @param childName
     * @return
     */
    public static Element addChild(Element parent, String childName, String childValue) {
        Element child = new Element(childName);
        child.setText(childValue == null ? "" : childValue);
        parent.addContent(child);
        return child;
    }

    /**
     * 报文根元素转化为String
     *
     * @param encoding 编码
     * @return
     */
    public static String root2StringWithoutXMLDeclaration(Element root, String encoding) {
        return root2StringWithoutXMLDeclaration(root, encoding, false);
    }

    /**
     * 报文根元素转化为String
     *
     * @param encoding 编码
     * @return
     */
    public static String root2StringWithoutXMLDeclaration(Element root, String encoding, boolean formated) {
        XMLOutputter outputter = new XMLOutputter();
        // The raw format adds no indentation or whitespace, and expanded empty elements are
        // written as <a></a> instead of <a/>. Because the element is output directly rather than a
        // Document, no XML declaration is written.
        outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setExpandEmptyElements(true));
        // When formated is true, the raw output is parsed again through string2Root, and the
        // resulting new root is serialized instead. That parse applies the same declaration and
        // ampersand handling as any other input.
        if(formated) {
            String msg = outputter.outputString(root);
            root = string2Root(msg, encoding);
        }
        return outputter.outputString(root);
    }

    /**
     * 报文根元素转化为String
     * 不要 xml头、空格 等字符
     * @param root
     * @param encoding
     * @return
     */
    public static String root2StringWithoutXMLDecAndPrettyFormat(Element root, String encoding) {
        XMLOutputter outputter = new XMLOutputter();

        Document document = null;
        try {
            // A JDOM element can belong to only one parent, so it is detached before being wrapped
            // in a new Document. As a result, the caller's tree loses this element.
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            // 设置去头
            outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setIndent("    ").setExpandEmptyElements(true).setOmitDeclaration(true));
            String str = outputter.outputString(document);
            int index;
            // 去掉 尾巴上的 /r/n
            while (str.endsWith("\r\n")) {
                index = str.lastIndexOf("\r\n");
                str = str.substring(0, index);
            }
            // 去掉尾巴上的 /n
            while (str.endsWith("\n")) {
                index = str.lastIndexOf("\n");
                str = str.substring(0, index);
            }
            return str;
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * 报文根元素转化为String
     *
     * @param encoding 编码
     * @return
     */
    public static String root2String(Element root, String encoding) {
        return root2String(root, encoding, false);
    }

    /**
     * 报文根元素转化为String
     *
     * @param encoding 编码
     * @return
     */
    private static String root2String(Element root, String encoding, boolean formated) {
        // This is the same pipeline as root2StringWithoutXMLDecAndPrettyFormat, except that the
        // XML declaration is kept.
        XMLOutputter outputter = new XMLOutputter();

        Document document = null;
        try {
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setIndent("    ").setExpandEmptyElements(true));
            String str = outputter.outputString(document);
            int index;
            while (str.endsWith("\r\n")) {
                index = str.lastIndexOf("\r\n");
                str = str.substring(0, index);
            }
            while (str.endsWith("\n")) {
                index = str.lastIndexOf("\n");
                str = str.substring(0, index);
            }
            return str;
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * Parsing applies string2Document's ampersand filtering and declaration repair. The result is
     * then written without indentation.
     */
    public static String xml2XmlWithOutIndentLineSeparator(String xml, String encoding) {
        //将xml文件内容转换为Element对象
        Element root = JDomUtils.string2Root(xml, encoding);
        // The parsed root is detached from its Document so the serializer can wrap it in a fresh
        // one.
        root.detach();
        //将Element对象转换为xml字符串，不带格式
        return root2StringNoIndentLineNoSeparator(root, encoding);
    }

    /**
     * 报文根元素转化为String
     *
     * @param encoding 编码
     * @return
     */
    public static String root2StringNoIndentLineNoSeparator(Element root, String encoding) {
        XMLOutputter outputter = new XMLOutputter();

        Document document = null;
        try {
            if (root.getParent() != null) {
                root.detach();
            }
            document = new Document(root);
            // The raw format keeps the declaration and adds no indentation. Only trailing CRLF
            // pairs are stripped, so a final bare LF stays.
            outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setExpandEmptyElements(true));
            String str = outputter.outputString(document);
            int index;
            // 去掉末位\r\n
            while (str.endsWith("\r\n")) {
                index = str.lastIndexOf("\r\n");
                str = str.substring(0, index);
            }
            return str;
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * String转化为xml文档根元素
     *
     * @param content  文件内容
     * @param encoding 编码
     * @return
     */
    public static Element string2Root(String content, String encoding) {
        Document document = string2Document(content, encoding);
        return document.getRootElement();
    }

    /**
     * String转化为xml文档，补齐或修正xml头中的编码，并过滤非法的&字符
     *
     * @param contentStr 报文内容
     * @param encoding   encoding
     * @return
     */
    private static Document string2Document(String contentStr, String encoding) {

        // Null input becomes "", so the index lookups below do not fail. That empty string then
        // gets a declaration prepended, fails to parse, and reaches the "empty message" error
        // below.
        String content = copyStr(contentStr);

        // Runs before parsing: "&nbsp;" is not a predefined XML entity and would fail the parse,
        // and every "&" not followed by "amp" or by another predefined or numeric character
        // reference is escaped.
        content = filterMsg(content);

        // Any text before the first "<?xml" is discarded so that the declaration starts at
        // position 0, which the parser requires.
        int startPoint = content.indexOf("<?xml");

        if (-1 != startPoint) {
            content = content.substring(startPoint);
        }

        if (-1 == content.indexOf("<?xml")) {
            content = "<?xml version=\"1.0\" encoding = \"" + encoding + "\"?>" + content;
        }

        // The header runs up to the first "?>" and is lower-cased. If the requested encoding name
        // does not appear in it, the declaration is replaced by one that names that encoding. For
        // example, a header with encoding="GBK" parsed with "UTF-8" is rewritten to
        // encoding="UTF-8", matching the bytes produced next.
        String xmlHead = content.substring(0, content.indexOf("?>") + 2).toLowerCase(Locale.ENGLISH);

        int i = xmlHead.indexOf(encoding.toLowerCase(Locale.ENGLISH));
        if (-1 == i) {
            content = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + content
                    .substring(content.indexOf("?>") + 2);
        }

        ByteArrayInputStream bais = null;
        try {
            // The bytes are produced in the same encoding that the declaration now names, so the
            // parser decodes them consistently.
            bais = new ByteArrayInputStream(content.getBytes(encoding));

            SAXBuilder builder = new SAXBuilder();
            // 禁用DTD及外部实体，防止XXE
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            return builder.build(bais);

        } catch (Exception e) {

            // The error uses the original input rather than the filtered copy. Null or empty input
            // gets its own message; otherwise at most the first 50 characters are shown.
            if (StringUtils.isEmpty(contentStr)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("报文内容解析失败，返回报文为空","JDomUtils_0", "ebg-aqap-common", new Object[0]), e);
            }
            String subContent = copyStr(contentStr);

            int maxLength = 50;
            if (subContent.length() > maxLength) {
                subContent = subContent.substring(0, maxLength);
            }

            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文内容解析失败，返回报文为：%s", "JDomUtils_8", "ebg-aqap-common", new Object[0]), subContent), e);
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * This is a lighter parse than string2Document, with no ampersand filtering and no encoding
     * repair. It drops text before the first "<?" (any processing instruction, not only a
     * declaration) and adds a declaration only when none exists. It returns null for null input
     * and wraps failures in a RuntimeException rather than a service exception.
     */
    public static Document str2Doc(String content, String encoding) {

        try {
            if (null == content) {
                return null;
            }
            if (-1 != content.indexOf("<?")) {
                content = content.substring(content.indexOf("<?"));
            }

            if (-1 == content.indexOf("<?")) {
                content = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>\n" + content;
            }

            // 生成doc
            SAXBuilder builder = new SAXBuilder();
            // 禁用DTD及外部实体，防止XXE
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(encoding));

            return builder.build(bais);
        } catch (Exception e) {
            throw new RuntimeException(String.format(ResManager.loadKDString("转化异常%s", "JDomUtils_9", "ebg-aqap-common", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Returns a new String with the same characters, or "" for null.
     */
    private static String copyStr(String content) {
        if (content == null) {
            return "";
        }
        char[] charArrays = content.toCharArray();
        return String.copyValueOf(charArrays);
    }

    private static String filterMsg(String content) {
        // "&nbsp;" is removed entirely rather than turned into a space, because XML does not
        // predefine it.
        content = content.replaceAll("&nbsp;", "");
        // A negative lookahead leaves an ampersand alone only when it starts "amp", a predefined
        // entity, or a decimal or hex reference. For example, "A&B" becomes "A&amp;B", while
        // "&lt;" and "&#38;" stay as they are.
        content = content.replaceAll("&(?!amp|lt;|gt;|quot;|apos;|#[0-9]+;|#x[0-9a-fA-F]+;)", "&amp;");
        return content;
    }

    public static String element2StringPlain(Element element, String encoding) {
        return element2String(element, encoding, "", true);
    }

    /**
     * element中xml数据转化为String
     *
     * @param element  报文元素
     * @param encoding 报文编码（未使用）
     * @param ident    缩进符（未使用）
     * @param newLine  是否换行（未使用）
     * @return 报文描述
     */
    public static String element2String(Element element, String encoding, String ident, boolean newLine) {
        XMLOutputter localXMLOutputter = new XMLOutputter();
        // A default-format XMLOutputter writes only this element's subtree, with no declaration.
        // trim then removes leading and trailing whitespace.
        String str = localXMLOutputter.outputString(element);
        return str.trim();
    }

    /**
     * 获取子节点内容，子节点不存在时抛出异常
     *
     * @param element
     * @param childName
     * @return 子节点内容
     */
    public static String getChildTextNotNull(Element element, String childName) {
        // getChildText returns null only when no child of that name in no namespace exists. A
        // child that is present but empty yields "" and passes the check.
        String text = element.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%s>,请检查数据是否正确", "JDomUtils_10", "ebg-aqap-common", new Object[0]), childName));
        }
        return text;
    }

    /**
     * 获取子节点内容，子节点不存在时抛出异常
     *
     * @param element
     * @param childName
     * @param tips      异常中的业务入参描述
     * @return 子节点内容
     */

    public static String getChildTextNotNull(Element element, String childName, String tips) {
        String text = element.getChildText(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString(
                            "数据中未包含子节点 <%1$s>(%2$s),请检查数据是否正确", "JDomUtils_11", "ebg-aqap-common",
                            new Object[0]), childName, tips));
        }
        return text;
    }

    /**
     * 获取子节点内容
     *
     * @param element
     * @param childName
     * @return 不做校验 返回报文内容字符串，子节点不存在时返回null
     */
    public static String getChildText(Element element, String childName) {
        return element.getChildText(childName);
    }

    /**
     * 获取trim后的子节点内容，子节点不存在时抛出异常
     *
     * @param element
     * @param childName
     * @return 子节点内容
     */
    public static String getChildTextTrimNotNull(Element element, String childName) {
        // The text is trimmed, so a child containing only whitespace yields "" and does not throw.
        String text = element.getChildTextTrim(childName);
        if (null == text) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("数据中未包含子节点 <%s>,请检查数据是否正确", "JDomUtils_10", "ebg-aqap-common", new Object[0]), childName));
        }
        return text;
    }

    /**
     * 获取trim后的子节点内容，子节点不存在时抛出异常
     *
     * @param element
     * @param childName
     * @param tips      异常中的业务入参描述
     * @return 子节点内容
     */
    public static String getChildTextTrimNotNull(Element element, String childName, String tips) {
        String text = element.getChildTextTrim(childName);
        if (null == text) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString(
                            "数据中未包含子节点 <%1$s>(%2$s),请检查数据是否正确", "JDomUtils_11", "ebg-aqap-common",
                            new Object[0]), childName, tips));
        }
        return text;
    }

    /**
     * 获取子节点内容
     *
     * @param element
     * @param childName
     * @return 不做校验 返回trim后的报文内容字符串，子节点不存在时返回null
     */
    public static String getChildTextTrim(Element element, String childName) {
        return element.getChildTextTrim(childName);
    }

    /**
     * 获取子节点内容
     *
     * @param element
     * @param childName
     * @return trim后的字符串，如果为null,则返回空字符串
     */
    public static String getChildTextNullAsBlank(Element element, String childName) {
        // A missing child and a whitespace-only child both return "".
        String text = element.getChildTextTrim(childName);
        if (null == text) {
            return "";
        }
        return text;
    }

    /**
     * 获取属性
     *
     * @param element
     * @param attributeName
     * @return
     */
    public static String getAttributeValueNullAsBlank(Element element, String attributeName) {
        String value = element.getAttributeValue(attributeName);
        return null == value ? "" : value;
    }

    /**
     * @param element
     * @param attributeName
     * @return
     */
    public static String getAttributeValueNotNull(Element element, String attributeName) {
        // Only a missing attribute throws; an attribute with an empty value is returned as "".
        String value = element.getAttributeValue(attributeName);
        if (null == value) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("数据中未包含属性<%s>,请检查数据是否正确", "JDomUtils_12", "ebg-aqap-common", new Object[0]), attributeName));
        }
        return value;
    }

    /**
     * 获取子节点.
     *
     * @param element
     * @param childName
     * @return
     */
    public static Element getChildElementNotNull(Element element, String childName) {
        // getChild returns the first matching child in no namespace, so namespaced children are
        // not found by name alone.
        Element childEelement = element.getChild(childName);
        if (null == childEelement) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("数据中未包含节点<%s>,请检查数据是否正确", "JDomUtils_13", "ebg-aqap-common", new Object[0]), childName));
        }
        return childEelement;
    }

    /**
     * 获取子节点.
     *
     * @param element
     * @param childName
     * @return
     */
    public static Element getChildElement(Element element, String childName) {
        // Returns null when there is no such child.
        return element.getChild(childName);
    }

    public static Element addChildAttribute(Element parent, String childName, String attr, String arg1) {
        Element child = new Element(childName);
        parent.addContent(child);
        // The child is attached to the parent before its attribute is set, so it stays attached
        // even if setting the attribute fails.
        child.setAttribute(attr, arg1);
        return child;
    }

}
