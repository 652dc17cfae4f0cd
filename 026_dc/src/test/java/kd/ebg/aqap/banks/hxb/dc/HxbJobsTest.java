package kd.ebg.aqap.banks.hxb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.hxb.dc.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank.InnerBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank.OutterBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.BaseService;

/**
 * The Hua Xia Bank jobs, from the web API entries and the scheduler's biz services to the bank's
 * front-end stand-in (TCP, '#'-separated GBK messages) on a loopback port, each bank call holding the
 * front-end lock in ZooKeeper. The login's settings choose the payment model and the detail interfaces.
 */
public class HxbJobsTest {
    private static final String PAYER = "10250000000011";
    private static final String PAYER_NAME = "北京华夏远航科技有限公司";
    private static final String PEER = "10250000000022";
    private static final String PEER_NAME = "北京华夏远航物流有限公司";
    /**
     * Clearing numbers: giving one to payment() makes the payment cross-bank.
     */
    private static final String PSBC = "403100000004";
    private static final String ICBC = "102100000021";
    /**
     * Computed once when the class is loaded, and used as both ends of the today ranges.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("HXB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login();
    }

    /** A payment from the payer; a payee clearing number (cnaps) makes it cross-bank. */
    private static JSONObject payment(String id, String subBizType, String payee, String name, String amount, String cnaps,
                                      boolean individual) {
        // The last BankJobs.payment argument is true only when no clearing number is given;
        // incomeCnaps stays null in that case.
        return BankJobs.payment(id, PAYER, PAYER_NAME, payee, name, amount, cnaps == null).fluentPut("subBizType", subBizType)
                .fluentPut("incomeCnaps", cnaps).fluentPut("individual", individual);
    }

    /** The pay implementation the bank's pretreatment chose for the payment, as the platform keeps it. */
    private static String impl(String detailSeqID) {
        // The lookup needs a platform context: it opens one from the queryPay header with the test
        // tenant as customer id.
        EBHeader header = jobs.header("queryPay");
        header.setCustomID(BankJobs.TENANT);
        BaseService.openContext(header);
        try {
            return PaymentInfoService.getInstance().selectByDetailSeqID(detailSeqID).getImplClassName();
        } finally {
            // Removes the context even when the lookup throws, so it does not carry over to later
            // calls on this thread.
            EBContext.removeContext();
        }
    }

    /**
     * Checks both the count and the order of the balances; each current balance must equal the
     * ledger balance of the account at the same position.
     */
    private static void assertBalances(List<BalanceInfo> balances, String... accNos) {
        assertEquals(accNos.length, balances.size());
        for (int i = 0; i < accNos.length; i++) {
            assertEquals(accNos[i], balances.get(i).getBankAcnt().getAccNo());
            assertEquals(0, jobs.ledger().account(accNos[i]).getBalance().compareTo(balances.get(i).getCurrentBalance()));
        }
    }

