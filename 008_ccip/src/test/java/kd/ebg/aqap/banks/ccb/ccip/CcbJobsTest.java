/*
 * Exercises the CCB_CCIP bank end to end through BankJobs. One bank session starts before all
 * tests and stops after them, and the login, the approval flag and PAYER's entrusted project id
 * are set again before each test. The ledger lives for the whole class, so tests that move money
 * read a balance first and assert the difference. Tests cover deposit moves, single, batch and
 * historical balances, history and today's detail, approval transfers, capital allocation and
 * payroll batches; refusals are expected as a RuntimeException whose message carries a bank code
 * or text.
 */
package kd.ebg.aqap.banks.ccb.ccip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.CurAndFixedInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The China Construction Bank (CCIP) jobs, from the web API entries and the scheduler's biz services to the
 * bank's front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 * The login sends "pay" to the approval transfer (CCB_CCIP_IS_AUTHORITY); PAYER has a payroll project.
 */
public class CcbJobsTest {
    /**
     * PAYER pays and owns the deposit moves, and OTHER receives transfers. UNTOUCHED is only read
     * by the balance tests, and FIXED and NOTICE are the deposit accounts on the other side of
     * PAYER's current account.
     */
    private static final String PAYER = "31050162540000000456";
    private static final String OTHER = "31050162540000000789";
    private static final String UNTOUCHED = "31050162540000000123";
    private static final String FIXED = "31050162540000000461";
    private static final String NOTICE = "31050162540000000462";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("CCB_CCIP");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // front_proxy_port points the bank calls at the port the running session listens on, which
        // is only known after start.
        jobs.login("custid", "CCB310000000000000000000000001", "cusopr", "310000001", "cusname", "王芳",
                "front_proxy_port", String.valueOf(jobs.port()));
        BankJobs.property(BankJobs.LOGIN, "CCB_CCIP_IS_AUTHORITY", "true");
        // Only PAYER gets a project id; the payroll test relies on OTHER lacking one so that its
        // row is refused.
        BankJobs.property(PAYER, "CCB_CCIP_ENTRST_PRJ_ID", "P310000001");
    }

    private static JSONObject payment(String detailSeqID, String subBizType, String payer, String payee, String payeeName,
                                      boolean sameBank, String amount) {
        // incomeCnaps is set only for other-bank payees; a same-bank payment carries null for it.
        return BankJobs.payment(detailSeqID, payer, "上海申江机电设备有限公司", payee, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("incomeCnaps", sameBank ? null : "102100000021");
    }

    private static List<DetailInfo> detail(String accNo, LocalDate from, LocalDate to) {
        // Dates go out as ISO yyyy-MM-dd text from LocalDate.toString, in CNY only.
        return BankJobs.rows(jobs.detail(accNo, "CNY", from.toString(), to.toString()));
    }

    /** One deposit movement of PAYER's current account and its deposit account, under the journal number. */
    private static CurAndFixedInfo deposit(String journal, String depositAccNo, String amount, String term) {
        CurAndFixedInfo info = new CurAndFixedInfo();
        // Batch and detail sequence ids share the journal number, so each deposit move is one row
        // in its own batch.
        info.setBatchSeqId(journal);
        info.setDetailSeqId(journal);
        info.setAccNo(PAYER);
        info.setFixedAccNo(depositAccNo);
        info.setCurrency("CNY");
        info.setAmount(amount);
        info.setDepositTermValue(term);
        info.setTranDate(LocalDateTime.now());
        return info;
    }

    private static BigDecimal balanceOf(String accNo) {
        return jobs.ledger().account(accNo).getBalance();
    }

    @Test
    public void eachDepositKindReachesItsOwnRequestAndMovesMoney() {
        // Baselines are read first because the ledger is shared by the whole class and is not
        // reset between tests.
        BigDecimal fixed = balanceOf(FIXED);
        BigDecimal notice = balanceOf(NOTICE);
        CurAndFixedInfo toFixed = deposit("DP1", FIXED, "1000.00", "03");
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "cur2fixed", toFixed));
        assertEquals("SUCCESS", jobs.deposits("queryCurrentAndFixed", "cur2fixed", toFixed));
        // The query fills the end date as yyyyMMdd text; term 03 is one year, so the date must
        // equal today plus one year with the dashes removed.
        assertEquals(LocalDate.now().plusYears(1).toString().replace("-", ""), toFixed.getEndDate());
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "fixed2cur", deposit("DP2", FIXED, "400.00", null)));
        // 1000.00 in and 400.00 back out leave the fixed account 600.00 above its baseline.
        assertEquals(0, fixed.add(new BigDecimal("600.00")).compareTo(balanceOf(FIXED)));
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "cur2notice", deposit("DP3", NOTICE, "500.00", "02")));
        CurAndFixedInfo noticed = deposit("DP4", NOTICE, "300.00", null);
        // Without a notify id this call only registers a notice and hands back its id, so the
        // check below still shows the full 500.00.
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "notice2cur", noticed));
        assertEquals(0, notice.add(new BigDecimal("500.00")).compareTo(balanceOf(NOTICE)));
        CurAndFixedInfo draw = deposit("DP5", NOTICE, "300.00", null);
        // Reusing the id makes this call draw the 300.00, which leaves 500.00 minus 300.00, or
        // 200.00, above the baseline.
        draw.setNotifyId(noticed.getNotifyId());
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "notice2cur", draw));
        assertEquals(0, notice.add(new BigDecimal("200.00")).compareTo(balanceOf(NOTICE)));
        try {
            // Term 09 has no entry in PriCafUtil's table, so the move must be refused with the
            // unsupported-term message.
            jobs.deposits("currentAndFixed", "cur2fixed", deposit("DP6", FIXED, "1.00", "09"));
            fail("term without a bank code");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不支持的存期"));
        }
    }

    @Test
    public void balanceOfTwoAccountsAndOfAnAccountTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", OTHER, UNTOUCHED);
        assertEquals(2, balances.size());
        // Results come back in request order, so index 1 is UNTOUCHED.
        assertEquals(UNTOUCHED, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, new BigDecimal("80000.00").compareTo(balances.get(1).getAvailableBalance()));
        try {
            // An account the bank does not keep fails the whole call with bank code ZZ0101.
            jobs.balance("balance", "31050162540000000999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZZ0101"));
        }
    }

    @Test
    public void batchBalanceOfThreeAccountsInOneRequest() {
        List<BalanceInfo> balances = jobs.balance("batchBalance", PAYER, OTHER, UNTOUCHED);
        assertEquals(3, balances.size());
        assertEquals(OTHER, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, new BigDecimal("80000.00").compareTo(balances.get(2).getCurrentBalance()));
    }

    @Test
    public void historyBalanceGivesEachDaysClosingBalanceAndRefusesAFutureRange() {
        List<BalanceInfo> days = jobs.hisBalance("2025-03-03", "2025-03-05", PAYER);
        // The range is inclusive, so three days give three entries.
        assertEquals(3, days.size());
        assertEquals(0, new BigDecimal("508000.00").compareTo(days.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("500000.00").compareTo(days.get(1).getCurrentBalance()));
        try {
            // A range wholly in the future is refused with ZZ0102.
            jobs.hisBalance("2099-01-01", "2099-01-02", PAYER);
            fail("future range");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZZ0102"));
        }
    }

    @Test
    public void historyDetailOverAPastRange() {
        List<DetailInfo> details = detail(PAYER, LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("60000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("500000.00").compareTo(details.get(1).getBalance()));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        jobs.pay("pay", payment("T1", "pay_for_capital_allocation", PAYER, OTHER, "上海浦东建材有限公司", true, "123.45"));
        List<DetailInfo> details = detail(PAYER, LocalDate.now(), LocalDate.now());
        // The payment is found by its debit amount; get() fails the test if no line matches.
        DetailInfo paid = details.stream().filter(d -> new BigDecimal("123.45").compareTo(d.getDebitAmount()) == 0).findFirst().get();
        // the line points back to the payment whose client serial ("KD_" + detail number) booked it
        assertTrue(jobs.ledger().payments().stream().anyMatch(p -> ("KD_" + paid.getPayBankDetailSeqID()).equals(p.getClientSerial())));
    }

    @Test
    public void approvalTransfersAreQueriedToSuccessOrFailure() {
        BigDecimal before = jobs.ledger().account(OTHER).getBalance();
        // A2 names a payee that does not exist at another bank; its failure is checked through the
        // query, not at submission.
        List<PayStatus> sent = jobs.pay("pay", payment("A1", "pay", PAYER, OTHER, "上海浦东建材有限公司", true, "300.00"),
                payment("A2", "pay", PAYER, "9999999999", "不存在的公司", false, "100.00"));
        assertEquals("SUBMITED", sent.get(0).getState());
        List<PayStatus> settled = jobs.queryPay("queryPay", "A1", "A2");
        assertEquals("SUCCESS", settled.get(0).getState());
        assertEquals("FAIL", settled.get(1).getState());
        assertEquals(0, before.add(new BigDecimal("300.00")).compareTo(jobs.ledger().account(OTHER).getBalance()));
    }

    @Test
    public void capitalAllocationGoesAsACompanyTransfer() {
        // Capital allocation is submitted and then queried to success in the same way as an
        // ordinary transfer.
        assertEquals("SUBMITED",
                jobs.pay("pay", payment("C1", "pay_for_capital_allocation", PAYER, OTHER, "上海浦东建材有限公司", true, "200.00")).get(0).getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "C1").get(0).getState());
    }

    @Test
    public void payrollRowsGoAsOneUploadedBatchAndAPayerWithoutProjectIsRefused() {
        // S1 and S2 come from PAYER, while S3 comes from OTHER, which has no entrusted project id.
        List<PayStatus> sent = jobs.pay("pay", payment("S1", "pay_for_salary", PAYER, "6217001210012345678", "张伟", true, "800.00"),
                payment("S2", "pay_for_salary", PAYER, "6217001210087654321", "李娜", true, "750.00"),
                payment("S3", "pay_for_salary", OTHER, "6217001210012345678", "张伟", true, "10.00"));
        assertEquals("SUBMITED", sent.get(1).getState());
        // S3 is refused at submission with a message naming the missing project number, while the
        // PAYER rows go on.
        assertEquals("FAIL", sent.get(2).getState());
        assertTrue(sent.get(2).getMessage(), sent.get(2).getMessage().contains("委托项目编号"));
        List<PayStatus> settled = jobs.queryPay("queryPay", "S1", "S2");
        assertEquals("SUCCESS", settled.get(0).getState());
        assertEquals("SUCCESS", settled.get(1).getState());
    }
}
