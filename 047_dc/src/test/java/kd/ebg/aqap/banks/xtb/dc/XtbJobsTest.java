/*
 * Runs the bank's balance, detail, payment and payment-status jobs end to end against the front
 * end that XtbDcFront provides. A single BankJobs instance is started once for the class and
 * logged in again before each test with the head parameters and the file exchange directory. Tests
 * compare job results with the front end's ledger. One test sends nine payments of different kinds
 * through the routing rules, confirms them by status query, and then checks balances and the
 * detail for today.
 */
package kd.ebg.aqap.banks.xtb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.straight.OtherBankBatchStraightPaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.XtbDcFront;

/**
 * The Bank of Xingtai jobs (balance, detail, payments and their status queries), from the web API entries
 * and the scheduler's biz service to the bank's front-end stand-in on a loopback port; batch payments
 * hand their lines over in files in the stand-in's exchange directory.
 */
public class XtbJobsTest {
    /**
     * The paying account, which also has history detail and receives the income payment.
     */
    private static final String PAYER = "803010100000011111";
    /**
     * A second known account, used as a payee within the bank and as the second balance row.
     */
    private static final String LOGISTICS = "803010100000022222";
    /**
     * Shared by all tests and created in startBank, so tests see each other's ledger changes.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("XTB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // The login supplies the head parameters that GLBPacker reads, and file_dir points batch
        // uploads at the front end's directory.
        jobs.login("cms_corp_no", "XT0001", "user_no", "U01", "channel", "ERP", "sign", "0", "check_flag", "0",
                "file_dir", XtbDcFront.FILE_DIR, "file_timeout", "0");
    }

    /**
     * Each batchSeqID is "XB-" plus the sub-business type, so payments of one type share a batch.
     * The count becomes totalCount, which decides whether the single or the batch implementation
     * matches. Only cross-bank payees get a bank code.
     */
    private static JSONObject payment(String id, String subBizType, String useCn, String payee, String amount, boolean sameBank, int count) {
        String payeeName = payee.equals(LOGISTICS) ? "邢台顺达物流有限公司" : "北京华信科技有限公司";
        return BankJobs.payment(id, PAYER, "邢台钢铁贸易有限公司", payee, payeeName, amount, sameBank).fluentPut("batchSeqID", "XB-" + subBizType)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", useCn).fluentPut("explanation", useCn)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("totalCount", count);
    }

    private static List<DetailInfo> detail(String accNo, LocalDate from, LocalDate to) {
        return BankJobs.rows(jobs.detail(accNo, "CNY", from.toString(), to.toString()));
    }

    private static BigDecimal balance(String accNo) {
        // Reads the ledger directly rather than through a balance job, so it can serve as the
        // expected value.
        return jobs.ledger().account(accNo).getBalance();
    }

    @Test
    public void balanceOfTwoAccountsAndAnUnknownAccount() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, LOGISTICS);
        assertEquals(2, balances.size());
        // Results come back in request order, so index 1 is the second account.
        assertEquals(0, balance(LOGISTICS).compareTo(balances.get(1).getCurrentBalance()));
        try {
            jobs.balance("balance", "803010100000099999");
            throw new AssertionError("balance of an unknown account");
        } catch (RuntimeException e) {
            // The unknown account must surface the front end's error code E1001 in the exception
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains("E1001"));
        }
    }

    @Test
    public void historyDetailOverAPastRangeAndAnUnknownAccount() {
        List<DetailInfo> details = detail(PAYER, LocalDate.of(2025, 4, 1), LocalDate.of(2025, 4, 30));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("80000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(LOGISTICS, details.get(1).getOppAccNo());
        // Unlike the balance job, the detail job reports the failure in its result instead of
        // throwing.
        ApiResult unknown = jobs.detail("803010100000099999", "CNY", "2025-04-01", "2025-04-30");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("E1001"));
    }

    @Test
    public void eachRouteIsPaidSettledByItsStatusQueryAndShownInTodaysDetail() {
        // Adds a routing rule for OtherBankBatchStraightPaymentImpl on the use text that payment
        // C1 carries.
        jobs.payRule(4701L, OtherBankBatchStraightPaymentImpl.class.getName(), 1, "useCn", "超级网银收款");
        BigDecimal before = balance(PAYER);
        BigDecimal icbc = balance("0200001109200012345");
        List<JSONObject> details = new ArrayList<>();
        // Count 1 routes to the single payment, as with A1, I1, C1 and U1. B1 and B2 have count 2
        // and go together as one batch, as do W1 and W2.
        details.add(payment("S1", "pay", "货款", "0200001109200012345", "10.00", false, 1));
        details.add(payment("A1", "pay_for_capital_allocation", "资金下拨", LOGISTICS, "20.00", true, 1));
        details.add(payment("B1", "pay", "货款", LOGISTICS, "30.00", true, 2));
        details.add(payment("B2", "pay", "货款", "31050162540000000123", "40.00", false, 2));
        details.add(payment("W1", "pay_for_salary", "工资", "6231800000012345678", "50.00", true, 2));
        details.add(payment("W2", "pay_for_salary", "工资", "6231800000099999999", "60.00", true, 2));
        details.add(payment("I1", "income", "货款", "0200001109200012345", "70.00", false, 1));
        details.add(payment("C1", "pay", "超级网银收款", LOGISTICS, "80.00", true, 1));
        details.add(payment("U1", "pay", "货款", "9999999999", "90.00", false, 1));
        List<PayStatus> paid = jobs.pay("pay", details.toArray());
        for (PayStatus status : paid) {
            // Every payment starts as SUBMITED, which is the state parse sets when the head's code
            // resolves to 0000.
            assertEquals(status.getDetailSeqID(), "SUBMITED", status.getState());
        }
        List<PayStatus> states = jobs.queryPay("queryPay", "S1", "A1", "B1", "B2", "W1", "W2", "I1", "C1", "U1");
        // The expected states follow the order of the IDs queried; W2 and U1 fail, so their 60 and
        // 90 are not in the balance change below.
        String[] expected = {"SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "FAIL", "SUCCESS", "SUCCESS", "FAIL"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(states.get(i).getDetailSeqID(), expected[i], states.get(i).getState());
        }
        // paid 10+20+30+40+50+80, collected 70 from the ICBC account
        assertEquals(0, before.subtract(new BigDecimal("160.00")).compareTo(balance(PAYER)));
        // The counterparty of S1 and I1 gains S1's 10 and gives up I1's 70.
        assertEquals(0, icbc.add(new BigDecimal("10.00")).subtract(new BigDecimal("70.00")).compareTo(balance("0200001109200012345")));

        List<DetailInfo> today = detail(PAYER, LocalDate.now(), LocalDate.now());
        // Seven rows are expected, one for each successful payment: S1, A1, B1, B2, W1, I1 and C1.
        assertEquals(7, today.size());
        // The last detail row's running balance must equal the ledger balance after all the
        // movements.
        assertEquals(0, balance(PAYER).compareTo(today.get(today.size() - 1).getBalance()));
    }
}
