// Stand-in for China Construction Bank's cash-management front-end server (008_ccip, "CCB_CCIP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * China Construction Bank's CCIP front-end as 008_ccip uses it, on the codec of {@link CcipFront}
 * (bankMsg = Base64 of the UTF-8 Transaction). Besides the shared jobs it takes P1CMSETB0 (transfer
 * for approval, answered and queried like P1CMSET35), P1CMSETA9 (its results, like P1CMSET36), and the
 * payroll batch: the front-end proxy's {@code <frontProxyRequst>} of type upload stores the batch file
 * (answer bankMsg = Base64 of {@code SUCCESS|0000|msg|storedName}, or ERROR), P1CLP1051 pays its rows
 * (Msg_Smy = MD5 of the file's GBK bytes, TDnum and TAmt must agree with the rows; answer Vchr_St 400,
 * taken) and P1CLP1055 tells the batch's state by Txn_SN: Vchr_St 400 in process, 700 done, 800 all
 * refused, with one INST_GRP a row (SCSP_Txn_StCd 2 booked, 3 refused, 1 in process; Err_Rsn).
 * Codes not shown by 008's code are this stand-in's choice (see {@link CcipFront}).
 */
public final class CcbCcipFront extends CcipFront {

    public static final String NAME = "CCB_CCIP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "CCB";
    private static final Charset GBK = Charset.forName("GBK");

    /** Uploaded batch files by stored name. */
    private final Map<String, String> files = new ConcurrentHashMap<>();

    private CcbCcipFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
        on("P1CMSETB0", this::transfer);
        on("P1CMSETA9", this::transferResults);
        on("P1CLP1051", this::payBatch);
        on("P1CLP1055", this::batchResult);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CcbCcipFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        CcbCcipFront front = new CcbCcipFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    String bankMsg(String sysTxCode, byte[] transaction) {
        return base64(transaction);
    }

    /** The front-end proxy's file upload. */
    @Override
    Reply other(Element root) throws IOException {
        Element body = root.getChild("body");
        String type = XmlCodec.text(root.getChild("header"), "type");
        String name = XmlCodec.text(body, "fileName");
        String content = body == null || body.getChild("bankFile") == null ? null : body.getChild("bankFile").getText();
        if (!"frontProxyRequst".equals(root.getName()) || !"upload".equals(type)) {
            return super.other(root);
        }
        if (name == null || name.isEmpty() || content == null || content.isEmpty()) {
            return envelope("0000", "成功", base64(utf8("ERROR|" + E_FILE + "|缺少文件名或文件内容|")), "upload refused");
        }
        String stored = ledger.nextSerial() + "_" + name;
        files.put(stored, content);
        return envelope("0000", "成功", base64(utf8("SUCCESS|0000|上传成功|" + stored)), "upload " + stored);
    }

    // ------------------------------------------------------------------ P1CLP1051

    private Element payBatch(Element header, Element request) throws Exception {
        Element info = request.getChild("FILE_LIST_PACK") == null ? null
                : request.getChild("FILE_LIST_PACK").getChild("FILE_INFO");
        String content = files.get(String.valueOf(XmlCodec.text(info, "FILE_NAME")));
        if (content == null || !md5(content).equalsIgnoreCase(String.valueOf(XmlCodec.text(info, "Msg_Smy")))) {
            return refused(E_FILE, "文件不存在或文件摘要不符");
        }
        String batch = XmlCodec.text(request, "Txn_SN");
        String payer = XmlCodec.text(request, "EtrUnt_AccNo");
        String project = XmlCodec.text(request, "Entrst_Prj_ID");
        if (batch == null || batch.isEmpty() || project == null || project.isEmpty()) {
            return refused(E_FIELD, "缺少批次号Txn_SN或委托项目编号Entrst_Prj_ID");
        }
        if (own(payer) == null) {
            return refused(E_ACCOUNT, "委托单位账户不存在或非本行账户：" + payer);
        }
        if (ledger.payment(batch + "-1") != null) {
            return refused(E_DUPLICATE, "批次号重复：" + batch);
        }
        // Lines: a column heading, then 序号|账号|户名|金额|跨行标志(0本行,1他行)|联行号|多方协议号|摘要|备注|
        String[] lines = content.split("\n");
        List<String[]> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split("\\|", -1);
            BigDecimal amount = row.length < 9 ? null : decimal(row[3]);
            if (amount == null) {
                return refused(E_FILE, "文件第" + (i + 1) + "行格式错误");
            }
            rows.add(row);
            total = total.add(amount);
        }
        BigDecimal sum = decimal(XmlCodec.text(request, "TAmt"));
        if (!String.valueOf(rows.size()).equals(XmlCodec.text(request, "TDnum")) || sum == null || sum.compareTo(total) != 0) {
            return refused(E_FIELD, "总笔数TDnum或总金额TAmt与文件不符");
        }
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            ledger.transfer(new TransferOrder(BANK_CODE, "0".equals(row[4]), batch + "-" + (i + 1))
                    .payer(payer, null).payee(row[1], row[2], row[5])
                    .amount(decimal(row[3]), XmlCodec.text(request, "CCY_ID")).text(row[7], batch));
        }
        Element response = new Element("response");
        XmlCodec.add(response, "Txn_SN", batch);
        XmlCodec.add(response, "Vchr_St", "400");
        Element answer = answer(response);
        XmlCodec.add(answer.getChild("Transaction_Body"), "RDsc", "已受理，共" + rows.size() + "笔");
        return answer;
    }

    private static String md5(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(GBK))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ P1CLP1055

    private Element batchResult(Element header, Element request) {
        String batch = XmlCodec.text(request, "Txn_SN");
        Element response = new Element("response");
        int done = 0;
        int refused = 0;
        int n = 0;
        for (Payment p; (p = ledger.payment(batch + "-" + (n + 1))) != null; n++) {
            Element row = XmlCodec.child(response, "INST_GRP");
            XmlCodec.add(row, "TrdPCt_AccNo", p.getPayeeAccNo());
            XmlCodec.add(row, "TrdPCt_Nm", p.getPayeeName());
            XmlCodec.add(row, "SRP_TxnAmt", p.getAmount() == null ? "" : amount(p.getAmount()));
            XmlCodec.add(row, "SCSP_Smy_Dsc", p.getExplanation());
            String state = p.getStatus() == Payment.Status.SUCCESS ? "2" : p.getStatus() == Payment.Status.FAILED ? "3" : "1";
            XmlCodec.add(row, "SCSP_Txn_StCd", state);
            XmlCodec.add(row, "Err_Rsn", p.getReason());
            done += "2".equals(state) ? 1 : 0;
            refused += "3".equals(state) ? 1 : 0;
        }
        if (n == 0) {
            return refused(E_NO_BATCH, "批次不存在：" + batch);
        }
        response.addContent(0, new Element("Vchr_St").setText(done + refused < n ? "400" : refused == n ? "800" : "700"));
        response.addContent(0, new Element("Txn_SN").setText(batch));
        return answer(response);
    }
}
