/*
 * Runs the bank's pay, payment query, detail and balance jobs end to end through BankJobs. The
 * jobs are started once for the class. Before each test the setup logs in with SFTP credentials,
 * the KD_ file prefix and a PGP key pair made for the run, then saves one CNY and one USD account.
 * payment builds a request for one of the three method packages, ach, dft or cbft. It chooses the
 * USD account, overseaPay and payee country SG only for cbft, and sets urgent only for dft, which
 * is how getPaymentMethod tells CBFT, DFT and ACH apart.
 */
package kd.ebg.aqap.banks.citi.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.SftpFront;

/**
 * The Citibank jobs, from the web API entries and the scheduler's biz service to the bank's SFTP stand-in on a
 * loopback port (PGP files, key pair made here), each bank call holding the front-end lock in ZooKeeper.
 */
public class CitiJobsTest {
    private static final String CNY = "1762300101";
    private static final String USD = "1762300188";
    private static final String PAYMENT = "kd.ebg.aqap.banks.citi.dc.services.payment.";
    private static String[] pgpKey;
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // The pair is split by index: element 1 becomes the bank public key and element 0 the
        // customer private key, with test-pass as its password.
        pgpKey = SftpFront.newPgpKey("test-pass");
        jobs = BankJobs.start("CITI_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // With pay_file_name KD_, uploaded files are named KD_ plus the batch id with .xml.
        jobs.login("ebg_ftp_user_name", "corp", "ebg_ftp_password", "secret", "pay_file_name", "KD_",
                "citi_pgp_publickey", pgpKey[1], "citi_custom_pgp_prikey", pgpKey[0], "citi_custom_pgp_prikey_pd", "test-pass");
        BankJobs.save("aqap_bank_acnt", "acc_no", CNY, "custom_id", BankJobs.TENANT, "currency", "CNY");
        BankJobs.save("aqap_bank_acnt", "acc_no", USD, "custom_id", BankJobs.TENANT, "currency", "USD");
    }

    private static JSONObject payment(String detailSeqID, String method, String payeeAccNo, String payeeName, String amount) {
        // The method string is also the package name in implClassName, so ach, dft and cbft each
        // select their own PayImpl.
        boolean cbft = "cbft".equals(method);
        return BankJobs.payment(detailSeqID, cbft ? USD : CNY, "上海星河贸易有限公司", payeeAccNo, payeeName, amount, false)
                .fluentPut("implClassName", PAYMENT + method + ".PayImpl").fluentPut("queryImplClassName", PAYMENT + "querypay.QueryPayImpl")
                .fluentPut("subBizType", cbft ? "overseaPay" : "pay").fluentPut("urgent", "dft".equals(method))
                .fluentPut("currency", cbft ? "USD" : "CNY").fluentPut("payCurrency", "USD").fluentPut("actualAmount", new BigDecimal(amount))
                .fluentPut("payerFeeType", "03").fluentPut("incomeBankName", "payee bank").fluentPut("incomeCountry", cbft ? "SG" : "CN");
    }

    private static List<DetailInfo> detail(String accNo, LocalDate start, LocalDate end) {
        return BankJobs.rows(jobs.detail(accNo, start.toString(), end.toString()));
    }

    @Test
    public void eachPaymentMethodIsUploadedAndItsStatusReportReadToSuccess() {
        // Three methods go out in one call; each is expected to be UNKNOWN right after sending and
        // SUCCESS only after its status report is read through QueryPayImpl.
        List<PayStatus> sent = jobs.pay("overseaPay", payment("A1", "ach", "0200001109200012345", "北京华信科技有限公司", "100.00"),
                payment("D1", "dft", "1762300102", "上海星河物流有限公司", "200.00"),
                payment("B1", "cbft", "501234567202", "Marina Bay Supplies Pte Ltd", "300.00"));
        for (PayStatus status : sent) {
            assertEquals(status.getMessage(), "UNKNOWN", status.getState());
        }
        for (PayStatus status : jobs.queryPay("queryOverseaPay", "A1", "D1", "B1")) {
            assertEquals(status.getMessage(), "SUCCESS", status.getState());
        }
    }

    @Test
    public void paymentToAnUnknownAccountIsReportedRejectedAndOneWithoutCountryIsNotSent() {
        JSONObject noCountry = payment("N1", "ach", "0200001109200012345", "北京华信科技有限公司", "100.00");
        // A blank payee country makes this payment FAIL when it is sent, while the unknown-account
        // payment is sent as UNKNOWN and turns FAIL when queried.
        noCountry.put("incomeCountry", "");
        List<PayStatus> sent = jobs.pay("overseaPay", payment("U1", "ach", "6222020000000000", "不存在的公司", "100.00"), noCountry);
        assertEquals("UNKNOWN", sent.get(0).getState());
        assertEquals("FAIL", sent.get(1).getState());
        assertEquals("FAIL", jobs.queryPay("queryOverseaPay", "U1").get(0).getState());
    }

    @Test
    public void todayDetailShowsAPaymentAsDebitPointingBackToIt() {
        jobs.pay("overseaPay", payment("T1", "ach", "0200001109200012345", "北京华信科技有限公司", "123.45"));
        List<DetailInfo> details = detail(CNY, LocalDate.now(), LocalDate.now());
        // Takes the last row of today's detail as the one produced by the payment just made.
        DetailInfo last = details.get(details.size() - 1);
        // compareTo ignores scale, so 123.450 would also match 123.45.
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
        assertEquals("0200001109200012345", last.getOppAccNo());
        assertTrue(last.getPayBankDetailSeqID() != null && !last.getPayBankDetailSeqID().isEmpty());
    }

    @Test
    public void historyDetailReadsOneStatementPerDayOfTheRange() {
        // Expects exactly two rows over the six days: the first is a credit of 120000.00 and the
        // second is dated the fifth day of the range.
        List<DetailInfo> details = detail(CNY, LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 6));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("120000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("2025-03-05", details.get(1).getTransDate().toString());
    }

    @Test
    public void balanceIsTheClosingBalanceOfTheLatestStatementRead() {
        // Today's statements for both accounts are read first, so the balance query has a latest
        // statement for each.
        detail(CNY, LocalDate.now(), LocalDate.now());
        detail(USD, LocalDate.now(), LocalDate.now());
        List<BalanceInfo> balances = jobs.balance("balance", CNY, USD);
        assertEquals(2, balances.size());
        // The second balance row is USD; its current balance must equal the balance kept by the
        // ledger stub for that account.
        assertEquals(0, jobs.ledger().account(USD).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(LocalDate.now(), balances.get(0).getBalanceDateTime().toLocalDate());
    }
}
