// Stand-in for Bank of Jiujiang's front-end server (030_cmp, "JJCCB_CMP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Plays Bank of Jiujiang's front-end server as 030_cmp's packers and parsers expect it, on the {@link ApFront}
 * messages: a socket message is an 8-digit GBK byte length, then the ap XML with its declaration; the
 * answer is framed the same way. Its file proxy (frontProxy_Port, set to the exchange port) takes an HTTP
 * POST of a GBK {@code <simulator>} whose head/bizType "uploadFile" puts body/reqPara/fileContent on the
 * front-end machine under body/reqPara/file; the answer's head/rspcode is BIZ_SUCCESS and
 * body/rspPara/status/code SUCCESS, with the file name in body/rspPara/fileContent (rspcode BIZ_FAIL for
 * anything else). Salary results (200201) carry 12 fields, the batch number last.
 */
public final class JjccbCmpFront extends ApFront {

    public static final String NAME = "JJCCB_CMP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "JJCCB";

    private JjccbCmpFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 8, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static JjccbCmpFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        JjccbCmpFront front = new JjccbCmpFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected String[] salaryResultFields() {
        return new String[]{"seqno", "acno", "cur_code", "acname", "opp_bankno", "amt", "postscript", "tr_acdt",
                "host_serial_no", "stat", "err_msg", "batch_no"};
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        Element simulator = proxyRequest(request);
        String bizType = XmlCodec.text(simulator.getChild("head"), "bizType");
        Element reqPara = simulator.getChild("body") == null ? null : simulator.getChild("body").getChild("reqPara");
        String file = XmlCodec.text(reqPara, "file");
        boolean upload = "uploadFile".equals(bizType) && file != null && !file.isEmpty();
        if (upload) {
            store(file, Ledger.nz(reqPara.getChildText("fileContent")));
        }
        Element answer = new Element("simulator");
        Element head = XmlCodec.child(answer, "head");
        XmlCodec.add(head, "bizType", bizType);
        XmlCodec.add(head, "rspcode", upload ? "BIZ_SUCCESS" : "BIZ_FAIL");
        XmlCodec.add(head, "rspMsg", upload ? "成功" : "不支持的业务：" + bizType);
        Element rspPara = XmlCodec.child(XmlCodec.child(answer, "body"), "rspPara");
        Element status = XmlCodec.child(rspPara, "status");
        XmlCodec.add(status, "code", upload ? "SUCCESS" : "FAIL");
        XmlCodec.add(status, "msg", upload ? "成功" : "不支持的业务");
        XmlCodec.add(rspPara, "fileContent", upload ? file : "");
        return xmlReply(answer, bizType + " " + file + (upload ? " stored" : " refused"));
    }
}
