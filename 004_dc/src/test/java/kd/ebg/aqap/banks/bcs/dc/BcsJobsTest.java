/*
 * Drives the BCS_DC bank end to end through BankJobs: balances, company transfers, two classes of
 * salary payment, and today's and historical detail. Before each test, the platform is pointed at
 * the jobs' port and three pay rules are registered. These rules decide which implementation class
 * handles a payment. The tests then check the class recorded with the saved payment and the states
 * that queries return.
 */
package kd.ebg.aqap.banks.bcs.dc;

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

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Changsha jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (and its file proxy on the same port) on a loopback port, each bank call holding the front-end
 * lock in ZooKeeper. Pay rules send "pay" to the company transfer, salary with use 奖金 to SalaryPayImpl and
 * other salary to BCSSalaryPayImpl.
 */
public class BcsJobsTest {
    /**
     * The paying account used by every payment and detail query here.
     */
    private static final String PAYER = "800012345600001";
    /**
     * Package prefix used both to register the salary rules and to look for the chosen class in
     * the saved payment.
     */
    private static final String SALARY = "kd.ebg.aqap.banks.bcs.dc.service.payment.salary.";
    /**
     * Shared by all tests, so payments from one test stay in the bank's data for the next.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once for the class, not per test.
        jobs = BankJobs.start("BCS_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Repeated before each test so the platform sends bank calls to the port the jobs listen
        // on.
        jobs.login("frontProxy_Port", String.valueOf(jobs.port()));
        // Salary payments whose use is 奖金 match this rule and go to SalaryPayImpl.
        jobs.payRule(4001L, SALARY + "SalaryPayImpl", 1, "subBizType", "pay_for_salary", "useCn", "奖金");
        // Salary payments with no use condition to meet fall to BCSSalaryPayImpl.
        jobs.payRule(4002L, SALARY + "BCSSalaryPayImpl", 2, "subBizType", "pay_for_salary");
        // Plain pay requests go to the company transfer class.
        jobs.payRule(4003L, "kd.ebg.aqap.banks.bcs.dc.service.payment.company.CompanyPayImpl", 3, "subBizType", "pay");
    }

    /** A same-bank payment from the payer, its use also its explanation. */
    private static JSONObject payment(String id, String subBizType, String use, String payee, String name, String amount) {
        // Every payment is same-bank, with a payee bank number set, and its use doubles as its
        // explanation.
        return BankJobs.payment(id, PAYER, "长沙湘江机械制造有限公司", payee, name, amount, true).fluentPut("subBizType", subBizType)
                .fluentPut("useCN", use).fluentPut("explanation", use).fluentPut("incomeCnaps", "313551088886");
    }

    /** The payment as the platform keeps it. */
    private static String saved(String id) {
        // Takes the first record with this detail id, so the payment must already be saved.
        return BusinessDataServiceHelper.load("aqap_bd_paymentinfo", "content", new QFilter[]{QFilter.of("detail_seq_id=?", id)})[0].getString("content");
    }

    @Test
    public void balanceOfTwoAccountsAndRefusalOfAnUnknownOne() {
        // Asking for two accounts returns one balance each, in request order.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "800012345600002");
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account("800012345600002").getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // An unknown account makes the balance call throw rather than return an empty list.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "800012345699999"));
        // The bank's failure code appears as succ_flag_ret_code.
        assertTrue(e.getMessage(), e.getMessage().contains("1_E101"));
    }

