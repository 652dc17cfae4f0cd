/*
 * Exercises balance, same-bank and cross-bank payment, status query, rejection before sending, and
 * synchronous and async detail. All of it runs against one BankJobs instance started for the whole
 * class, with a plain login before each test. The pay() helper submits one payment and returns its
 * first status. Later status queries and detail rows are tied to the detail sequence ID passed to
 * it.
 */
package kd.ebg.aqap.banks.boimc.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.DetailService;

/**
 * The Bank of Inner Mongolia jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 */
public class BoimcJobsTest {
    private static final String PAYER = "100101201000001";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("BOIMC_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login();
    }

    /**
     * Cross-bank payments carry incomeCnaps 102100000021; same-bank ones send null for it.
     */
    private static PayStatus pay(String detailSeqID, String payeeAccNo, String payeeName, boolean sameBank, String amount) {
        return jobs.pay("pay", BankJobs.payment(detailSeqID, PAYER, "内蒙古草原乳业有限公司", payeeAccNo, payeeName, amount, sameBank)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021")).get(0);
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "100101201000003");
        assertEquals(2, balances.size());
        assertEquals("100101201000003", balances.get(1).getBankAcnt().getAccNo());
        // The fixed 1200.00 holds because no payment made in this class goes to account
        // 100101201000003.
        assertEquals(0, new BigDecimal("1200.00").compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void sameBankPaymentIsQueriedToSuccessAndMovesMoney() {
        // The starting balance is read from the bank query itself, since other tests may already
        // have debited the payer.
        BigDecimal before = jobs.balance("balance", PAYER).get(0).getCurrentBalance();
        assertEquals("SUBMITED", pay("S1", "100101201000002", "呼和浩特金桥物流有限公司", true, "300.00").getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "S1").get(0).getState());
        assertEquals(0, before.subtract(new BigDecimal("300.00")).compareTo(jobs.balance("balance", PAYER).get(0).getCurrentBalance()));
    }

    @Test
    public void crossBankPaymentIsQueriedToSuccess() {
        assertEquals("SUBMITED", pay("C1", "0200001109200012345", "北京华信科技有限公司", false, "200.00").getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "C1").get(0).getState());
    }

    @Test
    public void paymentToAnUnknownAccountIsReportedFailed() {
        // The submit status is not checked here; only the query result shows the failure.
        pay("U1", "9999999999", "不存在的公司", false, "100.00");
        assertEquals("FAIL", jobs.queryPay("queryPay", "U1").get(0).getState());
    }

    @Test
    public void emptyPayeeAccountIsRejectedBeforeSending() {
        // An empty payee account fails at once with the validation message, and the later query of
        // E1 also reports FAIL.
        PayStatus status = pay("E1", "", "呼和浩特金桥物流有限公司", true, "100.00");
        assertEquals("FAIL", status.getState());
        assertTrue(status.getMessage(), status.getMessage().contains("收款方账号不能为空"));
        assertEquals("FAIL", jobs.queryPay("queryPay", "E1").get(0).getState());
    }

    @Test
    public void detailOverADateRangeShowsThePayment() {
        pay("P1", "100101201000002", "呼和浩特金桥物流有限公司", true, "123.45");
        // The range runs from a fixed start through today, so it covers both the seeded rows and
        // the payment just made. The first row keeps its seeded date.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "CNY", "2025-03-01", LocalDate.now().toString()));
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
        assertEquals("2025-03-03", details.get(0).getTransDate().toString());
    }

    @Test
    public void asyncDetailKeepsTheRowsUnderTheRequestSequence() throws InterruptedException {
        Map<String, Object> body = new HashMap<>();
        body.put("accNo", PAYER);
        body.put("startDate", "2025-03-01");
        body.put("endDate", "2025-03-31");
        // With async set, the call returns a response whose body is null, and a worker thread
        // writes the rows later.
        body.put("async", true);
        EBHeader header = jobs.header("detail");
        header.setRequestSeqID("R1");
        assertTrue(((DetailResponse) BankJobs.call(new DetailService(), header, body)).getBody() == null);
        // Joins every thread alive at this moment whose name starts with detailAsync-, so the rows
        // are stored before they are read back.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("detailAsync-")) {
                thread.join();
            }
        }
        // Stored rows are found by biz_seq_id, which holds the request sequence R1 set on the
        // header above.
        DynamicObject[] rows = BusinessDataServiceHelper.load("aqap_bank_acnt_detail", "content", new QFilter[]{QFilter.of("biz_seq_id=?", "R1")});
        assertEquals(2, rows.length);
        assertTrue(rows[0].getString("content").contains("2025-03-03"));
    }
}
