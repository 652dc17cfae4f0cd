/*
 * Drives the TCCB bank jobs end to end through bank listing, account detail and payment calls,
 * checking results against ledger balances and bank messages. The bank is started once for the
 * class and logged in before each test. The pay helper sends every payment from the same payer
 * account, so all tests share that account's history and the payee's running balance.
 */
package kd.ebg.aqap.banks.tccb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.ListBankService;

/**
 * The TCCB jobs, from the web API entries to the bank's B2e front-end stand-in on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper. The bank has no payment status query.
 */
public class TccbJobsTest {
    /**
     * Payer of every payment and the account queried for detail, so tests that pay add rows to its
     * detail for today.
     */
    private static final String PAYER = "102501000012345601";
    private static final String PAYEE = "102501000012345602";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("TCCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Runs before each test and supplies the userID, userPassword and operatorID values under
        // the same names as the fields TPacker puts in the request header.
        jobs.login("userID", "TC0000123", "userPassword", "secret", "operatorID", "OP01");
    }

    /**
     * Sends one payment and returns its first status. The payee bank number is null for same-bank
     * payments and set only for cross-bank ones, where it fills the record's RecvBankNo.
     */
    private static PayStatus pay(String detailSeqID, String subBizType, String payee, String payeeName, boolean sameBank, String amount) {
        return jobs.pay("pay", BankJobs.payment(detailSeqID, PAYER, "天津海河物流有限公司", payee, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", "运费").fluentPut("explanation", "运费")
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021")).get(0);
    }

    @Test
    public void theBankIsListed() {
        ListBankResponse banks = (ListBankResponse) jobs.call(new ListBankService(), "listBank", null);
        assertTrue(banks.getBody().stream().anyMatch(b -> "TCCB_DC".equals(b.getBankVersionID())));
    }

    @Test
    public void historyDetailOverAPastRangeAndOfAnAccountTheBankDoesNotKeep() {
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "CNY", "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        // Uses compareTo rather than equals, so a difference in scale alone, such as 4500.0
        // against 4500.00, does not fail the check.
        assertEquals(0, new BigDecimal("4500.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals(0, new BigDecimal("600000.00").compareTo(details.get(1).getBalance()));
        // An account number the bank holds no records for must come back as a failed result whose
        // message carries AC01.
        ApiResult unknown = jobs.detail("102501000012345699", "CNY", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("AC01"));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        pay("T1", "pay", PAYEE, "天津滨海化工贸易有限公司", true, "56.78");
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "CNY", today, today).getData()).getBody();
        assertTrue(details.stream().anyMatch(d -> new BigDecimal("56.78").compareTo(d.getDebitAmount()) == 0));
    }

    @Test
    public void transfersWithinAndOutOfTheBankAreTakenAndARefusalIsLeftUnconfirmed() {
        BigDecimal before = jobs.ledger().account(PAYEE).getBalance();
        assertEquals("SUBMITED", pay("I1", "pay", PAYEE, "天津滨海化工贸易有限公司", true, "200.00").getState());
        assertEquals(0, before.add(new BigDecimal("200.00")).compareTo(jobs.ledger().account(PAYEE).getBalance()));
        assertEquals("SUBMITED", pay("O1", "pay", "0200001109200012345", "北京华信科技有限公司", false, "300.00").getState());
        // A refusal on a cross-bank transfer is expected to leave the state UNKNOWN rather than
        // FAIL, with TR02 in the message.
        PayStatus refused = pay("O2", "pay", "9999999999", "不存在的公司", false, "100.00");
        assertEquals("UNKNOWN", refused.getState());
        assertTrue(refused.getMessage(), refused.getMessage().contains("TR02"));
        // The salary sub type is expected to end as FAIL, while the capital allocation test below
        // expects its sub type to be submitted.
        assertEquals("FAIL", pay("S1", "pay_for_salary", PAYEE, "天津滨海化工贸易有限公司", true, "1.00").getState());
    }

    @Test
    public void aCapitalAllocationIsSentLikeAPayment() {
        BigDecimal before = jobs.ledger().account(PAYEE).getBalance();
        assertEquals("SUBMITED", pay("C1", "pay_for_capital_allocation", PAYEE, "天津滨海化工贸易有限公司", true, "70.00").getState());
        assertEquals(0, before.add(new BigDecimal("70.00")).compareTo(jobs.ledger().account(PAYEE).getBalance()));
    }
}
