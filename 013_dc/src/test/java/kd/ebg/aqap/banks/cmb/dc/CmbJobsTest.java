/*
 * Runs the bank version's jobs end to end through BankJobs. startBank starts the jobs once per
 * class, and platform() logs in and saves the accounts before every test. The tests then call the
 * balance, history balance, detail, pay, query, link-pay and sync entries and check the returned
 * states and messages. The helper methods build payment JSON with shared defaults, which each test
 * overrides by key. Pay tests always pay first and query afterwards. Login and account properties
 * set inside a test change the routing of that test's later calls.
 */
package kd.ebg.aqap.banks.cmb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.BaseService;
import kd.ebg.aqap.mservice.impl.LinkPayService;
import kd.ebg.aqap.mservice.impl.QueryLinkPayService;
import kd.ebg.aqap.mservice.impl.SyncAccountService;

/**
 * The China Merchants Bank jobs, from the web API entries and the scheduler's biz services to the bank's
 * front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper. The
 * platform's bank accounts carry their CMB branch numbers; one of them is a cash pool account.
 */
public class CmbJobsTest {
    /**
     * PAYER, the second account number, POOL and CLOSED are saved by platform(). The bank answers
     * CLOSED as unknown in the balance and detail tests. PEER is a counterparty that is never
     * saved.
     */
    private static final String PAYER = "755915678810101";
    private static final String PAYER_NAME = "深圳华南电子科技有限公司";
    private static final String POOL = "755915678810404";
    private static final String CLOSED = "755915678819999";
    private static final String PEER = "571908765410303";
    private static final String PEER_NAME = "杭州西湖茶业有限公司";
    /**
     * Shared by all tests; it is created in startBank and stopped in stopBank.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("CMB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("LGNNAM", "银企直联用户");
        for (String accNo : new String[]{PAYER, "755915678810202", POOL, CLOSED}) {
            // Each account gets the tenant, CNY and area code "75", the same area code that
            // payment() sends.
            BankJobs.save("aqap_bank_acnt", "acc_no", accNo, "custom_id", BankJobs.TENANT, "currency", "CNY", "area_code", "75");
        }
        // These three properties make POOL a cash pool account. The todayDetail and loginSwitches
        // tests add a further branch code to it.
        BankJobs.property(POOL, "bank_accType", "cashpool");
        BankJobs.property(POOL, "cmb_dc_CRSCOD", "C0001");
        BankJobs.property(POOL, "cmb_dc_CRPSEQ", "001");
    }

    private static JSONObject payment(String id, String subBizType, String payee, String payeeName, String amount, String use) {
        // batchSeqID is "B" plus the first character of the ID, so C1, C2 and C3 share batch "BC"
        // and E1 gets "BE". U2 later overrides its batch to "BU2" so it leaves U1's "BU". useCN
        // and explanation both carry the use text.
        return with(BankJobs.payment(id, PAYER, PAYER_NAME, payee, payeeName, amount, true), "batchSeqID", "B" + id.charAt(0),
                "subBizType", subBizType, "useCN", use, "areaCode", "75", "incomeBankName", "招商银行", "explanation", use,
                "individual", false, "merge", false, "urgent", false);
    }

    private static JSONObject with(JSONObject detail, Object... fields) {
        // Fields alternate key and value. Each key must be a String and the count must be even, or
        // the cast or fields[i + 1] throws. A later put replaces an earlier value, which is how
        // person() and the tests override defaults.
        for (int i = 0; i < fields.length; i += 2) {
            detail.put((String) fields[i], fields[i + 1]);
        }
        return detail;
    }

    private static JSONObject person(String id, String subBizType, String payee, String name, String amount, String use, boolean merge) {
        // Keeps payment()'s defaults but sets individual to true and merge as given. The routing
        // test shows that merge and the use text together pick the pay implementation.
        return with(payment(id, subBizType, payee, name, amount, use), "individual", true, "merge", merge);
    }

    private static Map<String, String> queryPay(String... ids) {
        // Maps detail ID to queried state, e.g. "{C1=SUCCESS, C2=SUCCESS, C3=FAIL}".
        return BankJobs.statesById(jobs.queryPay("queryPay", ids));
    }

    /** The pay implementation the bank's pretreatment chose for the payment. */
    private static String impl(String id) {
        EBHeader header = jobs.header("queryPay");
        header.setCustomID(BankJobs.TENANT);
        // The lookup runs inside a context opened from a header carrying the tenant. The finally
        // block removes that context even when the lookup throws, so it does not remain for later
        // calls.
        BaseService.openContext(header);
        try {
            String name = PaymentInfoService.getInstance().selectByDetailSeqID(id).getImplClassName();
            // Keeps the simple class name: for "a.b.CompanyPayImpl", lastIndexOf finds the last
            // dot and +1 yields "CompanyPayImpl". A name with no dot gives index -1 + 1 = 0, so it
            // is returned whole.
            return name.substring(name.lastIndexOf('.') + 1);
        } finally {
            EBContext.removeContext();
        }
    }

