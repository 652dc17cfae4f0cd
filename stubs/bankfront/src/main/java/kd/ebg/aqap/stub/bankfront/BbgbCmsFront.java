// Stand-in for Guangxi Beibu Gulf Bank's front-end server (003_cms, "BBGB_CMS"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Guangxi Beibu Gulf Bank's CMS front-end server as 003_cms's packers and parsers expect it, on the
 * {@link ApFront} messages: a socket message is a 10-character GBK byte length, the flag "00" (plain) and the ap
 * XML without declaration; the answer is framed the same way. States (stat, of 200205 and of salary lines): 1
 * success, 3 failed, 2 processing. Statement lines (200110) carry 45 fields, the debit/credit flag D or C at 23.
 * A salary batch's file holds six fields per payee (ACNO|CCY|NAME|P_ID|AMT|SUMMARY|) one after the other; its
 * results (200201) carry 12 fields, the batch number last. The file comes through the {@link FileProxy} (GBK,
 * status code SUCCESS) on frontProxy_Port, set to the exchange port.
 */
public final class BbgbCmsFront extends ApFront {

    public static final String NAME = "BBGB_CMS";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "BBGB";

    private static final String[] DETAIL_FIELDS = new String[45];

    static {
        Arrays.fill(DETAIL_FIELDS, "");
        String[] used = {"1", "acno", "2", "cur_code", "3", "tr_acdt", "4", "tr_time", "5", "host_serial_no",
            "7", "acname", "8", "opp_acno", "10", "opp_acname", "11", "opp_bank_name", "23", "crdr_flag", "24", "amt",
            "25", "balance", "34", "summary", "35", "postscript", "43", "payamt", "44", "rcvamt"};
        for (int i = 0; i < used.length; i += 2) {
            DETAIL_FIELDS[Integer.parseInt(used[i])] = used[i + 1];
        }
    }

    private BbgbCmsFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, 10, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static BbgbCmsFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        BbgbCmsFront front = new BbgbCmsFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        StringBuilder summary = new StringBuilder();
        out.write(flagged(answer(readFrame(in, 10), summary)));
        return summary.toString();
    }

    @Override
    protected String state(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "1" : p.getStatus() == Payment.Status.FAILED ? "3" : "2";
    }

    @Override
    protected String crdrFlag(boolean debit) {
        return debit ? "D" : "C";
    }

    @Override
    protected String[] detailFields() {
        return DETAIL_FIELDS;
    }

    @Override
    protected String[] salaryResultFields() {
        return SALARY_RESULT_12;
    }

    @Override
    protected List<Map<String, String>> salaryLines(String file) {
        String[] fields = file.split("\\|", -1);
        List<Map<String, String>> lines = new ArrayList<>();
        for (int i = 0; i + 6 <= fields.length; i += 6) {
            Map<String, String> line = new LinkedHashMap<>();
            line.put("acno", fields[i].trim());
            line.put("cur_code", fields[i + 1].trim());
            line.put("acname", fields[i + 2].trim());
            line.put("p_id", fields[i + 3].trim());
            line.put("amt", fields[i + 4].trim());
            line.put("postscript", fields[i + 5].trim());
            lines.add(line);
        }
        return lines;
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        return FileProxy.answer(request, files, CHARSET, "SUCCESS");
    }
}
