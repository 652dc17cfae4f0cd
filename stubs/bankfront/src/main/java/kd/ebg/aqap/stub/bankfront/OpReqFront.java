// Stand-in for the banks' front-end servers, written for this project: what the opReq/ReqParam banks share.
package kd.ebg.aqap.stub.bankfront;

import com.sun.net.httpserver.Headers;

import org.jdom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the handlers of the direct-link family whose requests carry an {@code opReq/ReqParam} XML body
 * and whose answers an {@code opRep} (015_dc CQRCBBankData, 022_dc GZCBEBankData, 033_dc NBCBEBankData,
 * 040_dc QLBankData). Their framing and field names differ; they share the signing service
 * ({@link FrontSign}, answered on the handler's own port), sessions handed out at sign-on, and the
 * ledger look-ups below.
 */
abstract class OpReqFront extends SocketFront {

    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([A-Za-z0-9._:-]+)");
    static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

    /** The bank code of this bank's accounts in the ledger. */
    final String bankCode;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    OpReqFront(String name, String bankCode, Ledger ledger, PrintStream log) {
        super(name, ledger, log);
        this.bankCode = bankCode;
    }

    @Override
    protected final HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        if (FrontSign.isRequest(request.body)) {
            return new HttpFront.Reply(200, "text/xml", FrontSign.answer(request.body), "sign");
        }
        return answer(request);
    }

    /**
     * A raw TCP message: read up to the closing tag of its first XML element (text before that element,
     * such as a transaction code, is part of the message) or the end of the client's output, then answered
     * like an HTTP one with method "TCP".
     */
    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        HttpFront.Reply reply = handle(new HttpFront.Request("TCP", "", null, null, readXml(in), new Headers()));
        out.write(reply.body);
        return "TCP -> " + reply.status + " " + reply.summary;
    }

    /** Answers one bank message (not a signing request). */
    protected abstract HttpFront.Reply answer(HttpFront.Request request) throws Exception;

    /** The request body as text, in the charset its Content-Type names, else UTF-8. */
    static String text(HttpFront.Request request) throws UnsupportedEncodingException {
        return new String(request.body, charset(request));
    }

    static String charset(HttpFront.Request request) {
        Matcher m = request.contentType == null ? null : CHARSET.matcher(request.contentType);
        return m != null && m.find() && Charset.isSupported(m.group(1)) ? m.group(1) : "UTF-8";
    }

    static HttpFront.Reply reply(String text, String charset, String summary) throws UnsupportedEncodingException {
        return new HttpFront.Reply(200, "text/xml; charset=" + charset, text.getBytes(charset), summary);
    }

    /** A new session id for a successful sign-on. */
    String newSession() {
        String session = "S" + ledger.nextSerial();
        sessions.add(session);
        return session;
    }

    boolean knows(String session) {
        return session != null && sessions.contains(session.trim());
    }

    /** The account if it is one of this bank's, else null. */
    Account own(String accNo) {
        return Refusal.own(ledger, bankCode, accNo);
    }

    /** Carries out the order; null when its serial number was used before. */
    Payment transfer(TransferOrder order) {
        try {
            return ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            return null;
        }
    }

    /** The bank's state code of a payment: done, failed, or still processing. */
    static String state(Payment p, String success, String failed, String processing) {
        return p.getStatus() == Payment.Status.SUCCESS ? success : p.getStatus() == Payment.Status.FAILED ? failed : processing;
    }

    /** Trimmed text of the child, "" when there is none. */
    static String text(Element parent, String child) {
        return Ledger.nz(XmlCodec.text(parent, child));
    }

    /** A positive whole number, or -1. */
    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** yyyyMMdd, or null. */
    static LocalDate ymd(String s) {
        return s == null ? null : Ledger.date(s.trim(), YMD);
    }

    /** The element's XML text as sent: from its start tag to its end tag, or null. */
    static String raw(String text, String element) {
        int from = text.indexOf("<" + element + ">");
        int to = text.indexOf("</" + element + ">");
        return from < 0 || to < from ? null : text.substring(from, to + element.length() + 3);
    }
}
