// Stand-in for the banks' front-end servers, written for this project: one running bank protocol handler.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;

/** One bank protocol handler, listening on its own loopback port. */
public interface BankFront {

    /** The handler's name, the bank version id (e.g. "BOIMC_DC"). */
    String name();

    /** The loopback port it listens on. */
    int port();

    /** Stops listening; idempotent. */
    void stop();

    /** Starts a handler of one kind on 127.0.0.1. */
    interface Factory {
        /**
         * @param port 0 picks a free port
         * @param log  where to write one line per request, or null for none
         */
        BankFront start(Ledger ledger, int port, PrintStream log) throws IOException;
    }
}
