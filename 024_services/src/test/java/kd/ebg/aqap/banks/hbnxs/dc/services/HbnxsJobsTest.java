/*
 * Runs the HBNXS_DC version end to end through BankJobs and checks the results against the ledger
 * that BankJobs exposes. Each test starts with the front proxy port set to the BankJobs port,
 * corporate number C0024 and payment holding off. The held-payments test turns holding on to see
 * transfers stay submitted until the ledger settles or rejects them. Payments are built by
 * payment() and carry PaymentImpl and QryPaymentImpl as their classes.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.Payment;

/**
 * The Hubei Rural Credit Union jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in (socket messages, statement file through the front-end proxy) on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper. Payments name their pay and query classes themselves.
 */
public class HbnxsJobsTest {
    private static final String PAYER = "82010000012345678";
    private static final String PAYEE = "82010000012345679";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("HBNXS_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("frontProxy_port", String.valueOf(jobs.port()), "CORP_NO", "C0024");
        // Holding is switched off before every test, so the held-payments test's setting does not
        // carry into the next test.
        jobs.ledger().setHoldPayments(false);
    }

    /** A payment from the payer, explained as 材料款, naming the bank's pay and query classes. */
    private static JSONObject payment(String id, String payee, String payeeName, boolean sameBank, String amount) {
        // sameBank marks whether the payee is in the same bank. The explanation and both class
        // names are added on top of the BankJobs payment.
        return BankJobs.payment(id, PAYER, "武汉江城建材有限公司", payee, payeeName, amount, sameBank).fluentPut("explanation", "材料款")
                .fluentPut("implClassName", PaymentImpl.class.getName()).fluentPut("queryImplClassName", QryPaymentImpl.class.getName());
    }

    private static ApiResult todaysDetail(String accNo) {
        // Start and end date are both today, so only today's entries are requested.
        String today = LocalDate.now().toString();
        return jobs.detail(accNo, "CNY", today, today);
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(PAYEE, balances.get(1).getBankAcnt().getAccNo());
        // The second balance belongs to the payee and must equal the ledger's balance for that
        // account.
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void transfersAreBookedAndARefusedOneIsLeftUnknown() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // States come back in payment order. P3, to an account the bank refuses, ends as UNKNOWN
        // rather than FAIL.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "UNKNOWN"), BankJobs.states(jobs.pay("pay",
                payment("P1", PAYEE, "襄阳汉江农资有限公司", true, "100.00"),
                payment("P2", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("P3", "9999999999", "不存在的公司", false, "50.00"))));
        // The payer loses exactly 100.00 + 200.00 = 300.00, so the refused 50.00 is not booked.
        assertEquals(0, before.subtract(new BigDecimal("300.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void heldTransfersAreQueriedOnceTheBankSettlesOrRefusesThem() {
        jobs.ledger().setHoldPayments(true);
        // With holding on, both transfers stay SUBMITED after the pay call.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), BankJobs.states(jobs.pay("pay",
                payment("H1", PAYEE, "襄阳汉江农资有限公司", true, "31.00"),
                payment("H2", "0200001109200012345", "北京华信科技有限公司", false, "32.00"))));
        for (Payment p : jobs.ledger().payments()) {
            // The held 31.00 transfer is settled and any other still-processing one is rejected.
            // The query then reports SUCCESS for H1 and UNKNOWN for the rejected H2.
            if (p.getStatus() == Payment.Status.PROCESSING && p.getAmount().compareTo(new BigDecimal("31.00")) == 0) {
                jobs.ledger().settle(p.getClientSerial());
            } else if (p.getStatus() == Payment.Status.PROCESSING) {
                jobs.ledger().reject(p.getClientSerial(), "收款行退回");
            }
        }
        assertEquals(Arrays.asList("SUCCESS", "UNKNOWN"), BankJobs.states(jobs.queryPay("queryPay", "H1", "H2")));
    }

    @Test
    public void todaysDetailComesFromTheStatementFileAndRefusesAnUnknownAccount() {
        jobs.pay("pay", payment("D1", PAYEE, "襄阳汉江农资有限公司", true, "123.45"));
        // The detail is read for the payee, so the newest entry is D1's credit from the payer.
        List<DetailInfo> details = ((DetailResponse) todaysDetail(PAYEE).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(PAYER, last.getOppAccNo());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getCreditAmount()));
        // The last entry's balance must equal the payee's ledger balance after D1.
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(last.getBalance()));
        // An unknown account number gives an unsuccessful ApiResult rather than an exception.
        assertFalse(todaysDetail("82010000099999999").isSuccess());
    }
}