    @Test
    public void balanceOfTwoAccountsAndOfAnAccountTheBankDoesNotKeep() {
        assertBalances(jobs.balance("balance", PAYER, PEER), PAYER, PEER);
        try {
            // An account the bank does not keep throws instead of returning, and the message
            // carries EL4114.
            jobs.balance("balance", "10250000000099");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("EL4114"));
        }
    }

    @Test
    public void historyBalanceIsTheBalanceAtThatDaysEnd() {
        // One-day history range. The payer's balance at that day's end is 950000.00 and the peer's
        // is 100000.00, and the balance date is that same day.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-04", "2025-03-04", PAYER, PEER);
        assertEquals(0, new BigDecimal("950000.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("100000.00").compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(LocalDate.of(2025, 3, 4), balances.get(1).getBalanceDateTime().toLocalDate());
    }

    @Test
    public void batchBalanceOfThreeAccountsInOneRequest() {
        // One batchBalance request for three accounts, with today as both ends of the range.
        assertBalances(jobs.balance("batchBalance", TODAY, TODAY, Arrays.asList(PAYER, PEER, "10250000000033")),
                PAYER, PEER, "10250000000033");
    }

    @Test
    public void eachRouteIsPaidAndQueriedToSuccess() {
        // Eight payments cover the routes: allocation, same-bank and cross-bank company, same-bank
        // and cross-bank individual, and salary with and without a clearing number.
        List<PayStatus> states = jobs.pay("pay", payment("A1", "pay_for_capital_allocation", PEER, PEER_NAME, "3000.00", null, false),
                payment("C1", "pay", PEER, PEER_NAME, "120.00", null, false),
                payment("C2", "pay", "100101000000000011", "北京邮联商贸有限公司", "500.00", PSBC, false),
                payment("I1", "pay", "6230200010000001", "王芳", "80.00", null, true),
                payment("I2", "pay", "6217991000000000011", "赵敏", "60.00", PSBC, true),
                payment("S1", "pay_for_salary", "6230200010000001", "王芳", "800.00", null, true),
                payment("S2", "pay_for_salary", "6230200010000002", "刘洋", "750.00", null, true),
                payment("S3", "pay_for_salary", "6222020200001234567", "张三", "900.00", ICBC, true));
        for (PayStatus state : states) {
            assertEquals(state.getDetailSeqID(), "SUBMITED", state.getState());
        }
        for (PayStatus state : jobs.queryPay("queryPay", "A1", "C1", "C2", "I1", "I2", "S1", "S2", "S3")) {
            assertEquals(state.getDetailSeqID(), "SUCCESS", state.getState());
        }
        // Only the stored class shows which route was taken. Payments without a clearing number
        // get the same-bank classes, those with one get the cross-bank variants; S1 is not
        // checked.
        assertEquals(AllocationPayImpl.class.getName(), impl("A1"));
        assertEquals(InnerBankPayImpl.class.getName(), impl("C1"));
        assertEquals(OutterBankPayImpl.class.getName(), impl("C2"));
        assertEquals(IndividualPayImpl.class.getName(), impl("I1"));
        assertEquals(kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank.IndividualPayImpl.class.getName(), impl("I2"));
        assertEquals(SalaryPayImpl.class.getName(), impl("S2"));
        assertEquals(kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank.SalaryPayImpl.class.getName(), impl("S3"));
        // S2 pays 750.00 into this account, and the ledger must show 1750.00 afterwards.
        assertEquals(0, new BigDecimal("1750.00").compareTo(jobs.ledger().account("6230200010000002").getBalance()));
    }

    @Test
    public void individualPaymentsOfWholeAmountsAreQueriedToSuccess() {
        // Amounts without decimals, such as "80", must still pay and query to SUCCESS on both the
        // same-bank and the cross-bank individual route.
        jobs.pay("pay", payment("J1", "pay", "6230200010000001", "王芳", "80", null, true),
                payment("J2", "pay", "6217991000000000011", "赵敏", "60", PSBC, true));
        assertEquals("{J1=SUCCESS, J2=SUCCESS}", BankJobs.statesById(jobs.queryPay("queryPay", "J1", "J2")).toString());
    }

    @Test
    public void paymentToAnUnknownAccountIsQueriedToFailure() {
        // Submitted with a clearing number to an unknown account: accepted as SUBMITED, then FAIL
        // on query.
        assertEquals("SUBMITED", jobs.pay("pay", payment("U1", "pay", "9999999999", "不存在的公司", "30.00", ICBC, false)).get(0).getState());
        assertEquals("FAIL", jobs.queryPay("queryPay", "U1").get(0).getState());
    }

    @Test
    public void authorizedPaymentWaitsForApprovalThenSucceeds() {
        // Switches the login's payment model to payment_authorized, which makes the bank route W1
        // to AuthorizedPayImpl.
        BankJobs.property(BankJobs.LOGIN, "HXB_DC_PAYMENT_MODEL", "payment_authorized");
        PayStatus state = jobs.pay("pay", payment("W1", "pay", PEER, PEER_NAME, "250.00", null, false)).get(0);
        assertEquals("SUBMITED", state.getState());
        assertEquals(AuthorizedPayImpl.class.getName(), impl("W1"));
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "W1").get(0).getState());
    }

    @Test
    public void useCodeTheBankCannotConvertIsRefusedBeforeSending() {
        JSONObject detail = payment("E1", "pay", PEER, PEER_NAME, "10.00", null, false);
        // A use code the bank cannot convert makes the payment FAIL at pay time, with the message
        // naming the code.
        detail.put("useCode", "01");
        PayStatus state = jobs.pay("pay", detail).get(0);
        assertEquals("FAIL", state.getState());
        assertTrue(state.getMessage(), state.getMessage().contains("尚未实现付款用途统一编码01"));
    }

    @Test
    public void todayAndHistoryDetailThroughEitherInterface() {
        jobs.pay("pay", payment("D1", "pay", PEER, PEER_NAME, "12.34", null, false));
        // The loop runs twice. The first pass uses the login's default detail interface; the
        // second sets HXB_DC_DETAIL_INTERFAZE to false, and both must return the same rows.
        for (boolean interface8012 : new boolean[]{true, false}) {
            if (!interface8012) {
                BankJobs.property(BankJobs.LOGIN, "HXB_DC_DETAIL_INTERFAZE", "false");
            }
            List<DetailInfo> today = BankJobs.rows(jobs.detail(PAYER, TODAY, TODAY));
            DetailInfo last = today.get(today.size() - 1);
            assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
            assertEquals(PEER, last.getOppAccNo());
            // Fixed past month with two booked rows: the first a 200000.00 credit, the second with
            // a set time of day.
            List<DetailInfo> history = BankJobs.rows(jobs.detail(PAYER, "2025-03-01", "2025-03-31"));
            assertEquals(2, history.size());
            assertEquals(0, new BigDecimal("200000.00").compareTo(history.get(0).getCreditAmount()));
            assertEquals("2025-03-05T14:05:30", history.get(1).getTransTime().toString());
        }
        // The unknown account is refused with EL4114 on the detail query as well.
        ApiResult unknown = jobs.detail("10250000000099", "2025-03-01", "2025-03-31");
        assertTrue(unknown.getMessage(), !unknown.isSuccess() && unknown.getMessage().contains("EL4114"));
    }
}
