// Stand-in for Mianyang City Commercial Bank's front-end server (032_dc, "MYCCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Base64;

/**
 * Plays Mianyang City Commercial Bank's front-end server as 032_dc's packers and parsers expect it, on the
 * {@link ApFront} messages: a socket message is a 10-digit GBK byte length, then the ap XML without
 * declaration; the answer is framed the same way. Statement lines carry debit and credit amounts in
 * payamt and rcvamt. Its file proxy (frontProxy_Port, set to the exchange port) takes an HTTP POST of a GBK
 * {@code <frontProxyRequest>} whose header/type "upload" puts body/fileContent (Base64 of the GBK file) on
 * the front-end machine under body/fileName; the answer's header/returnCode is 0000, or 9999 with
 * returnMsg for anything else.
 */
public final class MyccbDcFront extends ApFront {

    public static final String NAME = "MYCCB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "MYCCB";

    private MyccbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 10, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static MyccbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        MyccbDcFront front = new MyccbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected String[] detailFields() {
        return new String[]{"acno", "cur_code", "tr_acdt", "tr_time", "host_serial_no", "opp_acno", "opp_acname",
                "opp_bank_name", "payamt", "rcvamt", "balance", "summary", "postscript"};
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        Element proxy = proxyRequest(request);
        String type = XmlCodec.text(proxy.getChild("header"), "type");
        String fileName = XmlCodec.text(proxy.getChild("body"), "fileName");
        boolean upload = "upload".equals(type) && fileName != null && !fileName.isEmpty();
        if (upload) {
            String content = XmlCodec.text(proxy.getChild("body"), "fileContent");
            store(fileName, new String(Base64.getDecoder().decode(content == null ? "" : content), CHARSET));
        }
        Element answer = new Element("frontProxyResponse");
        Element header = XmlCodec.child(answer, "header");
        XmlCodec.add(header, "sequence", XmlCodec.text(proxy.getChild("header"), "sequence"));
        XmlCodec.add(header, "returnCode", upload ? "0000" : "9999");
        XmlCodec.add(header, "returnMsg", upload ? "成功" : "不支持的操作：" + type);
        XmlCodec.add(XmlCodec.child(answer, "body"), "fileContent", "");
        return xmlReply(answer, type + " " + fileName + (upload ? " stored" : " refused"));
    }
}
