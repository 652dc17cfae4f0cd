// Stand-in for the banks' front-end servers, written for this project: what the "B2E" message banks share.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the handlers whose bank's front-end takes "B2E" messages: HTTP POST of an XML
 * {@code <Message><Head>..</Head><Body>..</Body></Message>} to {@code <dir>/<code>.do?userPassword=..&SIGDATA=..},
 * the transaction code in a Head child, lists as {@code List/Map}; the answer's Head carries the return code,
 * "000000" for success and "999999" for a message the front-end cannot read. Bank of Inner Mongolia (007_dc)
 * and Bank of Zhengzhou (050_dc) differ in the Head's field names and the charset.
 */
abstract class B2eFront extends HttpFront {

    static final String OK = "000000";
    static final String E_MESSAGE = "999999";

    final String charset;
    private final String bankCode;
    private final String codeTag;
    private final Set<String> codes;

    /**
     * @param codeTag the Head child naming the transaction code
     * @param codes   the bank's transaction codes: a path naming one of them must name the message's own
     */
    B2eFront(String name, Ledger ledger, PrintStream log, String charset, String bankCode, String codeTag, String... codes) {
        super(name, ledger, log);
        this.charset = charset;
        this.bankCode = bankCode;
        this.codeTag = codeTag;
        this.codes = new HashSet<>(Arrays.asList(codes));
    }

    @Override
    protected final Reply handle(Request request) throws Exception {
        if (!"POST".equalsIgnoreCase(request.method)) {
            return Reply.text(405, "POST a " + charset + " XML <Message> to this server");
        }
        Element message;
        try {
            message = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, charset));
        } catch (Exception e) {
            return reply(message(null, null, E_MESSAGE, "报文格式错误：" + e.getMessage()), "unreadable XML");
        }
        Element head = message.getChild("Head");
        String code = XmlCodec.text(head, codeTag);
        if (!"Message".equals(message.getName()) || head == null || code == null || code.isEmpty()) {
            return reply(message(code, head, E_MESSAGE, "报文格式错误：缺少Message/Head/" + codeTag), "no " + codeTag);
        }
        // The client posts to <dir>/<code>.do; a path naming another known code is a mix-up.
        String last = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (last.endsWith(".do")) {
            String pathCode = last.substring(0, last.length() - 3);
            if (codes.contains(pathCode) && !pathCode.equals(code)) {
                return reply(message(code, head, E_MESSAGE, "请求地址" + last + "与交易码" + code + "不符"),
                        code + " posted to " + last);
            }
        }
        return answer(code, head, message.getChild("Body"), request);
    }

    /** Answers one readable message of the transaction code. */
    protected abstract Reply answer(String code, Element head, Element body, Request request) throws Exception;

    /**
     * An answer {@code <Message>} with its Head (built from the request's Head, which may be null) and an
     * empty Body.
     */
    protected abstract Element message(String code, Element requestHead, String returnCode, String returnMsg);

    final Reply reply(Element message, String summary) throws IOException {
        return new Reply(200, "text/xml; charset=" + charset, XmlCodec.encode(message, charset), summary);
    }

    /** The {@code List/Map} elements under the parent (none if either is missing). */
    @SuppressWarnings("unchecked")
    static List<Element> maps(Element parent) {
        Element list = parent == null ? null : parent.getChild("List");
        return list == null ? Collections.<Element>emptyList() : list.getChildren("Map");
    }

    /** The account if it is one of this bank's, else null. */
    final Account own(String accNo) {
        return Refusal.own(ledger, bankCode, accNo);
    }
}
