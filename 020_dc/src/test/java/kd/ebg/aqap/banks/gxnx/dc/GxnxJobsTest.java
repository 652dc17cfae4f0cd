/*
 * Runs the bank's balance, payment, payment-query and detail jobs end to end through BankJobs
 * against its ledger. The bank is started once for the class and stopped after all tests. Before
 * each test it logs in with UserID and ErpNo. Because every test shares one running bank and
 * ledger, balances and detail counts are read before acting and compared as differences where
 * earlier tests could have changed them.
 */
package kd.ebg.aqap.banks.gxnx.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Guangxi Rural Credit Union jobs, from the web API entries and the scheduler's biz service to the
 * bank's front-end stand-in on a loopback TCP port, each bank call holding the front-end lock in ZooKeeper.
 * The bank's PretreatmentImpl routes each payment by its sub business type and payee bank.
 */
public class GxnxJobsTest {
    private static final String PAYER = "810010100000012301";
    private static final String OTHER = "810010100000012302";
    private static final String OTHER_NAME = "柳州桂中物流有限公司";
    /**
     * Shared by all tests; set in startBank and stopped once in stopBank.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("GXNX_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("UserID", "GX450100001", "ErpNo", "ERP001");
    }

    /** A payment from the payer with the payee's bank and clearing number, its use (货款, or 工资 for salary) also its explanation. */
    private static JSONObject payment(String id, String subBizType, String payee, String name, boolean sameBank, String amount) {
        // The use text depends only on subBizType: "pay" gives 货款, anything else gives 工资. The
        // same-bank flag picks both the payee bank name and the clearing number.
        String use = "pay".equals(subBizType) ? "货款" : "工资";
        return BankJobs.payment(id, PAYER, "南宁邕江糖业有限公司", payee, name, amount, sameBank).fluentPut("subBizType", subBizType)
                .fluentPut("useCN", use).fluentPut("explanation", use)
                .fluentPut("incomeBankName", sameBank ? "广西农村信用社南宁青秀支行" : "中国工商银行北京分行营业部")
                .fluentPut("incomeCnaps", sameBank ? "402611000015" : "102100000021");
    }

    @Test
    public void balanceOfTwoAccountsAndRefusalOfAnUnknownOne() {
        // Results keep the order of the requested accounts, so index 1 is OTHER. Its balance is
        // compared with compareTo, which ignores scale.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, OTHER);
        assertEquals(2, balances.size());
        assertEquals(OTHER, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, jobs.ledger().account(OTHER).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        try {
            // An account the ledger does not hold must make the job throw, with the bank code
            // GX0002 in the message.
            jobs.balance("balance", "810010100099999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("GX0002"));
        }
    }

    @Test
    public void sameAndOtherBankTransfersAreQueriedToTheirResults() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // Three transfers: same-bank to OTHER, other-bank, and same-bank to an unknown account.
        // The pay job itself only marks each one submitted.
        List<PayStatus> paid = jobs.pay("pay", payment("T1", "pay", OTHER, OTHER_NAME, true, "300.00"),
                payment("T2", "pay", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("T3", "pay", "810010100099999999", "不存在的公司", true, "100.00"));
        for (PayStatus status : paid) {
            assertEquals(status.getDetailSeqID(), "SUBMITED", status.getState());
        }
        // Querying settles them and the unknown payee fails. The payer ends 500.00 lower, which is
        // 300 + 200 from the two successes, so the failed 100 is not taken.
        assertEquals("{T1=SUCCESS, T2=SUCCESS, T3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "T1", "T2", "T3")).toString());
        assertEquals(0, before.subtract(new BigDecimal("500.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void salaryRowsComeBackInTheResultFileEachWithItsOwnResult() {
        // Salary rows go through the batch path. The unknown same-bank card of S3 fails on its own
        // while S1 and S2 still succeed.
        jobs.pay("pay", payment("S1", "pay_for_salary", "6229070000012345", "黄丽", true, "2500.00"),
                payment("S2", "pay_for_salary", "6222020200001234567", "张三", false, "1800.00"),
                payment("S3", "pay_for_salary", "6229079999999999", "韦强", true, "900.00"));
        assertEquals("{S1=SUCCESS, S2=SUCCESS, S3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "S1", "S2", "S3")).toString());
    }

    @Test
    public void todaysDetailReadsEveryPageAndHistoryDetailAPastRange() {
        // The payee may already hold entries from today's other tests, so the count is taken first
        // and the later check is relative to it.
        int earlier = jobs.ledger().transactions("6229070000012345", LocalDate.now(), LocalDate.now()).size();
        List<JSONObject> payments = new ArrayList<>();
        // Eleven payments exceed one page of 10, so the detail job has to fetch a second page to
        // return all of them.
        for (int i = 1; i <= 11; i++) {
            payments.add(payment("D" + i, "pay", "6229070000012345", "黄丽", true, i + ".00"));
        }
        jobs.pay("pay", payments.toArray());
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail("6229070000012345", today, today).getData()).getBody();
        assertEquals(earlier + 11, details.size());
        // The last detail must be the 11.00 credit from the payer, the final payment of the loop.
        assertEquals(0, new BigDecimal("11.00").compareTo(details.get(details.size() - 1).getCreditAmount()));
        assertEquals(PAYER, details.get(details.size() - 1).getOppAccNo());
        // The fixed past range holds two entries for the payer; the second is a 6000.00 debit
        // whose counterparty is OTHER.
        List<DetailInfo> march = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, march.size());
        assertEquals(0, new BigDecimal("6000.00").compareTo(march.get(1).getDebitAmount()));
        assertEquals(OTHER, march.get(1).getOppAccNo());
    }
}
