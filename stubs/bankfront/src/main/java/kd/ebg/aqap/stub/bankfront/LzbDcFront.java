// Stand-in for Bank of Lanzhou's front-end server (031_dc, "LZB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Plays Bank of Lanzhou's front-end server as 031_dc's packers and parsers expect it, on the {@link ApFront}
 * messages: a socket message is an 8-digit GBK byte length, then the ap XML with its declaration; the
 * answer is framed the same way. Statements are answered in the message (file_flag 0), so the file proxy
 * is not needed.
 */
public final class LzbDcFront extends ApFront {

    public static final String NAME = "LZB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "LZB";

    private LzbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 8, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static LzbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        LzbDcFront front = new LzbDcFront(ledger, log);
        front.listen(port);
        return front;
    }
}
