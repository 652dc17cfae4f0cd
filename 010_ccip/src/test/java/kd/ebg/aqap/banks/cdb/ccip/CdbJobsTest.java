/*
 * Exercises the CDB_CCIP bank end to end through BankJobs, with one session per class. The login
 * and the supervised-account properties are set before each test. Payments are not routed, so the
 * pay helper names the payment and query classes on each row and chooses the supervised pair for
 * supervised payments. Tests cover balances, history balance, history and today's detail, and
 * ordinary and supervised transfers queried to success or failure, including a supervised payment
 * from an account that lacks the needed properties.
 */
package kd.ebg.aqap.banks.cdb.ccip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.ebg.aqap.banks.cdb.ccip.services.payment.CZPaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.CZQueryPaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The China Development Bank (CCIP) jobs, from the web API entries and the scheduler's biz services to the
 * bank's front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 * The bank has no payment routing: each payment names its pay and query classes; SUPERVISED is a
 * supervised (JG) account with its contract and branch numbers.
 */
public class CdbJobsTest {
    /**
     * PAYER sends ordinary transfers, and UNTOUCHED is read by the balance and detail checks.
     * SUPERVISED is the only account given the supervised-account properties.
     */
    private static final String PAYER = "11001020500058000011";
    private static final String UNTOUCHED = "11001020500058000022";
    private static final String SUPERVISED = "11001020500058000033";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("CDB_CCIP");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("CoustomerNo", "CDB110000000000001", "cusopr", "110000001", "cstid", "CDB11000001",
                "ccsttrid", "DT0001", "ccsttrnddid", "DT0001N01");
        // These three properties are set only for SUPERVISED; payment J3 relies on PAYER lacking
        // them.
        BankJobs.property(SUPERVISED, "CDB_CCIP_JGAC", "true");
        BankJobs.property(SUPERVISED, "CDB_CCIP_CPHYH", "CP110000033");
        BankJobs.property(SUPERVISED, "CDB_CCIP_JBJGBH", "JB1100");
    }

    private static List<PayStatus> pay(boolean supervised, String detailSeqID, String payer, String payee, String payeeName,
                                       boolean sameBank, String amount) {
        // The payer name follows the payer account, not the supervised flag, so J3 pays under
        // PAYER's name while using the supervised classes.
        String payerName = SUPERVISED.equals(payer) ? "北京城开棚户区改造建设有限公司" : "北京京开新能源投资有限公司";
        // Each row is its own batch, B- plus the detail id. implClassName and queryImplClassName
        // carry the names of the classes that submit the row and later query it.
        return jobs.pay("pay", BankJobs.payment(detailSeqID, payer, payerName, payee, payeeName, amount, sameBank)
                .fluentPut("batchSeqID", "B-" + detailSeqID).fluentPut("useCN", "工程款").fluentPut("explanation", "工程款")
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021")
                .fluentPut("implClassName", (supervised ? CZPaymentImpl.class : PaymentImpl.class).getName())
                .fluentPut("queryImplClassName", (supervised ? CZQueryPaymentImpl.class : QueryPaymentImpl.class).getName()));
    }

    private static List<DetailInfo> detail(String accNo, LocalDate from, LocalDate to) {
        return BankJobs.rows(jobs.detail(accNo, "CNY", from.toString(), to.toString()));
    }

    @Test
    public void balanceOfTwoAccountsAndOfAnAccountTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, UNTOUCHED);
        assertEquals(2, balances.size());
        assertEquals(0, new BigDecimal("300000.00").compareTo(balances.get(1).getCurrentBalance()));
        try {
            jobs.balance("balance", "11001020500058000099");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZZ0101"));
        }
    }

    @Test
    public void historyBalanceGivesEachDaysClosingBalance() {
        List<BalanceInfo> days = jobs.hisBalance("2025-03-04", "2025-03-06", PAYER);
        assertEquals(3, days.size());
        assertEquals(0, new BigDecimal("850000.00").compareTo(days.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("1050000.00").compareTo(days.get(1).getCurrentBalance()));
    }

    @Test
    public void historyDetailOverAPastRange() {
        List<DetailInfo> details = detail(UNTOUCHED, LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31));
        assertEquals(1, details.size());
        assertEquals(0, new BigDecimal("50000.00").compareTo(details.get(0).getCreditAmount()));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        // Pays to another bank first so that today's detail holds a known debit to find.
        pay(false, "T1", PAYER, "0200001109200012345", "北京华信科技有限公司", false, "345.67");
        List<DetailInfo> details = detail(PAYER, LocalDate.now(), LocalDate.now());
        assertTrue(details.stream().anyMatch(d -> new BigDecimal("345.67").compareTo(d.getDebitAmount()) == 0));
    }

    @Test
    public void transfersAreQueriedToSuccessOrFailure() {
        assertEquals("SUBMITED", pay(false, "P1", PAYER, "0200001109200012345", "北京华信科技有限公司", false, "100.00").get(0).getState());
        // P2's payee does not exist; its failure only shows in the query.
        pay(false, "P2", PAYER, "9999999999", "不存在的公司", false, "100.00");
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "P1").get(0).getState());
        assertEquals("FAIL", jobs.queryPay("queryPay", "P2").get(0).getState());
    }

    @Test
    public void supervisedAccountTransfersAreQueriedToSuccessOrFailure() {
        assertEquals("SUBMITED", pay(true, "J1", SUPERVISED, "0200001109200012345", "北京华信科技有限公司", false, "5000.00").get(0).getState());
        // J2 goes same-bank to PAYER for 9000000.00 and is expected to settle as FAIL.
        pay(true, "J2", SUPERVISED, PAYER, "北京京开新能源投资有限公司", true, "9000000.00");
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "J1").get(0).getState());
        assertEquals("FAIL", jobs.queryPay("queryPay", "J2").get(0).getState());
        // J3 uses the supervised classes for PAYER, which has no branch number set, so it fails at
        // submission with that message.
        PayStatus unconfigured = pay(true, "J3", PAYER, UNTOUCHED, "北京开元基础设施建设有限公司", true, "1.00").get(0);
        assertEquals("FAIL", unconfigured.getState());
        assertTrue(unconfigured.getMessage(), unconfigured.getMessage().contains("经办机构编号为空"));
    }
}