    private static List<DetailInfo> details(String accNo, String start, String end) {
        return BankJobs.rows(jobs.detail(accNo, "CNY", start, end));
    }

    @Test
    public void balanceOfNormalAndCashPoolAccountsAndOfAnAccountTheBankDoesNotKnow() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, POOL, CLOSED);
        // Results are read by position in request order: 0 is PAYER, 1 is POOL, 2 is CLOSED.
        assertTrue(balances.get(0).getCurrentBalance().signum() > 0);
        assertTrue(balances.get(0).getLastDayAvlBalance().signum() > 0);
        // the cash pool query reports no previous-day balance
        assertEquals(0, balances.get(1).getLastDayAvlBalance().signum());
        // The unknown account gets its own error, "account does not exist", instead of failing the
        // whole call.
        assertTrue(balances.get(2).getError(), balances.get(2).getError().contains("账号不存在"));
    }

    @Test
    public void historyBalanceOfEachDayAndARefusedDateRange() {
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-02", "2025-03-04", PAYER, POOL);
        // Two accounts over a three-day range give one row per account per day: 3 × 2 = 6.
        assertEquals(6, balances.size());
        assertEquals(0, new BigDecimal("830000.00").compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(0, new BigDecimal("250000.00").compareTo(balances.get(5).getCurrentBalance()));
        // Historical balances are stamped at the end of the day.
        assertEquals("23:59:59", balances.get(5).getBalanceDateTime().toLocalTime().toString());
        // A start date after the end date is refused with a message about the start and end dates.
        assertTrue(jobs.hisBalance("2025-03-04", "2025-03-02", PAYER).get(0).getError().contains("起止日期错误"));
    }

    @Test
    public void batchBalanceInOneRequestAndPerAccountErrors() {
        // One result comes back per requested account.
        assertEquals(3, jobs.balance("batchBalance", PAYER, "755915678810202", POOL).size());
        // After switching the login's balance choice, the batch call still returns a balance for
        // PAYER and reports CLOSED's error on its own row.
        BankJobs.property(BankJobs.LOGIN, "CMB_DC_BALANCE_CHOOSE", "NTQADINF");
        List<BalanceInfo> balances = jobs.balance("batchBalance", PAYER, CLOSED);
        assertTrue(balances.get(0).getCurrentBalance().signum() > 0);
        assertTrue(balances.get(1).getError().contains("账号不存在"));
    }

    @Test
    public void todayDetailShowsTodaysTransfersOfNormalAndCashPoolAccounts() {
        // Allocation routing needs the login flag plus a branch code on both accounts.
        BankJobs.property(BankJobs.LOGIN, "cmb_dc_isUseAllocation", "true");
        BankJobs.property(PAYER, "cmb_dc_NTLLMBRP_CRSCOD", "C0001");
        BankJobs.property(POOL, "cmb_dc_NTLLMBRP_CRSCOD", "001");
        // accNo overrides the payer, so POOL pays 321.00 to PAYER. This pay already returns
        // SUCCESS, with no query step.
        assertEquals("SUCCESS", jobs.pay("pay", with(payment("T1", "pay_for_capital_allocation", PAYER,
                PAYER_NAME, "321.00", "资金上划"), "accNo", POOL)).get(0).getState());
        String today = LocalDate.now().toString();
        // The row is found by amount rather than position, since other rows may exist today. It
        // must show POOL as the opposite account.
        DetailInfo payer = details(PAYER, today, today).stream().filter(d -> d.getCreditAmount().compareTo(new BigDecimal("321.00")) == 0)
                .findFirst().get();
        assertEquals(POOL, payer.getOppAccNo());
        List<DetailInfo> pool = details(POOL, today, today);
        // POOL's debit is expected to be its last row of the day.
        assertEquals(0, new BigDecimal("321.00").compareTo(pool.get(pool.size() - 1).getDebitAmount()));
    }

    @Test
    public void historyDetailOverAPastRangeAndAnUnknownAccount() {
        List<DetailInfo> payer = details(PAYER, "2025-03-01", "2025-03-06");
        // Only rows inside the fixed range count: a credit first, then a debit.
        assertEquals(2, payer.size());
        assertEquals(0, new BigDecimal("120000.00").compareTo(payer.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("30000.00").compareTo(payer.get(1).getDebitAmount()));
        List<DetailInfo> pool = details(POOL, "2025-03-01", "2025-03-06");
        assertEquals(1, pool.size());
        assertEquals("2025-03-05", pool.get(0).getTransDate().toString());
        ApiResult unknown = jobs.detail(CLOSED, "CNY", "2025-03-01", "2025-03-06");
        // Unlike the balance entry, an unknown account fails the whole detail call.
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("账号不存在"));
    }

    @Test
    public void companyPaymentsAreQueriedToSuccessOrFailure() {
        // C2 and C3 are cross-bank (sameBank false), and only C2 carries a clearing bank code. C3
        // is expected to fail at query, and E1 has an empty payee account.
        List<PayStatus> paid = jobs.pay("pay",
                payment("C1", "pay", PEER, PEER_NAME, "100.00", "货款"),
                with(payment("C2", "pay", "0200001109200012345", "北京华信科技有限公司", "200.00", "货款"), "sameBank", false,
                        "incomeCnaps", "102100000021", "incomeBankAddress", "北京市"),
                with(payment("C3", "pay", "0200009999999999999", "不存在的公司", "300.00", "货款"), "sameBank", false,
                        "incomeBankAddress", "北京市"),
                payment("E1", "pay", "", PEER_NAME, "100.00", "货款"));
        // Payments sent to the bank start as SUBMITED. E1 fails at once with "account must not be
        // empty" and is left out of the query.
        assertEquals("SUBMITED", paid.get(0).getState());
        assertEquals("FAIL", paid.get(3).getState());
        assertTrue(paid.get(3).getMessage().contains("账号不能为空"));
        assertEquals("{C1=SUCCESS, C2=SUCCESS, C3=FAIL}", queryPay("C1", "C2", "C3").toString());
        // C3 was still routed to the company implementation even though its query fails.
        assertEquals("CompanyPayImpl", impl("C3"));
    }

    @Test
    public void allocationAndAgentPaymentsAreQueriedToSuccess() {
        jobs.pay("pay",
                with(payment("A1", "pay_for_capital_allocation", "755915678810202", PAYER_NAME, "500.00", "资金调拨"), "incomeCity", "深圳"),
                person("G1", "pay_for_agentpay", "6225880287654321", "李四", "80.00", "代理支付", false));
        // Without the login flag, capital allocation goes to AllocationPayImpl, and an individual
        // agentpay goes to AgentPayImpl.
        assertEquals("AllocationPayImpl", impl("A1"));
        assertEquals("AgentPayImpl", impl("G1"));
        assertEquals("{A1=SUCCESS, G1=SUCCESS}", queryPay("A1", "G1").toString());
    }

    @Test
    public void agentBatchesAreQueriedByBatchThenByRecord() {
        jobs.pay("pay",
                person("I1", "income", "6225880212345678", "张三", "15.00", "物业费", false),
                person("I2", "income", "6225880212345678", "张三", "6.00", "水电费", true),
                person("I3", "income", "6225880287654321", "李四", "7.00", "水电费", true),
                person("N1", "pay", "6225880212345678", "张三", "12.00", "报销", true),
                person("N2", "pay_for_salary", "6225880287654321", "李四", "50.00", "奖金", false),
                person("N3", "pay_for_salary", "6225880212345678", "张三", "51.00", "奖金", true),
                person("N4", "pay_for_salary", "6225880287654321", "李四", "52.00", "奖金", true),
                person("S1", "pay_for_salary", "6225880212345678", "张三", "300.00", "工资", true),
                person("S2", "pay_for_salary", "6225880287654321", "李四", "310.00", "工资", false),
                person("S3", "pay_for_salary", "6225880000000000", "王五", "320.00", "工资", false));
        List<String> ids = Arrays.asList("I1", "I2", "I3", "N1", "N2", "N3", "N4", "S1", "S2", "S3");
        List<String> impls = new ArrayList<>();
        for (String id : ids) {
            impls.add(impl(id));
        }
        // Expected routing: income goes to IncomeSinglePayImpl unmerged and IncomePayImpl merged,
        // and merged individual pay goes to IndividualPayImpl. Salary with a bonus use goes to
        // SingleIndividualPayImpl unmerged and IndividualBatchPayImpl merged. Salary with a wage
        // use goes to SalaryPayImpl merged and SingleSalaryPayImpl unmerged.
        assertEquals(Arrays.asList("IncomeSinglePayImpl", "IncomePayImpl", "IncomePayImpl", "IndividualPayImpl",
                "SingleIndividualPayImpl", "IndividualBatchPayImpl", "IndividualBatchPayImpl", "SalaryPayImpl",
                "SingleSalaryPayImpl", "SingleSalaryPayImpl"), impls);
        String[] all = ids.toArray(new String[0]);
        // The first query still reports I1 as SUBMITED, so only the second query is checked for
        // final states.
        assertEquals("SUBMITED", queryPay(all).get("I1"));
        Map<String, String> states = queryPay(all);
        for (String id : ids) {
            // Every payment is expected to end SUCCESS except S3, which ends FAIL.
            assertEquals(id, "S3".equals(id) ? "FAIL" : "SUCCESS", states.get(id));
        }
    }

    @Test
    public void individualBatchWhoseFirstPaymentHasNoExplanationIsSentAndQueriedToSuccess() {
        List<PayStatus> paid = jobs.pay("pay",
                with(person("M1", "pay_for_salary", "6225880212345678", "张三", "53.00", "奖金", true), "explanation", null),
                person("M2", "pay_for_salary", "6225880287654321", "李四", "54.00", "奖金", true));
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), BankJobs.states(paid));
        // The result is discarded because, as in the test above, the first query still reports
        // SUBMITED.
        queryPay("M1", "M2");
        assertEquals("{M1=SUCCESS, M2=SUCCESS}", queryPay("M1", "M2").toString());
    }

    @Test
    public void loginSwitchesRouteToLargeAllocationBatchSalaryAndAuthorizedPayment() {
        BankJobs.property(BankJobs.LOGIN, "cmb_dc_isUseAllocation", "true");
        BankJobs.property(BankJobs.LOGIN, "cmb_dc_is_Batch_salary", "true");
        BankJobs.property(PAYER, "cmb_dc_NTLLMBRP_CRSCOD", "C0001");
        BankJobs.property(POOL, "cmb_dc_NTLLMBRP_CRSCOD", "001");
        List<PayStatus> paid = jobs.pay("pay",
                payment("A2", "pay_for_capital_allocation", POOL, "东莞华南电子制造有限公司", "1000.00", "资金下拨"),
                person("S4", "pay_for_salary", "6225880212345678", "张三", "280.00", "工资", true),
                person("S5", "pay_for_salary", "6225880287654321", "李四", "290.00", "工资", true));
        // With both login flags set, the allocation to POOL succeeds directly through
        // AllocationSameBankPayImpl. Merged salary goes to SalaryBatchPayImpl, the class matched
        // by SalaryBatchQueryPayImpl.
        assertEquals("SUCCESS", paid.get(0).getState());
        assertEquals("AllocationSameBankPayImpl", impl("A2"));
        assertEquals("SalaryBatchPayImpl", impl("S4"));
        // This first query is discarded, as before.
        queryPay("S4", "S5");
        assertEquals("SUCCESS", queryPay("S4", "S5").get("S5"));

        // The authorized payment model on the login, plus busmod on PAYER, routes U1 to
        // AuthorizedPayImpl.
        BankJobs.property(BankJobs.LOGIN, "cmb_dc_payment_model", "payment_authorized");
        BankJobs.property(PAYER, "cmb_dc_N02030_busmod", "00003");
        jobs.pay("pay", payment("U1", "pay", PEER, PEER_NAME, "70.00", "货款"),
                with(payment("U2", "pay", PEER, "杭州西湖茶业", "71.00", "货款"), "batchSeqID", "BU2"));
        assertEquals("AuthorizedPayImpl", impl("U1"));
        assertEquals("{U1=SUCCESS, U2=FAIL}", queryPay("U1", "U2").toString());
    }

    @Test
    public void linkPaymentsAreQueriedThroughTheLinkPayEntries() {
        // Link payments go through LinkPayService and return a PayStatusResponse. L3, with an
        // empty account, fails at once.
        List<PayStatus> paid = ((PayStatusResponse) jobs.call(new LinkPayService(), "linkpay", Arrays.asList(
                payment("L1", "pay_for_linkpay", PEER, PEER_NAME, "90.00", "货款"),
                with(payment("L2", "pay_for_linkpay", "0200009999999999999", "不存在的公司", "91.00", "货款"), "sameBank", false,
                        "incomeBankAddress", "北京市"),
                payment("L3", "pay_for_linkpay", "", PEER_NAME, "92.00", "货款")))).getBody();
        assertEquals("LinkPayImpl", impl("L1"));
        assertEquals("FAIL", paid.get(2).getState());
        // Only L1 and L2 are queried, through QueryLinkPayService.
        List<PayStatus> queried = ((PayStatusResponse) jobs.call(new QueryLinkPayService(), "queryLinkpay", Arrays.asList("L1", "L2"))).getBody();
        assertEquals("{L1=SUCCESS, L2=FAIL}", BankJobs.statesById(queried).toString());
    }

    @Test
    public void accountSyncLoadsTheAreaTablesOfTheBankVersion() {
        // Only the call's overall success is checked.
        assertTrue(jobs.webApi(new SyncAccountService(), "syncAccount", new JSONObject()).isSuccess());
    }
}
