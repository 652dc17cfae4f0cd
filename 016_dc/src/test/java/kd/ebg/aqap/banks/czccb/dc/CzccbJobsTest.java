package kd.ebg.aqap.banks.czccb.dc;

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

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.Payment;

/**
 * The Bank of Cangzhou jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (length-framed TCP messages, each signed by the INFOSEC signing service on the same port), each bank
 * call holding the front-end lock in ZooKeeper.
 */
public class CzccbJobsTest {
    /**
     * Payer and same-bank payee for most tests; their seeded history gives the past-range figures
     * below.
     */
    private static final String PAYER = "100012000012345601";
    private static final String PAYEE = "100012000012345602";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("CZCCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Login values are name/value pairs for the fields Packer reads into the header: customer
        // ID, user ID, certificate type and number.
        jobs.login("signPort", String.valueOf(jobs.port()), "customerId", "CZ0000123", "user_id", "CZU001",
                "certType", "01", "certNo", "91130900MA0ABCDE1X");
    }

    /** A payment from the payer, explained as 三月款项; salary goes to a person. */
    private static JSONObject payment(String id, String subBizType, String payeeAccNo, String payeeName, boolean sameBank, String amount) {
        // Salary payments set individual to true. A cross-bank payment gets a payee CNAPS code and
        // a same-bank one a null code.
        return BankJobs.payment(id, PAYER, "沧州渤海化工有限公司", payeeAccNo, payeeName, amount, sameBank).fluentPut("subBizType", subBizType)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("explanation", "三月款项")
                .fluentPut("individual", "pay_for_salary".equals(subBizType));
    }

    private static List<DetailInfo> detail(String accNo, String startDate, String endDate) {
        // Unwraps the detail response's body into its rows.
        return ((DetailResponse) jobs.detail(accNo, startDate, endDate).getData()).getBody();
    }

    @Test
    public void balanceOfTwoAccountsAndAnAccountTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // Unlike the rows of known accounts, an unknown account makes the balance call throw, and
        // the message must carry the bank's code CZ0011.
        try {
            jobs.balance("balance", "100012000099999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CZ0011"));
        }
    }

    @Test
    public void todaysDetailShowsTodaysTransfer() {
        jobs.pay("pay", payment("T1", "pay", PAYEE, "沧州运河物流有限公司", true, "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = detail(PAYER, today, today);
        // The last row for today is taken as this transfer, with the payee as counterparty.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
        assertEquals(PAYEE, last.getOppAccNo());
    }

    @Test
    public void historyDetailOverAPastRangeAndNoneForAnAccountTheBankDoesNotKeep() {
        List<DetailInfo> details = detail(PAYER, "2025-03-01", "2025-03-31");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("150000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("20000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals(PAYEE, details.get(1).getOppAccNo());
        // An unknown account gives an empty detail list rather than an exception, unlike the
        // balance query.
        assertTrue(detail("100012000099999999", "2025-03-01", "2025-03-31").isEmpty());
    }

    @Test
    public void companyTransfersAreQueriedToSuccessOrFailureAndCollectionIsRefused() {
        List<PayStatus> sent = jobs.pay("pay", payment("S1", "pay", PAYEE, "沧州运河物流有限公司", true, "300.00"),
                payment("C1", "pay", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("C2", "pay", "9999999999", "不存在的公司", false, "10.00"),
                payment("I1", "income", PAYEE, "沧州运河物流有限公司", true, "10.00"));
        // States follow request order. The same-bank transfer succeeds at once and the cross-bank
        // one is only submitted. The invalid cross-bank account is unknown, and the collection
        // ("income") is refused.
        assertEquals(Arrays.asList("SUCCESS", "SUBMITED", "UNKNOWN", "FAIL"), BankJobs.states(sent));
        assertTrue(sent.get(3).getMessage(), sent.get(3).getMessage().contains("不支批扣业务"));
        // Querying the two cross-bank payments settles them to success and failure.
        assertEquals(Arrays.asList("SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "C1", "C2")));
    }

    @Test
    public void crossBankTransferWithAnAmpersandInItsExplanationIsQueriedToSuccess() {
        // The explanation contains "&", which is special in the XML body; the send must still be
        // submitted and the query succeed.
        PayStatus sent = jobs.pay("pay", payment("C3", "pay", "0200001109200012345", "北京华信科技有限公司", false, "200.00")
                .fluentPut("explanation", "货款&运费")).get(0);
        assertEquals(sent.getMessage(), "SUBMITED", sent.getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "C3").get(0).getState());
    }

    @Test
    public void wagesAreIndividualTransfersQueriedToSuccessOrFailure() {
        jobs.ledger().setHoldPayments(true);
        try {
            List<PayStatus> sent = jobs.pay("pay", payment("W1", "pay_for_salary", "6231330000012345", "王磊", true, "800.00"),
                    payment("W2", "pay_for_salary", "6231330000012345", "王蕾", true, "700.00"));
            // Both go to the same card under different names: the first is submitted, the second
            // unknown.
            assertEquals(Arrays.asList("SUBMITED", "UNKNOWN"), BankJobs.states(sent));
            for (Payment p : jobs.ledger().payments()) {
                // Only payments still processing are settled, by client serial.
                if (p.getStatus() == Payment.Status.PROCESSING) {
                    jobs.ledger().settle(p.getClientSerial());
                }
            }
        } finally {
            jobs.ledger().setHoldPayments(false);
        }
        // After settling, the queries report W1 successful and W2 failed.
        assertEquals(Arrays.asList("SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "W1", "W2")));
    }
}