    @Test
    public void companyTransfersAreQueriedToSuccessOrFailure() {
        // Read first so the final check can prove exactly one debit.
        BigDecimal before = jobs.balance("balance", PAYER).get(0).getCurrentBalance();
        List<PayStatus> paid = jobs.pay("pay", payment("C1", "pay", "材料款", "800012345600002", "湖南岳麓建材有限公司", "150.00"),
                payment("C2", "pay", "货款", "800012345699999", "不存在的公司", "10.00"));
        // C1 is accepted on submit.
        assertEquals("SUBMITED", paid.get(0).getState());
        // C2, with an unknown payee, is left undecided until the query.
        assertEquals("UNKNOWN", paid.get(1).getState());
        // The expected text lists ids in sorted order, not the order they were queried.
        assertEquals("{C1=SUCCESS, C2=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "C1", "C2")).toString());
        // Only C1's 150.00 leaves the account; the failed C2 debits nothing.
        assertEquals(0, before.subtract(new BigDecimal("150.00")).compareTo(jobs.balance("balance", PAYER).get(0).getCurrentBalance()));
    }

    @Test
    public void salaryBatchesOfBothClassesAreQueriedLineByLine() {
        // Salaries without the 奖金 use travel as one batch.
        jobs.pay("pay", payment("W1", "pay_for_salary", "工资", "6253350000012345", "刘洋", "300.00"),
                payment("W2", "pay_for_salary", "工资", "6253350000012346", "陈静", "320.00"));
        // 奖金 salaries travel as a second batch; J2's card is unknown to the bank.
        jobs.pay("pay", payment("J1", "pay_for_salary", "奖金", "6253350000012345", "刘洋", "80.00"),
                payment("J2", "pay_for_salary", "奖金", "6253359999999999", "赵六", "50.00"));
        assertTrue(saved("W1").contains(SALARY + "BCSSalaryPayImpl"));
        assertTrue(saved("J1").contains(SALARY + "SalaryPayImpl"));
        // Each line of a batch gets its own state, so J2 fails while J1 succeeds.
        assertEquals("{J1=SUCCESS, J2=FAIL, W1=SUCCESS, W2=SUCCESS}",
                BankJobs.statesById(jobs.queryPay("queryPay", "W1", "W2", "J1", "J2")).toString());
    }

    @Test
    public void aSalaryWithoutAUseGoesPastTheUseRuleToTheOtherSalaryClass() {
        // Clearing useCN means the 奖金 rule cannot match, whatever the explanation says.
        JSONObject noUse = payment("N1", "pay_for_salary", "工资", "6253350000012345", "刘洋", "60.00").fluentPut("useCN", null);
        PayStatus paid = jobs.pay("pay", noUse).get(0);
        // The returned message is the assertion text, so a refusal shows why.
        assertEquals(paid.getMessage(), "SUBMITED", paid.getState());
        assertTrue(saved("N1").contains(SALARY + "BCSSalaryPayImpl"));
    }

    @Test
    public void anOtherBankSalaryCarriesThePayeesBankNumberAndIsQueriedToSuccess() {
        // An other-bank salary carries the payee's bank number and bank name instead of the
        // same-bank defaults.
        jobs.pay("pay", payment("O1", "pay_for_salary", "工资", "0200001109200012345", "北京华信科技有限公司", "70.00")
                .fluentPut("sameBank", false).fluentPut("incomeCnaps", "102100000021").fluentPut("incomeBankName", "中国工商银行北京分行营业部"));
        // Goes through the same salary routing and query as same-bank lines.
        assertEquals("{O1=SUCCESS}", BankJobs.statesById(jobs.queryPay("queryPay", "O1")).toString());
    }

    @Test
    public void todayDetailShowsTodaysTransfer() {
        // Makes sure today has at least one row, the newest being this transfer.
        jobs.pay("pay", payment("D1", "pay", "材料款", "800012345600002", "湖南岳麓建材有限公司", "12.34"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        // Takes the last row as the newest.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals("湖南岳麓建材有限公司", last.getOppAccName());
    }

    @Test
    public void todayDetailKeepsAnExplanationWithAngleBrackets() {
        // An explanation containing '<' and '>' is sent through the XML messages.
        jobs.pay("pay", payment("D2", "pay", "材料款<3月>", "800012345600002", "湖南岳麓建材有限公司", "5.00"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        // The explanation must come back exactly as written.
        assertEquals("材料款<3月>", details.get(details.size() - 1).getExplanation());
    }

    @Test
    public void historyDetailReadsTheLinesByPositionAndRefusesAnUnknownAccount() {
        // A past month with two rows, read by their position in the bank's lines.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("80000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("600000.00").compareTo(details.get(1).getBalance()));
        assertEquals("长沙湘江机械制造有限公司", details.get(1).getAccName());
        // Unlike balance, detail reports an unknown account as a failed result instead of
        // throwing.
        ApiResult unknown = jobs.detail("800012345699999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("1_E101"));
    }
}
