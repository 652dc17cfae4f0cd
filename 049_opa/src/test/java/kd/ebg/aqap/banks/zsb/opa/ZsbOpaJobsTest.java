/*
 * Exercises the ZSB_OPA balance, payment, payment-query and detail jobs end to end against a bank
 * service started once for the whole class. Each test first logs in with the service's address and
 * releases held payments. Payments go through a helper that names the bank's own pay and query
 * classes. The checks compare results with the bank's ledger and expect its error codes in
 * refusals: 10003 for an unknown account, 10007 for insufficient funds.
 */
package kd.ebg.aqap.banks.zsb.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.zsb.opa.services.payment.PayImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.QueryPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.Payment;

/**
 * The China Zheshang Bank open-platform jobs, from the web API entries and the scheduler's biz service
 * through the platform SDK to the bank's stand-in over HTTP, each bank call holding the front-end lock in
 * ZooKeeper.
 */
public class ZsbOpaJobsTest {
    private static final String PAYER = "3310010010120100001";
    private static final String PAYEE = "3310010010120100002";
    /**
     * Static and shared by every test, so ledger state such as earlier payments carries over
     * between tests.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once per class; stopBank releases it after the last test.
        jobs = BankJobs.start("ZSB_OPA");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Both the API address and the file address point at the port the started service chose.
        String address = "http://127.0.0.1:" + jobs.port();
        jobs.login("ip", address + "/api/", "fileurl", address + "/fgtw/", "openid", "ZSB0001", "appid", "APP0001",
                "appkey", "test-app-key", "waiting4Data", "0");
        // Reset before each test because the transfer-result test switches holding on.
        jobs.ledger().setHoldPayments(false);
    }

    /** A payment with no account names and no use, to the bank's pay and query classes. */
    private static List<PayStatus> pay(String detailSeqID, String payer, String payee, String amount, boolean sameBank) {
        // Cross-bank payments get a payee CNAPS code; same-bank ones get none. useCN is removed so
        // no use text is sent.
        return jobs.pay("pay", BankJobs.payment(detailSeqID, payer, null, payee, null, amount, sameBank)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("implClassName", PayImpl.class.getName())
                .fluentPut("queryImplClassName", QueryPayImpl.class.getName()).fluentRemove("useCN"));
    }

    @Test
    public void balanceOfTwoAccountsAndAnUnknownOneRefused() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        // compareTo is used so that balances differing only in scale, such as 10.0 and 10.00,
        // still count as equal.
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(PAYER, balances.get(0).getBankAcnt().getAccNo());
        // Balance reports an unknown account by throwing, while detail reports it through an
        // unsuccessful ApiResult.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "3310010010120199999"));
        assertTrue(e.getMessage(), e.getMessage().contains("10003"));
    }

    @Test
    public void paymentIsAcceptedOrRefusedForWantOfFunds() {
        // A payment the bank accepts comes back as SUBMITED at submit time; only a later query
        // reports SUCCESS.
        assertEquals("SUBMITED", pay("P1", PAYER, PAYEE, "10.00", true).get(0).getState());
        // PAYEE pays PAYER here, with an amount far above any balance, so the bank refuses it.
        PayStatus refused = pay("P2", PAYEE, PAYER, "99999999.00", true).get(0);
        assertEquals("FAIL", refused.getState());
        assertTrue(refused.getMessage(), refused.getMessage().contains("10007"));
    }

    @Test
    public void transferResultIsQueriedOnceTheBankHasSettledIt() {
        pay("Q1", PAYER, "0200001109200012345", "20.00", false);
        pay("Q2", PAYER, "9558800200100000001", "30.00", false);
        // Both cross-bank payments are expected to be settled by the time of the query, one
        // succeeding and one failing, with no holding in effect.
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "Q1").get(0).getState());
        assertEquals("FAIL", jobs.queryPay("queryPay", "Q2").get(0).getState());
        // From here the ledger keeps new payments pending, so Q3 stays in the processing state
        // until it is settled by hand.
        jobs.ledger().setHoldPayments(true);
        pay("Q3", PAYER, PAYEE, "40.00", true);
        assertEquals("SUBMITED", jobs.queryPay("queryPay", "Q3").get(0).getState());
        List<Payment> payments = jobs.ledger().payments();
        // The newest ledger payment is Q3, and it is settled by its client serial.
        jobs.ledger().settle(payments.get(payments.size() - 1).getClientSerial());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "Q3").get(0).getState());
    }

    @Test
    public void detailOfTodayAndOfAPastRange() {
        pay("D1", PAYER, PAYEE, "50.00", true);
        String today = LocalDate.now().toString();
        // D1 was just paid to PAYEE, so today's last entry for PAYEE has PAYER as its counterpart.
        List<DetailInfo> todays = ((DetailResponse) jobs.detail(PAYEE, today, today).getData()).getBody();
        assertEquals(PAYER, todays.get(todays.size() - 1).getOppAccNo());
        // The March range for PAYER is expected to hold exactly two entries, the second a debit of
        // 30000.00.
        List<DetailInfo> march = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, march.size());
        assertEquals(0, new BigDecimal("30000.00").compareTo(march.get(1).getDebitAmount()));
        assertEquals(0, ((DetailResponse) jobs.detail(PAYER, "2025-04-01", "2025-04-30").getData()).getBody().size());
        ApiResult unknown = jobs.detail("3310010010120199999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("10003"));
    }
}
