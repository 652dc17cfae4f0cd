// Stand-in for Huishang Bank's front-end server (025_dc, "HSB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Plays Huishang Bank's front-end server as 025_dc's packers and parsers expect it, on the {@link ApFront}
 * messages: the exchange is an HTTP POST whose body is a 10-digit GBK byte length, the flag "00" (plain)
 * and the ap XML, answered the same way. Its file port (frontProxy_Port, set to the exchange port) takes a
 * socket message of the same length header and flag, then the operation "1" (upload), a 64-character file
 * name and the file; the answer after length and flag is "ok", or "er" and the reason.
 */
public final class HsbDcFront extends ApFront {

    public static final String NAME = "HSB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "HSB";

    private HsbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 10, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static HsbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        HsbDcFront front = new HsbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        String text = new String(request.body, CHARSET);
        if (text.length() < 12 || !text.substring(0, 10).matches("\\d{10}")
                || Integer.parseInt(text.substring(0, 10)) != request.body.length - 10) {
            return HttpFront.Reply.text(400, "want a 10-digit byte length, the flag and the XML");
        }
        StringBuilder summary = new StringBuilder();
        // Only the plain flag "00" is read; an encrypted message ("10") is answered as unreadable.
        boolean plain = "00".equals(text.substring(10, 12));
        byte[] xml = answer(plain ? Arrays.copyOfRange(request.body, 12, request.body.length) : new byte[0], summary);
        return new HttpFront.Reply(200, "text/plain; charset=" + CHARSET, flagged(xml), summary.toString());
    }

    /** The file port: one upload per connection. */
    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        String text = new String(readFrame(in, 10), CHARSET);
        String op = text.length() < 67 ? "" : text.substring(2, 3);
        String fileName = text.length() < 67 ? "" : text.substring(3, 67).trim();
        String result;
        if ("1".equals(op) && !fileName.isEmpty()) {
            store(fileName, text.substring(67));
            result = "ok";
        } else {
            result = "er不支持的文件操作：" + op;
        }
        out.write(flagged(result.getBytes(CHARSET)));
        return "file " + op + " " + fileName + " " + result;
    }
}
