// Stand-in for Bank of Changsha's front-end server (004_dc, "BCS_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Plays Bank of Changsha's front-end server as 004_dc's packers and parsers expect it, on the {@link ApFront}
 * messages: a socket message is a 10-character GBK byte length (right-padded with spaces), the flag "00"
 * (plain) and the ap XML without declaration; the answer is a 10-digit length, "00" and the ap XML.
 * Statement lines (200110) carry 45 fields, read by position: account 1, currency 2, date 3, time 4, host
 * serial 5, account name 7, other side 8, 10 and 11, debit/credit flag 23, amount 24, balance 25, summary 34,
 * postscript 35, debit 43 and credit 44. An other-bank salary file names the payee's bank number OPPBANKNO.
 * Salary results (200201) carry 12 fields, the batch number last. Its file proxy (frontProxy_Port, set to the
 * exchange port) is the {@link FileProxy} in GBK, answered with body/rspPara/status/code BIZ_SUCCESS.
 */
public final class BcsDcFront extends ApFront {

    public static final String NAME = "BCS_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "BCS";

    private static final String[] DETAIL_FIELDS = new String[45];

    static {
        for (int i = 0; i < DETAIL_FIELDS.length; i++) {
            DETAIL_FIELDS[i] = "reserved" + i;
        }
        String[] used = {"1", "acno", "2", "cur_code", "3", "tr_acdt", "4", "tr_time", "5", "host_serial_no",
                "7", "acname", "8", "opp_acno", "10", "opp_acname", "11", "opp_bank_name", "23", "crdr_flag",
                "24", "amt", "25", "balance", "34", "summary", "35", "postscript", "43", "payamt", "44", "rcvamt"};
        for (int i = 0; i < used.length; i += 2) {
            DETAIL_FIELDS[Integer.parseInt(used[i])] = used[i + 1];
        }
    }

    private BcsDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 10, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static BcsDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new BcsDcFront(ledger, log), port);
    }

    @Override
    protected String[] detailFields() {
        return DETAIL_FIELDS.clone();
    }

    @Override
    protected String[] salaryResultFields() {
        return new String[]{"seqno", "acno", "cur_code", "acname", "cardflag", "amt", "postscript", "tr_acdt",
                "host_serial_no", "stat", "err_msg", "batch_no"};
    }

    /** The salary file's lines; a payee bank number under OPPBANKNO is read as the ledger's opp_bankno. */
    @Override
    protected List<Map<String, String>> salaryLines(String file) {
        List<Map<String, String>> lines = lines(file);
        for (Map<String, String> line : lines) {
            if (line.containsKey("oppbankno")) {
                line.put("opp_bankno", line.get("oppbankno"));
            }
        }
        return lines;
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        StringBuilder summary = new StringBuilder();
        out.write(flagged(answer(readFrame(in, 10), summary)));
        return summary.toString();
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        return FileProxy.answer(request, files, CHARSET, "BIZ_SUCCESS");
    }
}
