/*
 * Runs the payment, payment query, detail and balance jobs end to end. BankJobs starts the
 * OCBCSG_DC bank, the SFTP front supplies a PGP key pair made once per class, and login passes the
 * SFTP paths and keys before each test. Before each test an enabled login and one SGD and one USD
 * account are saved. Payments are checked in two steps: pay must return UNKNOWN, and a later query
 * must give the final state. The balance test runs OCBCSgBizJob directly and polls, because its
 * handlers finish on another thread.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.banks.ocbcsg.dc.services.OCBCSgBizJob;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.SftpFront;

/**
 * The OCBC Singapore jobs, from the web API entries, the bank's scheduled file job and the scheduler's biz service
 * to the bank's SFTP stand-in on a loopback port (PGP files, key pair made here), each bank call holding the
 * front-end lock in ZooKeeper.
 */
public class OcbcSgJobsTest {
    /**
     * payment uses SGD for giro and USD for the other products, so GIRO rows are read from the SGD
     * account and IFT/TT rows from the USD account.
     */
    private static final String SGD = "501234567001";
    private static final String USD = "501234567002";
    private static final String PAYMENT = "kd.ebg.aqap.banks.ocbcsg.dc.services.payment.";
    /**
     * Index 0 is passed as the customer private key and index 1 as the bank public key. Both
     * belong to a key pair made with the password test-pass.
     */
    private static String[] pgpKey;
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Points OcbcUtil's work directories at a fresh temporary directory, so test runs do not
        // share files.
        System.setProperty("ebg.ocbcsg.workdir", Files.createTempDirectory("ocbcsg-jobs").toString());
        pgpKey = SftpFront.newPgpKey("test-pass");
        jobs = BankJobs.start("OCBCSG_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Keys and values are passed in pairs. The private key password matches the one given to
        // newPgpKey.
        jobs.login("ebg_ftp_user_name", "corp", "ebg_ftp_password", "secret", "ftp_upload_path", "/upload",
                "ftp_download_path", "/download", "ocbcsg_pgp_publickey", pgpKey[1], "ocbcsg_custom_pgp_prikey", pgpKey[0],
                "ocbcsg_custom_pgp_prikey_pd", "test-pass");
        // the scheduled job takes the enabled logins
        BankJobs.save("aqap_bank_login", "number", BankJobs.LOGIN, "custom_id", BankJobs.TENANT, "bank_version", "OCBCSG_DC", "enable", "1");
        BankJobs.save("aqap_bank_acnt", "acc_no", SGD, "custom_id", BankJobs.TENANT, "currency", "SGD");
        BankJobs.save("aqap_bank_acnt", "acc_no", USD, "custom_id", BankJobs.TENANT, "currency", "USD");
    }

    private static JSONObject payment(String detailSeqID, String product, String payeeAccNo, String payeeName, String amount) {
        // Only giro uses SGD, which GIRO's match requires; ift and tt use USD.
        boolean giro = "giro".equals(product);
        return BankJobs.payment(detailSeqID, giro ? SGD : USD, "Lion City Trading Pte Ltd", payeeAccNo, payeeName, amount, false)
                .fluentPut("implClassName", PAYMENT + product + ".PayImpl").fluentPut("queryImplClassName", PAYMENT + "QueryPayImpl")
                .fluentPut("currency", giro ? "SGD" : "USD").fluentPut("explanation", "INVOICE 42").fluentPut("incomeBankName", "payee bank")
                .fluentPut("incomeSwiftCode", "OCBCSGSG").fluentPut("incomeCountry", "SG");
    }

    private static List<DetailInfo> detail(String accNo, LocalDate start, LocalDate end) {
        return BankJobs.rows(jobs.detail(accNo, start.toString(), end.toString()));
    }

    @Test
    public void eachProductIsUploadedAndItsAcknowledgementReadToSuccess() {
        List<PayStatus> sent = jobs.pay("overseaPay", payment("G1", "giro", "501234567101", "Merlion Logistics Pte Ltd", "100.00"),
                payment("I1", "ift", "501234567202", "Marina Bay Supplies Pte Ltd", "200.00"),
                payment("T1", "tt", "1762300188", "上海星河贸易有限公司", "300.00"));
        for (PayStatus status : sent) {
            // Right after sending, every product must be UNKNOWN, because an upload alone does not
            // confirm a payment.
            assertEquals(status.getMessage(), "UNKNOWN", status.getState());
        }
        // Each of the three payments must query as SUCCESS once its acknowledgement is read.
        for (PayStatus status : jobs.queryPay("queryOverseaPay", "G1", "I1", "T1")) {
            assertEquals(status.getMessage(), "SUCCESS", status.getState());
        }
    }

    @Test
    public void paymentToAnUnknownAccountIsAcknowledgedRejected() {
        jobs.pay("overseaPay", payment("U1", "tt", "9988776655", "Unknown Trading Co", "100.00"));
        // The payee account 9988776655 is expected to be rejected, and the query must report FAIL.
        assertEquals("FAIL", jobs.queryPay("queryOverseaPay", "U1").get(0).getState());
    }

    @Test
    public void todayDetailReadsTheIntradayStatementAsItIsNow() {
        for (String amount : new String[]{"12.34", "56.78"}) {
            // A same-day detail query follows each payment, so the newest row must be this
            // payment's debit. The second pass shows the intraday statement is read again, not
            // taken from the earlier copy.
            jobs.pay("overseaPay", payment("D" + amount, "ift", "501234567202", "Marina Bay Supplies Pte Ltd", amount));
            List<DetailInfo> details = detail(USD, LocalDate.now(), LocalDate.now());
            assertEquals(0, new BigDecimal(amount).compareTo(details.get(details.size() - 1).getDebitAmount()));
        }
    }

    @Test
    public void historyDetailReadsTheEndOfDayStatements() {
        // A fixed past range must give two rows, with the second debiting 4200.50.
        List<DetailInfo> details = detail(SGD, LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 5));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("4200.50").compareTo(details.get(1).getDebitAmount()));
    }

    @Test
    public void balanceIsWhatTheScheduledJobWorkedOutFromTheStatements() throws Exception {
        jobs.pay("overseaPay", payment("B1", "giro", "501234567101", "Merlion Logistics Pte Ltd", "1000.00"));
        // Runs the scheduled job directly with the current request context and no parameters.
        new OCBCSgBizJob().execute(RequestContext.get(), new HashMap<>());
        // The expected figure is the SGD balance in the bank side's ledger after the 1000.00
        // payment.
        BigDecimal expected = jobs.ledger().account(SGD).getBalance();
        BalanceInfo balance = null;
        // the job's handlers run on the bank's thread pool
        for (int i = 0; i < 100 && (balance == null || balance.getCurrentBalance().compareTo(expected) != 0); i++) {
            Thread.sleep(100);
            try {
                balance = jobs.balance("balance", SGD).get(0);
            } catch (RuntimeException notYet) {
                balance = null;
            }
        }
        assertEquals(0, expected.compareTo(balance.getCurrentBalance()));
        assertEquals(LocalDate.now(), balance.getBalanceDateTime().toLocalDate());
    }
}
