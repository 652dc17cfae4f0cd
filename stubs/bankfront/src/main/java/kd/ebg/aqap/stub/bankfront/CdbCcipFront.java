// Stand-in for China Development Bank's cash-management front-end server (010_ccip, "CDB_CCIP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

/**
 * China Development Bank's CCIP front-end as 010_ccip uses it, on the codec of {@link CcipFront}. The
 * envelope's bankMsg is the Base64 of the Base64 of the UTF-8 Transaction, except for the sign-in
 * P1OPME001, which 010 sends and reads through 008's sign-in code (one Base64). Besides the shared jobs
 * it takes P1G015011, a transfer from a supervised (JG) account (BsnInf_Grp; answer Bsn_St_CD B1, taken),
 * and P1G015005, its state by BsnInf_Grp's CstPty_TxnSrlNo: Bsn_St_CD 00 booked, 01 refused, B0 in
 * process, 08 no such transfer (the codes 010's PaymentStateEnum reads). Other codes are this stand-in's
 * choice (see {@link CcipFront}).
 */
public final class CdbCcipFront extends CcipFront {

    public static final String NAME = "CDB_CCIP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "CDB";

    private CdbCcipFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
        on("P1G015011", this::fundTransfer);
        on("P1G015005", this::fundTransferState);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CdbCcipFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        CdbCcipFront front = new CdbCcipFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    String bankMsg(String sysTxCode, byte[] transaction) {
        return "P1OPME001".equals(sysTxCode) ? base64(transaction) : base64(utf8(base64(transaction)));
    }

    // ------------------------------------------------------------------ P1G015011 / P1G015005

    private Element fundTransfer(Element header, Element request) {
        Element g = request.getChild("BsnInf_Grp");
        String serial = XmlCodec.text(g, "CstPty_Py_Jrnl_No");
        String cnaps = XmlCodec.text(g, "RcvPrt_BnkCD");
        if (empty(XmlCodec.text(g, "CstPty_TxnSrlNo")) || empty(XmlCodec.text(g, "Hdl_InsID"))
                || empty(XmlCodec.text(g, "PdAr_ID"))) {
            return refused(E_FIELD, "缺少CstPty_TxnSrlNo、经办机构编号Hdl_InsID或产品合约号PdAr_ID");
        }
        return take(new TransferOrder(BANK_CODE, "01".equals(XmlCodec.text(g, "RcvPrt_BkCgyCd")), serial)
                .payer(XmlCodec.text(g, "Pyr_Cst_AccNo"), XmlCodec.text(g, "Pyr_AccNm"))
                .payee(XmlCodec.text(g, "RcvPrt_Cst_AccNo"), XmlCodec.text(g, "RcvPtAc_Nm"),
                        cnaps == null ? XmlCodec.text(g, "RcvPrt_DepBnk_No") : cnaps)
                .amount(decimal(XmlCodec.text(g, "Rqs_Amt")), XmlCodec.text(g, "TnCcy_Cd"))
                .text(XmlCodec.text(g, "Use_Nm"), XmlCodec.text(g, "CstPty_TxnSrlNo")), serial, "Bsn_St_CD", "B1");
    }

    /** The latest transfer of this bank whose CstPty_TxnSrlNo (kept as its reference) is the one asked for. */
    private Element fundTransferState(Element header, Element request) {
        String txnSerial = XmlCodec.text(request, "CstPty_TxnSrlNo");
        Payment found = null;
        List<Payment> list = payments();
        for (int i = list.size() - 1; i >= 0 && found == null && !empty(txnSerial); i--) {
            found = txnSerial.equals(list.get(i).getReference()) ? list.get(i) : null;
        }
        Element response = new Element("response");
        XmlCodec.add(response, "CstPty_TxnSrlNo", txnSerial);
        XmlCodec.add(response, "Bsn_St_CD", found == null ? "08" : found.getStatus() == Payment.Status.SUCCESS ? "00"
                : found.getStatus() == Payment.Status.FAILED ? "01" : "B0");
        XmlCodec.add(response, "Err_Inf", found == null ? "交易记录不存在" : found.getReason());
        return answer(response);
    }
}
