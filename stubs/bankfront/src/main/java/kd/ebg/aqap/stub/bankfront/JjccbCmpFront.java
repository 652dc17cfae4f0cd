// Stand-in for Bank of Jiujiang's front-end server (030_cmp, "JJCCB_CMP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Plays Bank of Jiujiang's front-end server as 030_cmp's packers and parsers expect it, on the {@link ApFront}
 * messages: a socket message is an 8-digit GBK byte length, then the ap XML with its declaration; the
 * answer is framed the same way. Its file proxy (frontProxy_Port, set to the exchange port) is the
 * {@link ApFront#simulator} upload, answered with body/rspPara/status/code SUCCESS. Salary results (200201)
 * carry 12 fields, the batch number last.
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
        return simulator(request, "SUCCESS");
    }
}
