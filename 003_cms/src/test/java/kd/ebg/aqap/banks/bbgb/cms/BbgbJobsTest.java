/*
 * Runs the bank's jobs end to end against the BankJobs harness. It checks a balance query, how
 * each payment kind is routed and fails, held payments later settled or refused, and today's and
 * history detail queries. The harness starts once for the class and is shared by all tests, so its
 * ledger carries over between them. Tests therefore compare against values read at their own start
 * or against fixed bookings. Before each test, the proxy port login setting and the hold flag are
 * reset, because one test turns holding on.
 */
package kd.ebg.aqap.banks.bbgb.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation.AllocPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.salary.SalPaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.Payment;

/**
 * The Guangxi Beibu Gulf Bank jobs, from the web API entries and the scheduler's biz service to the bank's CMS
 * front-end stand-in (socket messages, salary file through the front-end proxy) on a loopback port, each bank
 * call holding the front-end lock in ZooKeeper. The bank's PretreatmentImpl routes each payment.
 */
public class BbgbJobsTest {
    private static final String PAYER = "800100100012345";
    private static final String PAYEE = "800100100012346";
    private static final String WORKER = "6230580000000012345";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once for the whole class and stopped after the last test, so every test shares
        // one harness and ledger.
        jobs = BankJobs.start("BBGB_CMS");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Points frontProxy_Port at the harness's own port, so proxy traffic such as the salary
        // file goes to the harness. It is reset before every test.
        jobs.login("frontProxy_Port", String.valueOf(jobs.port()));
        // Turned off here because heldPaymentsAreQueriedOnceTheBankSettlesOrRefusesThem turns it
        // on, and the flag would otherwise leak into later tests.
        jobs.ledger().setHoldPayments(false);
    }

    /** A payment from the payer, its use also its explanation. */
    private static JSONObject payment(String id, String subBizType, String useCn, String payee, String payeeName, boolean sameBank, String amount) {
        // The use text is also sent as the explanation, so both fields carry the same value.
        return BankJobs.payment(id, PAYER, "南宁北部湾港务物流有限公司", payee, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", useCn).fluentPut("explanation", useCn);
    }

    private static List<String> pay(JSONObject... payments) {
        // BankJobs.states reduces the result to one state string per payment, which the assertions
        // compare in the order the payments were given.
        return BankJobs.states(jobs.pay("pay", (Object[]) payments));
    }

    /** The payment as the platform keeps it. */
    private static String kept(String detailSeqID) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("aqap_bd_paymentinfo", "content",
                new QFilter[]{QFilter.of("detail_seq_id=?", detailSeqID)});
        // The last loaded row is used when several rows share the detail sequence id. No match
        // leaves an empty array, and the index then throws.
        return rows[rows.length - 1].getString("content");
    }

    @Test
    public void balanceOfTwoAccounts() {
        // Both accounts are queried in one call. The second result is compared with the ledger's
        // PAYEE available balance using compareTo, so scale differences do not matter.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account(PAYEE).getAvailableBalance().compareTo(balances.get(1).getAvailableBalance()));
    }

    @Test
    public void eachKindOfPaymentReachesItsClassAndMistakesFail() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // P2 goes to another bank account number. A2 differs from A1 only in its use text and
        // amount, so its FAIL comes from that use text under the allocation type.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED", "SUBMITED", "FAIL", "FAIL"), pay(
                payment("P1", "pay", "运费", PAYEE, "钦州临港贸易有限公司", true, "100.00"),
                payment("A1", "pay_for_capital_allocation", "资金下拨", PAYEE, "钦州临港贸易有限公司", true, "200.00"),
                payment("S1", "pay_for_salary", "工资", WORKER, "黄丽", true, "300.00"),
                payment("P2", "pay", "货款", "9999999999", "不存在的公司", false, "10.00"),
                payment("A2", "pay_for_capital_allocation", "货款", PAYEE, "钦州临港贸易有限公司", true, "20.00")));
        // The stored payment content names the implementation class each payment was routed to,
        // one per sub business type.
        assertTrue(kept("P1").contains("\"implClassName\":\"" + PaymentImpl.class.getName()));
        assertTrue(kept("A1").contains("\"implClassName\":\"" + AllocPaymentImpl.class.getName()));
        assertTrue(kept("S1").contains("\"implClassName\":\"" + SalPaymentImpl.class.getName()));
        // 600.00 is 100 + 200 + 300, the three submitted payments. The two failed payments must
        // leave the payer's balance untouched.
        assertEquals(0, before.subtract(new BigDecimal("600.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void heldPaymentsAreQueriedOnceTheBankSettlesOrRefusesThem() {
        // With holding on, the ledger keeps new payments PROCESSING until the test settles or
        // rejects them.
        jobs.ledger().setHoldPayments(true);
        pay(payment("Q1", "pay", "运费", PAYEE, "钦州临港贸易有限公司", true, "11.00"),
                payment("Q2", "pay", "运费", PAYEE, "钦州临港贸易有限公司", true, "12.00"),
                payment("Q3", "pay_for_capital_allocation", "资金上划", PAYEE, "钦州临港贸易有限公司", true, "13.00"),
                payment("Q4", "pay_for_capital_allocation", "资金上划", PAYEE, "钦州临港贸易有限公司", true, "14.00"),
                payment("Q5", "pay_for_salary", "工资", WORKER, "黄丽", true, "15.00"),
                payment("Q6", "pay_for_salary", "工资", WORKER, "黄丽", true, "16.00"));
        for (Payment p : jobs.ledger().payments()) {
            // Odd whole amounts settle and even ones are rejected: 11, 13 and 15 succeed, while
            // 12, 14 and 16 fail. That gives the alternating states asserted below, one pair per
            // payment kind.
            if (p.getStatus() == Payment.Status.PROCESSING && p.getAmount().intValue() % 2 == 1) {
                jobs.ledger().settle(p.getClientSerial());
            } else if (p.getStatus() == Payment.Status.PROCESSING) {
                jobs.ledger().reject(p.getClientSerial(), "收款人账户状态异常");
            }
        }
        assertEquals(Arrays.asList("SUCCESS", "FAIL", "SUCCESS", "FAIL", "SUCCESS", "FAIL"), BankJobs.states(
                jobs.queryPay("queryPay", "Q1", "Q2", "Q3", "Q4", "Q5", "Q6")));
    }

    @Test
    public void todaysDetailShowsASalaryLine() {
        pay(payment("T1", "pay_for_salary", "工资", WORKER, "黄丽", true, "123.45"));
        // LocalDate.toString gives ISO yyyy-MM-dd, the form jobs.detail takes for both dates.
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "CNY", today, today).getData()).getBody();
        // The salary line just paid is expected to be the last of today's details, debited 123.45
        // to the worker.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals("黄丽", last.getOppAccName());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
    }

    @Test
    public void historyDetailShowsTheBookedLinesAndRefusesAnUnknownAccount() {
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "CNY", "2025-03-01", "2025-03-31").getData()).getBody();
        // The booked history range must give exactly two lines: first a 50000.00 credit, then a
        // line whose counterparty is PAYEE.
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("50000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(PAYEE, details.get(1).getOppAccNo());
        // An unknown account makes the detail call report failure through isSuccess rather than
        // throw.
        assertFalse(jobs.detail("800100199999999", "CNY", "2025-03-01", "2025-03-31").isSuccess());
    }
}
