// Stand-in for the banks' front-end servers, written for this project: XML reading/writing for XML banks.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decodes XML request bodies in a bank's charset and encodes answers. Bank-neutral. */
public final class XmlCodec {

    private static final Pattern DECL_ENCODING =
            Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");
    private static final Pattern HEADER_CHARSET = Pattern.compile("charset\\s*=\\s*\"?([A-Za-z0-9._:-]+)");

    private XmlCodec() {
    }

    /**
     * Turns a request body into XML text. The charset is the one named in the XML declaration, else in
     * the Content-Type header, else {@code defaultCharset}. A form-encoded body ({@code name=%3C...})
     * is accepted too: the first parameter whose value is XML is taken.
     */
    public static String decode(byte[] body, String contentType, String defaultCharset)
            throws UnsupportedEncodingException {
        String charset = defaultCharset;
        if (contentType != null) {
            Matcher m = HEADER_CHARSET.matcher(contentType);
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = m.group(1);
            }
        }
        String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
        Matcher m = DECL_ENCODING.matcher(head);
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = m.group(1);
        }
        String text = new String(body, charset).trim();
        if (!text.isEmpty() && text.charAt(0) != '<' && text.indexOf('=') > 0) {
            for (String param : text.split("&")) {
                int eq = param.indexOf('=');
                if (eq > 0) {
                    String value = URLDecoder.decode(param.substring(eq + 1), charset).trim();
                    if (value.startsWith("<")) {
                        return value;
                    }
                }
            }
        }
        return text;
    }

    /** Parses XML text (any declaration is dropped; the text is already decoded). No DTDs. */
    public static Element parse(String xml) throws JDOMException, IOException {
        String text = xml.trim();
        if (text.startsWith("<?xml")) {
            int end = text.indexOf("?>");
            text = end < 0 ? text : text.substring(end + 2);
        }
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(new StringReader(text));
        return doc.getRootElement();
    }

    /** Writes the element as a document with an XML declaration naming {@code charset}, in that charset. */
    public static byte[] encode(Element root, String charset) throws UnsupportedEncodingException {
        if (root.getParent() != null) {
            root.detach();
        }
        // Indented, but text written exactly as held (PRESERVE), so echoed values are not trimmed.
        Format format = Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE).setEncoding(charset)
                .setExpandEmptyElements(true);
        String text = new XMLOutputter(format).outputString(new Document(root));
        return text.getBytes(charset);
    }

    /** Text of the named child, trimmed; null if there is no such child. */
    public static String text(Element parent, String child) {
        if (parent == null) {
            return null;
        }
        Element e = parent.getChild(child);
        return e == null ? null : e.getTextTrim();
    }

    /** The named children of the element; none when it is null. */
    @SuppressWarnings("unchecked")
    public static List<Element> children(Element parent, String name) {
        return parent == null ? Collections.<Element>emptyList() : parent.getChildren(name);
    }

    /** Appends {@code <name>value</name>} (null value = empty element) and returns the parent. */
    public static Element add(Element parent, String name, String value) {
        Element e = new Element(name);
        e.setText(value == null ? "" : value);
        parent.addContent(e);
        return parent;
    }

    /** Appends {@code <name>value</name>} for each name, value pair and returns the parent. */
    public static Element add(Element parent, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            add(parent, pairs[i], pairs[i + 1]);
        }
        return parent;
    }

    /** Appends an empty child element and returns it. */
    public static Element child(Element parent, String name) {
        Element e = new Element(name);
        parent.addContent(e);
        return e;
    }
}
