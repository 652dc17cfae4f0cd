/*
 * Runs the bank jobs end to end through BankJobs, which starts once for the class and stops after
 * the last test. Before each test it logs in with the signing port set to the jobs' own port, and
 * gives the payer account a unit number. The payment tests build their payments with payment() and
 * read back from the stored payment rows which class handled each one.
 */
package kd.ebg.aqap.banks.spdb.dc;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Shanghai Pudong Development Bank jobs, from the web API entries and the scheduler's biz services to the
 * bank's front-end stand-in (its exchange and signing services on one loopback port), each bank call holding
 * the front-end lock in ZooKeeper. Renminbi payments carry the bank's currency code "01".
 */
public class SpdbJobsTest {
    private static final String PAYER = "95200078801300000101";
    private static final String BRANCH = "95200078801300000202";
    private static final String BEIJING = "0200001109200012345";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("SPDB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // signPort is the jobs' own port, so signing goes to the same loopback service as the bank
        // calls.
        jobs.login("signPort", String.valueOf(jobs.port()), "masterIds", "2000012345");
        // The 5652 wage submit throws while packing when this unit number is missing.
        BankJobs.property(PAYER, "spdb_dc_unitNo", "U3100012");
    }

    /** A payment from the payer in renminbi (bank code 01), its use also its explanation; wages go to a person. */
    private static JSONObject payment(String id, String subBizType, String use, String payee, String payeeName, String amount, boolean sameBank) {
        // Currency 01 keeps a payment out of foreign.PayImpl unless a test overrides it. Only a
        // same-bank payment leaves incomeCnaps null, and only the use 工资 marks the payee as a
        // person.
        return BankJobs.payment(id, PAYER, "上海浦江精密仪器有限公司", payee, payeeName, amount, sameBank).fluentPut("subBizType", subBizType)
                .fluentPut("useCN", use).fluentPut("explanation", use).fluentPut("incomeCnaps", sameBank ? null : "102100000021")
                .fluentPut("currency", "01").fluentPut("individual", "工资".equals(use));
    }

    /** The pay class the bank's pretreatment chose, as the payment was kept. */
    private static String impl(String id) {
        // The last stored row for the detail id is used, because it records the class chosen for
        // that payment.
        DynamicObject[] rows = BusinessDataServiceHelper.load("aqap_bd_paymentinfo", "content", new QFilter[]{QFilter.of("detail_seq_id=?", id)});
        String name = JSONObject.parseObject(rows[rows.length - 1].getString("content")).getString("implClassName");
        // ".payment." is nine characters long, so a name ending in
        // ".services.payment.salary.PayImpl" gives "salary.PayImpl".
        return name.substring(name.indexOf(".payment.") + 9);
    }

