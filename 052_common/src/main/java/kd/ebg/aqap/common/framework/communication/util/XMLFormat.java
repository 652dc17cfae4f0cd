package kd.ebg.aqap.common.framework.communication.util;

import java.nio.charset.Charset;

import kd.ebg.aqap.common.core.utils.JDomUtils;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 报文日志格式化
 */
public class XMLFormat {

    /**
     * XML 报文缩进换行后返回，其他报文（定长、JSON、带长度头的报文）原样返回
     * For example "<rsp><code>0</code></rsp>" becomes three lines with the child indented.
     */
    public static String formatXml(String message, Charset charset) {
        // Null, or anything that does not start with "<" after trimming, is returned unchanged, so
        // fixed-length and JSON messages are never parsed.
        if (message == null || !message.trim().startsWith("<")) {
            return message;
        }
        try {
            String xml = message.trim();
            Document document = JDomUtils.str2Doc(xml, charset.name());
            // the declaration is shown only when the message has one
            Format format = Format.getPrettyFormat().setEncoding(charset.name()).setOmitDeclaration(!xml.startsWith("<?"));
            return new XMLOutputter(format).outputString(document).trim();
        } catch (RuntimeException e) {
            return message;
        }
    }
}
