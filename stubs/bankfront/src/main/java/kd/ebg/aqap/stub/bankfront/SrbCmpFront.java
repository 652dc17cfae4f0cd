// Stand-in for Shangrao Bank's front-end server (043_services, "SRB_CMP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Plays Shangrao Bank's front-end server as 043_services' packers and parsers expect it: Bank of Jiujiang's
 * messages ({@link JjccbCmpFront}), whose salary batch file lines (acno, cur_code, acname, cardflag, amt,
 * postscript) carry no seqno, with the {@link FileProxy} in UTF-8 on frontProxy_port, set to the exchange port.
 */
public final class SrbCmpFront extends JjccbCmpFront {

    public static final String NAME = "SRB_CMP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "SRB";

    private SrbCmpFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, "UTF-8", ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static SrbCmpFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        SrbCmpFront front = new SrbCmpFront(ledger, log);
        front.listen(port);
        return front;
    }
}
