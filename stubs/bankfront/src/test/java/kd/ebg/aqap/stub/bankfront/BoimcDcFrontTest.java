// Checks the Bank of Inner Mongolia (007_dc) front-end stand-in over HTTP; written for this project.
package kd.ebg.aqap.stub.bankfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sends messages shaped like 007_dc's pack methods and reads the answers the way its parsers do. */
public class BoimcDcFrontTest {
    private static final String A1 = "100101201000001";
    private static final String A2 = "100101201000002";
    private static final String A3 = "100101201000003";
    private static final String ICBC = "0200001109200012345";

    private BankFrontServer server;

    @Before
    public void setUp() throws Exception {
        server = BankFrontServer.start(Ledger.loadDefault(), Collections.singletonMap("BOIMC_DC", 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void paymentMovesMoneyAndShowsInDetailBalanceAndStatus() throws Exception {
        Element ok = post("B2EBankInnerTransfer", transfer("B2EBankInnerTransfer", "P001", A1, A2,
                "呼和浩特金桥物流有限公司", "100.50", "KD1234567890AB"));
        assertEquals("000000", ok.getChild("Head").getChildText("IBSReturnCode"));
        assertEquals("000000", map(ok).getChildText("ReturnCode"));

        Element bal = map(post("B2EActBalQry", balance(A1)));
        assertEquals(A1, bal.getChildText("AcNo"));
        assertEquals("999899.50", bal.getChildText("Balance"));
        assertEquals("999899.50", bal.getChildText("AvailBal"));
        assertEquals("250100.50", map(post("B2EActBalQry", balance(A2))).getChildText("Balance"));

        String today = LocalDate.now().toString();
        Element det = map(post("B2EActTrsQryEASId", detail(A1, "2025-03-01", today)));
        assertEquals("000000", det.getChildText("ReturnCode"));
        @SuppressWarnings("unchecked")
        List<Element> records = det.getChild("List").getChildren();
        assertEquals(3, records.size());
        Element last = records.get(2);
        assertEquals("D", last.getChildText("DCFlag"));
        assertEquals("100.50", last.getChildText("Amount"));
        assertEquals("999899.50", last.getChildText("Balance"));
        assertEquals(A2, last.getChildText("PayeeAcNo"));
        assertEquals("KD1234567890AB", last.getChildText("EASId"));
        assertEquals(6, last.getChildText("TransTime").length());
        assertEquals("5K06", map(post("B2EActTrsQryEASId", detail(A3, "2025-03-01", today))).getChildText("ReturnCode"));

        Element st = map(post("B2ETrsResultQry", query("P001")));
        assertEquals("000000", st.getChildText("ReturnCode"));
        assertEquals("0", st.getChildText("TrsStateCode"));

        // Same ERPJnlNo again: refused, nothing moves.
        Element dup = map(post("B2EBankInnerTransfer", transfer("B2EBankInnerTransfer", "P001", A1, A2,
                "呼和浩特金桥物流有限公司", "1.00", "KD1234567891AB")));
        assertEquals("5K08", dup.getChildText("ReturnCode"));
        assertEquals("999899.50", server.ledger().account(A1).getBalance().toPlainString());
    }

    @Test
    public void refusedPaymentsAreRecordedAsFailed() throws Exception {
        Element poor = map(post("B2EBankInnerTransfer", transfer("B2EBankInnerTransfer", "P002", A3, A1,
                "内蒙古草原乳业有限公司", "5000.00", "KD2000000000")));
        assertEquals("5K03", poor.getChildText("ReturnCode"));
        Element st = map(post("B2ETrsResultQry", query("P002")));
        assertEquals("1", st.getChildText("TrsStateCode"));
        assertTrue(st.getChildText("ReturnMsg"), st.getChildText("ReturnMsg").contains("余额不足"));
        assertEquals("1200.00", server.ledger().account(A3).getBalance().toPlainString());

        assertEquals("5K02", map(post("B2ECrossBankTransfer", transfer("B2ECrossBankTransfer", "P003", A1,
                "6222000000000000", "无此人", "10.00", "KD3000000000"))).getChildText("ReturnCode"));
        assertEquals("5K02", map(post("B2EBankInnerTransfer", transfer("B2EBankInnerTransfer", "P004", A1, ICBC,
                "北京华信科技有限公司", "10.00", "KD4000000000"))).getChildText("ReturnCode"));
        assertEquals("1", map(post("B2ETrsResultQry", query("P004"))).getChildText("TrsStateCode"));
        assertEquals("5K07", map(post("B2ETrsResultQry", query("NOPE"))).getChildText("ReturnCode"));

        assertEquals("000000", map(post("B2ECrossBankTransfer", transfer("B2ECrossBankTransfer", "P005", A1, ICBC,
                "北京华信科技有限公司", "10.00", "KD5000000000"))).getChildText("ReturnCode"));
        assertEquals("500010.00", server.ledger().account(ICBC).getBalance().toPlainString());

        server.ledger().setHoldPayments(true);
        post("B2EBankInnerTransfer", transfer("B2EBankInnerTransfer", "P006", A2, A1,
                "内蒙古草原乳业有限公司", "20.00", "KD6000000000"));
        assertEquals("2", map(post("B2ETrsResultQry", query("P006"))).getChildText("TrsStateCode"));
        Element bal = map(post("B2EActBalQry", balance(A2)));
        assertEquals("250000.00", bal.getChildText("Balance"));
        assertEquals("249980.00", bal.getChildText("AvailBal"));

        Element head = post("B2EActBalQry", "<Message><Head><TrsCode>Nope</TrsCode></Head></Message>")
                .getChild("Head");
        assertEquals("999999", head.getChildText("IBSReturnCode"));
    }

    // ------------------------------------------------------------ messages as 007_dc packs them

    private static Element head(Element root, String trsCode) {
        Element head = XmlCodec.child(root, "Head");
        XmlCodec.add(head, "TrsCode", trsCode);
        XmlCodec.add(head, "ERPTrsTimestamp", "2025-03-06 10:00:00");
        return head;
    }

    private static String balance(String acNo) throws Exception {
        Element root = new Element("Message");
        head(root, "B2EActBalQry");
        XmlCodec.add(XmlCodec.child(XmlCodec.child(XmlCodec.child(root, "Body"), "List"), "Map"), "AcNo", acNo);
        return text(root);
    }

    private static String detail(String acNo, String begin, String end) throws Exception {
        Element root = new Element("Message");
        head(root, "B2EActTrsQryEASId");
        Element map = XmlCodec.child(XmlCodec.child(XmlCodec.child(root, "Body"), "List"), "Map");
        XmlCodec.add(map, "AcNo", acNo);
        XmlCodec.add(map, "BeginDate", begin);
        XmlCodec.add(map, "EndDate", end);
        return text(root);
    }

    private static String transfer(String trsCode, String jnl, String payer, String payee, String payeeName,
                                   String amount, String easId) throws Exception {
        Element root = new Element("Message");
        XmlCodec.add(head(root, trsCode), "ERPJnlNo", jnl);
        Element map = XmlCodec.child(XmlCodec.child(XmlCodec.child(root, "Body"), "List"), "Map");
        XmlCodec.add(map, "PayerAcNo", payer);
        if (trsCode.equals("B2ECrossBankTransfer")) {
            XmlCodec.add(map, "PayerAcName", "内蒙古草原乳业有限公司");
        }
        XmlCodec.add(map, "PayeeAcNo", payee);
        XmlCodec.add(map, "PayeeAcName", payeeName);
        if (trsCode.equals("B2ECrossBankTransfer")) {
            XmlCodec.add(map, "UnionDeptId", "102100000021");
            XmlCodec.add(map, "Currency", "CNY");
        }
        XmlCodec.add(map, "Amount", amount);
        XmlCodec.add(map, trsCode.equals("B2ECrossBankTransfer") ? "Priority" : "TransferObject", "0");
        XmlCodec.add(map, "Remark", "测试付款");
        XmlCodec.add(map, "EASId", easId);
        return text(root);
    }

    private static String query(String jnl) throws Exception {
        Element root = new Element("Message");
        head(root, "B2ETrsResultQry");
        Element body = XmlCodec.child(root, "Body");
        XmlCodec.add(body, "HistoryERPJnlNo", jnl);
        XmlCodec.add(body, "TransDate", LocalDate.now().toString());
        return text(root);
    }

    private static String text(Element root) throws Exception {
        return new String(XmlCodec.encode(root, "GBK"), "GBK");
    }

    private static Element map(Element answer) {
        return answer.getChild("Body").getChild("List").getChild("Map");
    }

    private Element post(String trsCode, String xml) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.port("BOIMC_DC") + "/eweb/" + trsCode
                + ".do?userPassword=x&SIGDATA=1");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "charset=GBK");
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes("GBK"));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        String answer = new String(buf.toByteArray(), "GBK");
        assertTrue(answer, answer.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?>"));
        return XmlCodec.parse(answer);
    }
}