    @Test
    public void balanceOfTwoAccountsAndOfOneTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, BRANCH);
        assertEquals(2, balances.size());
        // The second balance is BRANCH's, and it must equal the balance the jobs' ledger holds for
        // that account.
        assertEquals(0, jobs.ledger().account(BRANCH).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        try {
            // An account the bank does not keep must throw, and the exception message must contain
            // the bank code EGG0101.
            jobs.balance("balance", "95200078801399999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("EGG0101"));
        }
    }

    @Test
    public void historyBalanceIsEachDaysLastStatementBalance() {
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-03", "2025-03-08", PAYER);
        // The range is six days inclusive, and one balance comes back per day; the last is dated
        // the end of the range.
        assertEquals(6, balances.size());
        assertEquals(0, new BigDecimal("950000.00").compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(0, new BigDecimal("930000.00").compareTo(balances.get(2).getCurrentBalance()));
        assertEquals("2025-03-08", balances.get(5).getBalanceDateTime().toLocalDate().toString());
    }

    @Test
    public void eachKindOfPaymentReachesItsClassAndIsQueriedToItsResult() {
        // The foreign payment uses another payer account and USD, so foreign.PayImpl matches it.
        JSONObject foreign = payment("F1", "pay", "服务贸易", "0200001109200044444", "北京京华制造有限公司", "100.00", false);
        foreign.put("accNo", "95200078801300000505");
        foreign.put("currency", "USD");
        JSONObject individual = payment("I1", "pay", "劳务费", "6222020200001234567", "张三", "80.00", false);
        individual.put("individual", true);
        List<PayStatus> paid = jobs.pay("pay", payment("C1", "pay", "货款", BEIJING, "北京华信科技有限公司", "250.00", false),
                payment("C2", "pay", "货款", "0200001109299999999", "不存在的公司", "10.00", false), individual, foreign,
                payment("A1", "pay", "资金下拨", BRANCH, "上海浦江精密仪器有限公司苏州分公司", "500.00", true),
                payment("S1", "pay_for_salary", "工资", "6225211000001111", "周杰", "600.00", true),
                payment("S2", "pay_for_salary", "工资", "6225211000002222", "吴敏", "700.00", true),
                payment("N1", "income", "货款", BEIJING, "北京华信科技有限公司", "1.00", false));
        // Right after submission, the same-bank allocation A1 has already succeeded, the income
        // payment N1 has failed, and every other payment is still being processed.
        assertEquals("{A1=SUCCESS, C1=SUBMITED, C2=SUBMITED, F1=SUBMITED, I1=SUBMITED, N1=FAIL, S1=SUBMITED, S2=SUBMITED}",
                BankJobs.statesById(paid).toString());
        // The eighth status is taken as N1's, because N1 is the eighth payment passed in.
        assertTrue(paid.get(7).getMessage(), paid.get(7).getMessage().contains("暂不支持批扣业务"));
        assertEquals("company.CompanyPaymentImpl individual.PayImpl foreign.PayImpl allocation.PayImpl salary.PayImpl",
                impl("C1") + " " + impl("I1") + " " + impl("F1") + " " + impl("A1") + " " + impl("S1"));
        // The query settles every payment; C2, addressed to a payee that does not exist, ends as
        // FAIL.
        assertEquals("{A1=SUCCESS, C1=SUCCESS, C2=FAIL, F1=SUCCESS, I1=SUCCESS, S1=SUCCESS, S2=SUCCESS}",
                BankJobs.statesById(jobs.queryPay("queryPay", "C1", "C2", "I1", "F1", "A1", "S1", "S2")).toString());
    }

    @Test
    public void salaryThroughTheBatchPaymentIsQueriedRowByRow() {
        // Choosing 8802 for wages is expected to route wage payments to BatchPayImpl instead of
        // salary.PayImpl.
        BankJobs.property(BankJobs.LOGIN, "spdb_dc_salary_select", "8802");
        jobs.pay("pay", payment("B1", "pay_for_salary", "工资", "6225211000001111", "周杰", "30.00", true),
                payment("B2", "pay_for_salary", "工资", "6225211000009999", "郑华", "20.00", true));
        assertEquals("batch.BatchPayImpl", impl("B1"));
        assertEquals("{B1=SUCCESS, B2=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "B1", "B2")).toString());
    }

    @Test
    public void todayDetailShowsTheDaysPayment() {
        jobs.pay("pay", payment("D1", "pay", "货款", BEIJING, "北京华信科技有限公司", "12.34", false));
        String today = LocalDate.now().toString();
        // Today's details must end with the payment just made: 12.34 debited to BEIJING, with its
        // use as the explanation.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, today, today));
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals(BEIJING, last.getOppAccNo());
        assertEquals("货款", last.getExplanation());
    }

    @Test
    public void historyDetailOverAPastMonthAndOfAnAccountTheBankDoesNotKeep() {
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "2025-03-01", "2025-03-31"));
        assertEquals(3, details.size());
        assertEquals(0, new BigDecimal("150000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("2025-03-07", details.get(2).getTransDate().toString());
        // Unlike the balance call, an account the bank does not keep gives a failed ApiResult
        // instead of an exception, and its message must contain EGG0101.
        ApiResult unknown = jobs.detail("95200078801399999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("EGG0101"));
    }
}
