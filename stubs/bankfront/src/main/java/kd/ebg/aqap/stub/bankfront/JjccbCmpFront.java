// Stand-in for Bank of Jiujiang's front-end server (030_cmp, "JJCCB_CMP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Plays Bank of Jiujiang's front-end server as 030_cmp's packers and parsers expect it, on the {@link ApFront}
 * messages: a socket message is an 8-digit GBK byte length, then the ap XML with its declaration; the
 * answer is framed the same way. Its file proxy (frontProxy_Port, set to the exchange port) is the
 * {@link FileProxy} in GBK, status code SUCCESS. Salary results (200201) carry 12 fields, the batch number last.
 * Shangrao Bank's front-end server ({@link SrbCmpFront}) is the same but for its file proxy's charset.
 */
public class JjccbCmpFront extends ApFront {

    public static final String NAME = "JJCCB_CMP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "JJCCB";

    private final String proxyCharset;

    JjccbCmpFront(String name, String bankCode, String proxyCharset, Ledger ledger, PrintStream log) {
        super(name, bankCode, 8, ledger, log);
        this.proxyCharset = proxyCharset;
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static JjccbCmpFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        JjccbCmpFront front = new JjccbCmpFront(NAME, BANK_CODE, CHARSET, ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected String[] salaryResultFields() {
        return SALARY_RESULT_12;
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        return FileProxy.answer(request, files, proxyCharset, "SUCCESS");
    }
}
