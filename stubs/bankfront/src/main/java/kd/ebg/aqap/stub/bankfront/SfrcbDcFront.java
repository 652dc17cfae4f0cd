// Stand-in for the SFRCB direct-link front-end server (040_dc, "SFRCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.List;

/**
 * Plays the SFRCB front-end server as 040_dc's packer and parser expect it: over plain TCP, one message per
 * connection, {@code CBE006|#} + {@code QLBankData/opReq(bsnCode, cstNo, reqTime, ReqParam(accountNo,
 * currencyType, beginDate, endDate, turnPageBgnPos, turnPageShowQnt, branchId, signDataStr, signData))} in
 * UTF-8; signDataStr must be {@code accountNo|currencyType|beginDate|endDate} and signData its signature
 * from the signing service (msg_id 1005, answered on the same port). The answer is the URL-encoded text
 * {@code code|message|#QLBankData/opRep/opResult(turnPageTotalQnt, list/row*)}, the connection then closed;
 * turnPageTotalQnt is the number of rows on the page (page turnPageBgnPos from 1, turnPageShowQnt rows).
 *
 * <p>Codes (the stand-in's choice but 0000, which the code checks): 0000 success, E001 unreadable message or
 * unknown business code, E002 bad field, E003 bad signature, E004 customer number missing, E005 not an
 * account of this bank.
 */
public final class SfrcbDcFront extends OpReqFront {

    public static final String NAME = "SFRCB_DC";
    public static final String BANK_CODE = "SFRCB";
    private static final String CHARSET = "UTF-8";

    private SfrcbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static SfrcbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new SfrcbDcFront(ledger, log), port);
    }

    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) throws Exception {
        String text = new String(request.body, CHARSET);
        int hash = text.indexOf("|#");
        String code = hash < 0 ? "" : text.substring(0, hash).trim();
        Element data;
        try {
            data = XmlCodec.parse(text.substring(hash + 2));
        } catch (Exception e) {
            data = null;
        }
        Element opReq = data == null ? null : data.getChild("opReq");
        Element param = opReq == null ? null : opReq.getChild("ReqParam");
        String answer;
        if (param == null || !"CBE006".equals(code) || !code.equals(text(opReq, "bsnCode"))) {
            answer = "E001|报文格式错误或不支持的业务编码：" + code + "|#";
        } else if (text(opReq, "cstNo").isEmpty()) {
            answer = "E004|客户号cstNo为空|#";
        } else {
            answer = statement(param);
        }
        return new HttpFront.Reply(200, "text/plain", URLEncoder.encode(answer, CHARSET).getBytes(CHARSET),
                code + " " + answer.substring(0, answer.indexOf("|#")));
    }

    private String statement(Element param) throws IOException {
        String accNo = text(param, "accountNo");
        String signed = accNo + "|" + text(param, "currencyType") + "|" + text(param, "beginDate") + "|" + text(param, "endDate");
        if (!signed.equals(text(param, "signDataStr")) || !FrontSign.sign(signed).equals(text(param, "signData"))) {
            return "E003|验签失败|#";
        }
        Account a = own(accNo);
        LocalDate begin = ymd(text(param, "beginDate"));
        LocalDate end = ymd(text(param, "endDate"));
        int page = number(text(param, "turnPageBgnPos"));
        int size = number(text(param, "turnPageShowQnt"));
        if (a == null) {
            return "E005|账号不存在或非本行账号：" + accNo + "|#";
        }
        if (begin == null || end == null || begin.isAfter(end) || page < 1 || size < 1) {
            return "E002|查询条件错误：日期应为yyyyMMdd且起始不晚于结束，页码与条数须大于0|#";
        }
        List<Transaction> found = ledger.transactions(accNo, begin, end);
        List<Transaction> rows = found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()));
        Element root = new Element("QLBankData");
        Element result = add(XmlCodec.child(XmlCodec.child(root, "opRep"), "opResult"), "turnPageTotalQnt", String.valueOf(rows.size()));
        Element list = XmlCodec.child(result, "list");
        for (Transaction t : rows) {
            add(XmlCodec.child(list, "row"), "currencyType", a.getCurrency(), "loanFlag", t.isDebit() ? "D" : "C",
                    "cadDebit", t.isDebit() ? amount(t.getAmount()) : "0.00", "cadCredit", t.isDebit() ? "0.00" : amount(t.getAmount()),
                    "balance", amount(t.getBalanceAfter()), "oppositeAccount", t.getOppAccNo(),
                    "oppositeAccountName", t.getOppAccName(), "transferDate", t.getDateTime().format(YMD), "remark", t.getReference(),
                    "hostSeqNb", t.getSerialNo(), "use", "", "comment", t.getExplanation());
        }
        return "0000|交易成功|#" + new String(XmlCodec.encode(root, CHARSET), CHARSET);
    }
}
