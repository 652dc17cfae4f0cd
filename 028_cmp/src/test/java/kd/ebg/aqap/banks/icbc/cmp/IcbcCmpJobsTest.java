/*
 * Drives the ICBC cash-management bank module end to end through BankJobs. One bank instance is
 * started for the whole class and stopped after it. Before each test the platform logs in with the
 * sign port set to that instance's port. The tests then send deposits, balance and history-balance
 * queries, payments and detail queries, and check the returned states, the pay class each payment
 * was routed to, and the ledger balances. The instance and its ledger are shared by all tests, so
 * money moved by one test stays visible to the others.
 */
package kd.ebg.aqap.banks.icbc.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.SinglePaymentImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew.CompanyNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.PAYPERIndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.IndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.PAYPERIndividualNewPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.CurAndFixedInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The ICBC cash-management jobs, from the web API entries and the scheduler's biz services to the bank's
 * front-end stand-in (exchange and signing service on one loopback port), each bank call holding the
 * front-end lock in ZooKeeper.
 */
public class IcbcCmpJobsTest {
    /**
     * Fixed account numbers used as payers, payees and deposit accounts. MAIN, SMALL, FIXED and
     * NOTICE have balances or history that the assertions below depend on.
     */
    private static final String MAIN = "0200001109200011111";
    private static final String MEMBER = "0200001109200022222";
    private static final String SMALL = "0200001109200055555";
    private static final String PARTNER = "0200001109200012345";
    private static final String PERSON = "6222020200001234567";
    private static final String FIXED = "0200001109200066666";
    private static final String NOTICE = "0200001109200077777";
    /**
     * Shared by every test, from startBank until stopBank.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("ICBC_CMP");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Runs before every test, so each test starts logged in with the sign port pointing at the
        // running bank instance's own port.
        jobs.login("signPort", String.valueOf(jobs.port()), "userID", "020090001234567");
    }

    /** A same-bank payment of a company, not urgent, not merged, neither same-city nor to a person. */
    private static JSONObject payment(String detailSeqID, String payer, String payee, String payeeName, String amount) {
        // The payer name follows the payer account: SMALL gets its own company name, and every
        // other payer gets MAIN's company name.
        String payerName = SMALL.equals(payer) ? "北京小微商贸有限公司" : "北京京华制造有限公司";
        return BankJobs.payment(detailSeqID, payer, payerName, payee, payeeName, amount, true)
                .fluentPut("sameCity", false).fluentPut("urgent", false).fluentPut("individual", false).fluentPut("merge", false);
    }

    private static JSONObject toPerson(String detailSeqID, boolean merge) {
        // Always MAIN paying 80.00 to PERSON, marked as a payment to a person. The merge flag
        // chooses between the single and the merged person-payment routes checked below.
        JSONObject detail = payment(detailSeqID, MAIN, PERSON, "张三", "80.00");
        detail.put("individual", true);
        detail.put("merge", merge);
        detail.put("useCN", "职工报销");
        return detail;
    }

