package kd.ebg.aqap.banks.crcb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Chongqing Rural Commercial Bank jobs, from the web API entries and the scheduler's biz services to
 * the bank's front-end stand-in (a sign-on per message, every message signed by the signing service on the
 * same port) on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 */
public class CrcbJobsTest {
    /**
     * Payer used by every payment except W3, and the account for the detail queries; its seeded
     * history gives the past-range figures below.
     */
    private static final String PAYER = "0101012120010006688";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("CRCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("signPort", String.valueOf(jobs.port()), "cust_no", "CQ0001", "opno", "OP01", "ciph", "secret");
    }

    /**
     * One payment request with a fixed payer name, CNY currency and explanation. A cross-bank
     * payment gets a payee CNAPS code and a same-bank one a null code. subBizType selects an
     * ordinary transfer ("pay") or salary ("pay_for_salary").
     */
    private static JSONObject payment(String detailSeqID, String subBizType, String payer, String payeeAccNo, String payeeName,
                                      boolean sameBank, String amount) {
        return BankJobs.payment(detailSeqID, payer, "重庆山城机械制造有限公司", payeeAccNo, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("incomeCnaps", sameBank ? null : "105290000017")
                .fluentPut("isoCurrencyCode", "CNY").fluentPut("explanation", "三月款项");
    }

    private static List<DetailInfo> detail(String startDate, String endDate) {
        // Queries the payer's CNY detail for the inclusive date range and unwraps the rows.
        return BankJobs.rows(jobs.detail(PAYER, "CNY", startDate, endDate));
    }

    @Test
    public void balanceOfTwoAccounts() {
        // Two accounts in one call give two rows in request order; the second is checked against
        // the ledger.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "0101012120010006699");
        assertEquals(2, balances.size());
        assertEquals("0101012120010006699", balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, jobs.ledger().account("0101012120010006699").getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // An account the bank does not keep yields a null row rather than an exception.
        assertNull(jobs.balance("balance", "0101012120010009999").get(0));
    }

    @Test
    public void historyBalanceIsTheClosingBalanceOfThePastDay() {
        // One past day for both accounts; each row holds that day's closing balance.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-05", "2025-03-05", PAYER, "0101012120010006699");
        assertEquals(0, new BigDecimal("612000.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("78000.00").compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void companyTransfersAreQueriedToSuccessOrFailure() {
        // Three transfers: one same-bank, one cross-bank, and one same-bank to an account the
        // ledger does not hold. Only the first two send states are asserted.
        List<PayStatus> sent = jobs.pay("pay", payment("S1", "pay", PAYER, "0101012120010006699", "重庆两江仓储有限公司", true, "300.00"),
                payment("C1", "pay", PAYER, "31050162540000000123", "上海远航贸易有限公司", false, "200.00"),
                payment("S2", "pay", PAYER, "0101012120010009999", "不存在的公司", true, "10.00"));
        assertEquals("SUBMITED", sent.get(0).getState());
        assertEquals("SUBMITED", sent.get(1).getState());
        // The query settles S1 and C1 to success and S2 to failure.
        List<PayStatus> queried = jobs.queryPay("queryPay", "S1", "C1", "S2");
        assertEquals("SUCCESS", queried.get(0).getState());
        assertEquals("SUCCESS", queried.get(1).getState());
        assertEquals("FAIL", queried.get(2).getState());
        // 80200.00 after receiving 200.00 implies the cross-bank payee starts at 80000.00.
        assertEquals(0, new BigDecimal("80200.00").compareTo(jobs.ledger().account("31050162540000000123").getBalance()));
    }

    @Test
    public void salaryBatchIsQueriedPerPayeeAndAnUnknownBatchFails() {
        List<PayStatus> sent = jobs.pay("pay", payment("W1", "pay_for_salary", PAYER, "6214670110001234567", "陈伟", true, "1000.00"),
                payment("W2", "pay_for_salary", PAYER, "6214670110001234568", "刘洋", true, "900.00"));
        assertEquals("SUBMITED", sent.get(1).getState());
        // W1 is queried together with W2 but only the first result is read; W2 is then queried
        // alone.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS"),
                Arrays.asList(jobs.queryPay("queryPay", "W1", "W2").get(0).getState(), jobs.queryPay("queryPay", "W2").get(0).getState()));
        // 3400.00 after the 900.00 salary implies the second payee starts at 2500.00.
        assertEquals(0, new BigDecimal("3400.00").compareTo(jobs.ledger().account("6214670110001234568").getBalance()));
        // The payer here is an account the bank does not keep; the send state is not checked, only
        // the query result.
        jobs.pay("pay", payment("W3", "pay_for_salary", "0101012120010009999", "6214670110001234567", "陈伟", true, "50.00"));
        PayStatus refused = jobs.queryPay("queryPay", "W3").get(0);
        assertEquals("FAIL", refused.getState());
    }

    @Test
    public void foreignCurrencyIsRefusedBeforeSending() {
        JSONObject usd = payment("F1", "pay", PAYER, "0101012120010006699", "重庆两江仓储有限公司", true, "10.00");
        usd.put("isoCurrencyCode", "USD");
        // The currency check refuses the payment before sending, and the refusal text is in the
        // returned message.
        PayStatus status = jobs.pay("pay", usd).get(0);
        assertEquals("FAIL", status.getState());
        assertTrue(status.getMessage(), status.getMessage().contains("只支持人民币"));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        jobs.pay("pay", payment("T1", "pay", PAYER, "0101012120010006699", "重庆两江仓储有限公司", true, "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = detail(today, today);
        // The last row for today is taken as this payment, so it must be the payer's latest detail
        // row today.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
        assertTrue(last.getUseCn(), last.getUseCn().contains("三月款项"));
    }

    @Test
    public void historyDetailOverAPastRange() {
        // The past range gives two rows in order: a credit, then a debit to the second account.
        List<DetailInfo> details = detail("2025-03-01", "2025-03-31");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("80000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("12000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals("0101012120010006699", details.get(1).getOppAccNo());
    }
}
