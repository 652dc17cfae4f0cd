// Stand-in for the banks' front-end servers, written for this project: what the XML Head/Body message banks share.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the handlers whose bank's front-end takes an XML message of a Head and a Body over HTTP POST, the
 * transaction code in a Head child, lists as {@code List/Map}, the outcome in the answer's Head. The "B2E"
 * banks, Bank of Inner Mongolia (007_dc) and Bank of Zhengzhou (050_dc), post {@code <Message>} to
 * {@code <dir>/<code>.do?userPassword=..&SIGDATA=..} and differ in the Head's field names and the charset;
 * Bank of Ganzhou (021_dc) posts {@code <Root>} to the front-end's root path.
 */
abstract class HeadBodyFront extends HttpFront {

    final String charset;
    private final String bankCode;
    private final String root;
    private final String codeTag;
    private final String badMessage;
    private final Set<String> codes;

    /**
     * @param root       the message's root element
     * @param codeTag    the Head child naming the transaction code
     * @param badMessage the return code of a message the front-end cannot read
     * @param codes      the bank's transaction codes: a path {@code <code>.do} naming one of them must name the
     *                   message's own
     */
    HeadBodyFront(String name, Ledger ledger, PrintStream log, String charset, String bankCode, String root, String codeTag,
                  String badMessage, String... codes) {
        super(name, ledger, log);
        this.charset = charset;
        this.bankCode = bankCode;
        this.root = root;
        this.codeTag = codeTag;
        this.badMessage = badMessage;
        this.codes = new HashSet<>(Arrays.asList(codes));
    }

    @Override
    protected final Reply handle(Request request) throws Exception {
        if (!"POST".equalsIgnoreCase(request.method)) {
            return Reply.text(405, "POST a " + charset + " XML <" + root + "> to this server");
        }
        Element message;
        try {
            message = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, charset));
        } catch (Exception e) {
            return reply(message(null, null, badMessage, "报文格式错误：" + e.getMessage()), "unreadable XML");
        }
        Element head = message.getChild("Head");
        String code = XmlCodec.text(head, codeTag);
        if (!root.equals(message.getName()) || head == null || code == null || code.isEmpty()) {
            return reply(message(code, head, badMessage, "报文格式错误：缺少" + root + "/Head/" + codeTag), "no " + codeTag);
        }
        // The client posts to <dir>/<code>.do; a path naming another known code is a mix-up.
        String last = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (last.endsWith(".do")) {
            String pathCode = last.substring(0, last.length() - 3);
            if (codes.contains(pathCode) && !pathCode.equals(code)) {
                return reply(message(code, head, badMessage, "请求地址" + last + "与交易码" + code + "不符"),
                        code + " posted to " + last);
            }
        }
        return answer(code, head, message.getChild("Body"), request);
    }

    /** Answers one readable message of the transaction code. */
    protected abstract Reply answer(String code, Element head, Element body, Request request) throws Exception;

    /**
     * An answer message with its Head (built from the request's Head, which may be null) and an
     * empty Body.
     */
    protected abstract Element message(String code, Element requestHead, String returnCode, String returnMsg);

    final Reply reply(Element message, String summary) throws IOException {
        return new Reply(200, "text/xml; charset=" + charset, XmlCodec.encode(message, charset), summary);
    }

    /**
     * The answer to a trade whose outcome is {@code "<return code> <text>"}: the answer as built when the return
     * code is {@code ok}, else a message of that return code and text.
     */
    final Reply outcome(String code, Element head, Element answer, String ok, String outcome) throws IOException {
        int space = outcome.indexOf(' ');
        String returnCode = space < 0 ? outcome : outcome.substring(0, space);
        return reply(returnCode.equals(ok) ? answer : message(code, head, returnCode, outcome.substring(space + 1)),
                code + " " + outcome);
    }

    /** The {@code List/Map} elements under the parent (none if either is missing). */
    @SuppressWarnings("unchecked")
    static List<Element> maps(Element parent) {
        Element list = parent == null ? null : parent.getChild("List");
        return list == null ? Collections.<Element>emptyList() : list.getChildren("Map");
    }

    /** Page PageIndex (from 1) of PageSize items; null if either is not a positive number. */
    static <T> List<T> page(List<T> all, Element body) {
        BigDecimal size = Ledger.decimal(XmlCodec.text(body, "PageSize"));
        BigDecimal index = Ledger.decimal(XmlCodec.text(body, "PageIndex"));
        if (size == null || index == null || size.signum() <= 0 || index.signum() <= 0) {
            return null;
        }
        int from = (int) Math.min(all.size(), (index.longValue() - 1) * size.longValue());
        return all.subList(from, (int) Math.min(all.size(), from + size.longValue()));
    }

    /** The account if it is one of this bank's, else null. */
    final Account own(String accNo) {
        return Refusal.own(ledger, bankCode, accNo);
    }
}
