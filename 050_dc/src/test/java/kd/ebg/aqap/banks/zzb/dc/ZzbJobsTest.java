/*
 * Runs the bank's jobs end to end through BankJobs: balances, single transfers, salary batches,
 * allocations and detail queries, each test checking the states or amounts that come back.
 * BankJobs is started once for the class under the code ZZB_DC and stopped after all tests, while
 * each test logs in again with the same bank parameters. Payments are built by one helper, so only
 * the sub business type, payee, bank side and amount vary between cases.
 */
package kd.ebg.aqap.banks.zzb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Zhengzhou jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper. The bank's
 * PretreatmentImpl routes each payment by its sub business type and payee bank.
 */
public class ZzbJobsTest {
    /**
     * Payer of every payment; OTHER is the second account whose balance is queried and which
     * serves as the same-bank payee.
     */
    private static final String PAYER = "90103880120000101";
    private static final String PAYER_NAME = "郑州中原机械制造有限公司";
    private static final String OTHER = "90103880120000202";
    private static final String OTHER_NAME = "郑州绿城物流有限公司";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("ZZB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Key and value pairs for the login; contractNo supplies a salary contract number.
        jobs.login("userPassword", "111111", "CifNo", "ZZ00012345", "userID", "ZZU001", "contractNo", "DF2025000101");
    }

    /** A payment from the payer with the payee's bank and clearing number, its use also its explanation; salary goes to a person. */
    private static JSONObject payment(String id, String subBizType, String use, String payee, String name, boolean sameBank, String amount) {
        // Same-bank payees get a same-bank branch name and clearing number, other payees another
        // bank's; individual is true only for pay_for_salary.
        return BankJobs.payment(id, PAYER, PAYER_NAME, payee, name, amount, sameBank).fluentPut("subBizType", subBizType)
                .fluentPut("useCN", use).fluentPut("explanation", use)
                .fluentPut("incomeBankName", sameBank ? "郑州银行金水支行" : "中国工商银行北京分行营业部")
                .fluentPut("incomeCnaps", sameBank ? "313491000232" : "102100000021").fluentPut("individual", "pay_for_salary".equals(subBizType));
    }

    @Test
    public void balanceOfTwoAccountsAndRefusalOfAnUnknownOne() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, OTHER);
        // Two accounts asked, two balances back, the second being OTHER.
        assertEquals(2, balances.size());
        assertEquals(OTHER, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, new BigDecimal("150000.00").compareTo(balances.get(1).getCurrentBalance()));
        // An unknown account has to raise an error whose message carries ZZ0001.
        try {
            jobs.balance("balance", "90103880129999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZZ0001"));
        }
    }

    @Test
    public void sameAndOtherBankTransfersAreQueriedToTheirResults() {
        BigDecimal before = jobs.balance("balance", PAYER).get(0).getCurrentBalance();
        // T1 is same-bank, T2 and T3 go to another bank; the transfer classes take one payment per
        // request.
        List<PayStatus> paid = jobs.pay("pay", payment("T1", "pay", "货款", OTHER, OTHER_NAME, true, "300.00"),
                payment("T2", "pay", "货款", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("T3", "pay", "货款", "0200009999999999999", "不存在的公司", false, "100.00"));
        // Right after sending each transfer is only SUBMITED; the outcome comes from the query.
        for (PayStatus status : paid) {
            assertEquals(status.getDetailSeqID(), "SUBMITED", status.getState());
        }
        // T3 goes to a payee account that does not exist and is expected to end as FAIL.
        assertEquals("{T1=SUCCESS, T2=SUCCESS, T3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "T1", "T2", "T3")).toString());
        // Only the two successful transfers, 300.00 + 200.00 = 500.00, leave the payer's balance.
        assertEquals(0, before.subtract(new BigDecimal("500.00")).compareTo(jobs.balance("balance", PAYER).get(0).getCurrentBalance()));
    }

    @Test
    public void salaryBatchRowsAreQueriedEachToItsOwnResult() {
        // Three salary rows from the same payer; S3's payee account is expected to fail in its own
        // row while the other two succeed.
        jobs.pay("pay", payment("S1", "pay_for_salary", "工资", "6231880000012345", "王强", true, "3000.00"),
                payment("S2", "pay_for_salary", "工资", "6222020200001234567", "张三", false, "2000.00"),
                payment("S3", "pay_for_salary", "工资", "6231889999999999", "李四", true, "1000.00"));
        assertEquals("{S1=SUCCESS, S2=SUCCESS, S3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "S1", "S2", "S3")).toString());
    }

    @Test
    public void allocationsAreQueriedByTheirBatchNumber() {
        // An allocation is only SUBMITED right after it is sent.
        assertEquals("SUBMITED", jobs.pay("pay", payment("A1", "pay_for_capital_allocation", "资金下拨", OTHER, OTHER_NAME, true, "400.00")).get(0).getState());
        // A2's large amount is expected to be refused, showing up as FAIL on query.
        jobs.pay("pay", payment("A2", "pay_for_capital_allocation", "资金上划", OTHER, OTHER_NAME, true, "9999999.00"));
        assertEquals("{A1=SUCCESS, A2=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "A1", "A2")).toString());
    }

    @Test
    public void detailOfTodayAndOfAPastRange() {
        // The payment made here is expected as the last of today's details, a debit of 12.34 to
        // OTHER.
        jobs.pay("pay", payment("D1", "pay", "服务费", OTHER, OTHER_NAME, true, "12.34"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals(OTHER, last.getOppAccNo());
        // A fixed past range returns exactly two details; the second is a debit of 15000.00.
        List<DetailInfo> march = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, march.size());
        assertEquals("2025-03-04", march.get(0).getTransDate().toString());
        assertEquals(0, new BigDecimal("15000.00").compareTo(march.get(1).getDebitAmount()));
        // Unlike balance, detail for an unknown account does not throw but returns an unsuccessful
        // ApiResult whose message carries ZZ0001.
        ApiResult unknown = jobs.detail("90103880129999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("ZZ0001"));
    }
}