    /** The payment as the platform keeps it. */
    private static JSONObject saved(String detailSeqID) {
        // Reads the stored record of one payment by its detail sequence ID and takes the first
        // matching row. The test assumes that the pay call has already saved the record.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BD_PAYMENTINFO, "content",
                new QFilter[]{QFilter.of("detail_seq_id=?", detailSeqID)});
        return JSON.parseObject(rows.get(0).getString("content"));
    }

    /** The pay implementation the saved payment was sent through. */
    private static String payImpl(String detailSeqID) {
        // implClassName in the saved content names the class that packed the payment, which lets
        // the tests check routing.
        return saved(detailSeqID).getString("implClassName");
    }

    /** One deposit movement of MAIN's current account and its deposit account; the amount in fen, as it goes to the bank. */
    private static CurAndFixedInfo deposit(String batchSeqID, String depositAccNo, String fen) {
        CurAndFixedInfo info = new CurAndFixedInfo();
        info.setBatchSeqId(batchSeqID);
        info.setDetailSeqId(batchSeqID + "-1");
        info.setAccNo(MAIN);
        info.setAccName("北京京华制造有限公司");
        info.setFixedAccNo(depositAccNo);
        info.setFixedAccName("北京京华制造有限公司");
        info.setCurrency("CNY");
        // Fen in string form: "100000" is 1000.00 yuan.
        info.setAmount(fen);
        info.setDepositTermValue("3");
        return info;
    }

    @Test
    public void eachDepositKindIsTakenThenSettledByItsOwnQuery() {
        BigDecimal fixed = jobs.ledger().account(FIXED).getBalance();
        BigDecimal notice = jobs.ledger().account(NOTICE).getBalance();
        // Each row holds the move kind, the batch ID, the deposit account and the amount in fen.
        // Each move is sent and then settled by its own query before the next one, so the four
        // moves run in order.
        String[][] moves = {{"cur2fixed", "DB1", FIXED, "100000"}, {"fixed2cur", "DB2", FIXED, "30000"},
                {"cur2notice", "DB3", NOTICE, "50000"}, {"notice2cur", "DB4", NOTICE, "20000"}};
        for (String[] move : moves) {
            CurAndFixedInfo info = deposit(move[1], move[2], move[3]);
            jobs.deposits("currentAndFixed", move[0], info);
            assertEquals(move[0], "SUCCESS", jobs.deposits("queryCurrentAndFixed", move[0], info));
        }
        // FIXED gains 1000.00 and loses 300.00, a net of 700.00. NOTICE gains 500.00 and loses
        // 200.00, a net of 300.00. compareTo is used so that a different scale, such as 700.0
        // against 700.00, still counts as equal.
        assertEquals(0, fixed.add(new BigDecimal("700.00")).compareTo(jobs.ledger().account(FIXED).getBalance()));
        assertEquals(0, notice.add(new BigDecimal("300.00")).compareTo(jobs.ledger().account(NOTICE).getBalance()));
        // The amount is left empty on purpose: the noticeDetail query fills it in on this object,
        // and it comes back with DB3's 50000 fen.
        CurAndFixedInfo listed = deposit("DB5", NOTICE, "");
        assertEquals("SUCCESS", jobs.deposits("queryCurrentAndFixed", "noticeDetail", listed));
        assertEquals("50000", listed.getAmount());
        // SMALL is given as the deposit account, and the bank refuses it. The send returns
        // UNKNOWN, not FAIL, and the bank status B0011 is written back onto the info object.
        CurAndFixedInfo elsewhere = deposit("DB6", SMALL, "100");
        assertEquals("UNKNOWN", jobs.deposits("currentAndFixed", "cur2fixed", elsewhere));
        assertEquals("B0011", elsewhere.getBankStatus());
    }

    @Test
    public void balanceOfEachAccountWithAnErrorForAnUnknownOne() {
        // The results follow the order of the accounts requested. An account the bank does not
        // know produces an entry with an error, not an exception, and the other account's balance
        // still comes back.
        List<BalanceInfo> balances = jobs.balance("balance", SMALL, "0200009999999999999");
        assertEquals(0, new BigDecimal("300.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("300.00").compareTo(balances.get(0).getLastDayAvlBalance()));
        assertTrue(balances.get(1).getError(), balances.get(1).getError().contains("账号不存在"));
    }

    @Test
    public void historyBalanceGivesTheDayEndBalanceOfEachDay() {
        // The range is inclusive: March 3 to 5 gives three day-end entries, so index 1 is March 4
        // and index 2 is March 5.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-03", "2025-03-05", MAIN);
        assertEquals(3, balances.size());
        assertEquals(LocalDate.of(2025, 3, 4), balances.get(1).getBalanceDateTime().toLocalDate());
        assertEquals(0, new BigDecimal("1946200.00").compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(0, new BigDecimal("1943000.00").compareTo(balances.get(2).getCurrentBalance()));
    }

    @Test
    public void batchBalanceQueriesTheAccountsTogether() {
        String today = LocalDate.now().toString();
        // Both accounts are sent in one batch request for today, and one result comes back per
        // account in request order.
        List<BalanceInfo> balances = jobs.balance("batchBalance", today, today, Arrays.asList(SMALL, "0200001109200044444"));
        assertEquals(2, balances.size());
        assertEquals(0, new BigDecimal("200000.00").compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void companyPaymentsGoInOnePackageAndAreSettledByTheStatusQuery() {
        // A cross-bank payee needs sameBank set to false and the payee bank's CNAPS code.
        JSONObject crossBank = payment("C2", MAIN, "31050162540000000123", "上海远航贸易有限公司", "250.00");
        crossBank.put("sameBank", false);
        crossBank.put("incomeCnaps", "105290000017");
        // C3 has SMALL paying 1000.00, while the balance test expects SMALL to hold 300.00. It is
        // accepted as SUBMITED at send time, and the status query settles it as FAIL, while C1 and
        // C2 succeed.
        List<PayStatus> statuses = jobs.pay("pay", payment("C1", MAIN, PARTNER, "北京华信科技有限公司", "150.00"), crossBank,
                payment("C3", SMALL, MAIN, "北京京华制造有限公司", "1000.00"));
        assertEquals("SUBMITED", statuses.get(2).getState());
        assertEquals(CompanyPayImpl.class.getName(), payImpl("C1"));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "C1", "C2", "C3")));
    }

    @Test
    public void paymentsToAPersonGoSingleOrMergedAndAreSettledByTheStatusQuery() {
        // An unmerged person payment goes through PAYPERIndividualPayImpl and a merged one through
        // IndividualPayImpl. Both are settled by the same queryPay entry.
        jobs.pay("pay", toPerson("P1", false), toPerson("P2", true));
        assertEquals(PAYPERIndividualPayImpl.class.getName(), payImpl("P1"));
        assertEquals(IndividualPayImpl.class.getName(), payImpl("P2"));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS"), BankJobs.states(jobs.queryPay("queryPay", "P1", "P2")));
    }

    @Test
    public void mergedPaymentsToAPersonOfDifferentUsesGoInSeparatePackages() {
        // The two merged payments differ only in useCN, and they must end up with different
        // package IDs.
        jobs.pay("pay", toPerson("U1", true), toPerson("U2", true).fluentPut("useCN", "代发工资"));
        assertNotEquals(saved("U1").getString("packageId"), saved("U2").getString("packageId"));
    }

    @Test
    public void allocationBetweenPoolAccountsUsesTheAgreement() {
        // The pool setting lists the pool accounts separated by semicolons and is set on the
        // login. The allocation agreement number is set on the paying account.
        BankJobs.property(BankJobs.LOGIN, "icbc_cmp_LoanAccount_Pool", MAIN + ";" + MEMBER);
        BankJobs.property(MAIN, "icbc_cmp_allocation_No", "WD2025000123");
        JSONObject allocation = payment("A1", MAIN, MEMBER, "北京京华制造有限公司天津分公司", "500.00");
        // It is this sub-business type, with both accounts in the pool, that routes the payment to
        // AllocationPayImpl.
        allocation.put("subBizType", "pay_for_capital_allocation");
        allocation.put("useCN", "资金下拨");
        jobs.pay("pay", allocation);
        assertEquals(AllocationPayImpl.class.getName(), payImpl("A1"));
        assertEquals(Arrays.asList("SUCCESS"), BankJobs.states(jobs.queryPay("queryPay", "A1")));
    }

    @Test
    public void compressedInterfaceCarriesCompanyAndPersonPayments() {
        // With the zip switch on, the same three kinds of payment go through the
        // compressed-interface classes: CompanyNewPayImpl, PAYPERIndividualNewPayImpl for an
        // unmerged person payment, and IndividualNewPayImpl for a merged one.
        BankJobs.property(BankJobs.LOGIN, "icbc_cmp_payment_zip", "true");
        jobs.pay("pay", payment("Z1", MAIN, PARTNER, "北京华信科技有限公司", "70.00"), toPerson("Z2", false), toPerson("Z3", true));
        assertEquals(CompanyNewPayImpl.class.getName(), payImpl("Z1"));
        assertEquals(PAYPERIndividualNewPayImpl.class.getName(), payImpl("Z2"));
        assertEquals(IndividualNewPayImpl.class.getName(), payImpl("Z3"));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "SUCCESS"), BankJobs.states(jobs.queryPay("queryPay", "Z1", "Z2", "Z3")));
    }

    @Test
    public void singlePaymentToAnUnknownPayeeFailsWithTheBanksHint() {
        // The single-pay switch routes a company payment to SinglePaymentImpl. The unknown payee
        // is reported by the status query, not at send time, and the message carries the bank's
        // hint about the payee account.
        BankJobs.property(BankJobs.LOGIN, "icbc_cmp_isSinglePay", "true");
        jobs.pay("pay", payment("S1", MAIN, "0200001109299999999", "不存在的公司", "40.00"));
        assertEquals(SinglePaymentImpl.class.getName(), payImpl("S1"));
        PayStatus failed = jobs.queryPay("queryPay", "S1").get(0);
        assertEquals("FAIL", failed.getState());
        assertTrue(failed.getMessage().contains("收款账号"));
    }

    @Test
    public void aUseTextLongerThanTenCharactersIsRefusedBeforeSending() {
        JSONObject detail = payment("E1", MAIN, PARTNER, "北京华信科技有限公司", "10.00");
        // The use text is 14 characters, over the 10-character limit. pay itself returns FAIL with
        // the limit message, so no status query is needed.
        detail.put("useCN", "二零二五年三月份技术服务费用");
        PayStatus status = jobs.pay("pay", detail).get(0);
        assertEquals("FAIL", status.getState());
        assertTrue(status.getMessage(), status.getMessage().contains("不能超过10个字"));
    }

    @Test
    public void detailOfTodayAndOfAPastRangeComesPageByPage() {
        // D1 debits MAIN by 12.34 today, and the test expects it as the last entry of today's
        // detail.
        jobs.pay("pay", payment("D1", MAIN, PARTNER, "北京华信科技有限公司", "12.34"));
        String today = LocalDate.now().toString();
        List<DetailInfo> todays = ((DetailResponse) jobs.detail(MAIN, "CNY", today, today).getData()).getBody();
        assertEquals(0, new BigDecimal("12.34").compareTo(todays.get(todays.size() - 1).getDebitAmount()));

        // The past range March 1 to 10 has six entries on MAIN. The first is a credit of 80000.00
        // and the last a credit of 20000.00.
        List<DetailInfo> march = ((DetailResponse) jobs.detail(MAIN, "CNY", "2025-03-01", "2025-03-10").getData()).getBody();
        assertEquals(6, march.size());
        assertEquals(0, new BigDecimal("80000.00").compareTo(march.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("20000.00").compareTo(march.get(5).getCreditAmount()));

        // For an unknown account the detail call returns an unsuccessful ApiResult whose message
        // carries the bank code B0011, rather than throwing.
        ApiResult unknown = jobs.detail("0200009999999999999", "CNY", "2025-03-01", "2025-03-10");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("B0011"));
    }
}
