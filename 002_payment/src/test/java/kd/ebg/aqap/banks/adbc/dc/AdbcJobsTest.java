/*
 * Runs the ADBC_DC bank end to end through BankJobs. Seven payments are submitted in one call and
 * one is refused at once for its currency. The result query then settles the other six. Afterwards
 * the payer's ledger balance must have dropped by exactly the sum of the payments that succeeded.
 */
package kd.ebg.aqap.banks.adbc.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Agricultural Development Bank of China jobs (single and batch payments, their status query), from the
 * web API entries to the bank's front-end stand-in on a loopback port.
 */
public class AdbcJobsTest {
    private static final String PAYER = "20313010000000000101";
    /**
     * Started and logged in once for the class; there is no login before each test.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("ADBC_DC");
        jobs.login();
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    private static JSONObject payment(String id, String subBizType, String payee, String name, String amount, boolean sameBank, int count) {
        // batchSeqID is "DB-" + subBizType, so every pay detail shares one batch id, as do the two
        // salary details. count becomes totalCount, which decides between single (1) and batch
        // (2).
        return BankJobs.payment(id, PAYER, "河北农发粮食收储有限公司", payee, name, amount, sameBank).fluentPut("batchSeqID", "DB-" + subBizType)
                .fluentPut("subBizType", subBizType).fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("totalCount", count);
    }

    @Test
    public void singleAndBatchPaymentsAreSettledByTheResultQuery() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        List<JSONObject> details = new ArrayList<>();
        // S1 (pay, count 1) and S2 (allocation) fit SinglePayImpl's match rule; B1 and B2 (pay,
        // count 2) and W1 and W2 (salary) fit BatchPayImpl's.
        details.add(payment("S1", "pay", "20313010000000000202", "石家庄农发种业有限公司", "100.00", true, 1));
        details.add(payment("S2", "pay_for_capital_allocation", "20313010000000000303", "保定农发仓储有限公司", "200.00", true, 1));
        details.add(payment("B1", "pay", "20313010000000000202", "石家庄农发种业有限公司", "300.00", true, 2));
        details.add(payment("B2", "pay", "20313010000000000303", "保定农发仓储有限公司", "400.00", true, 2));
        details.add(payment("W1", "pay_for_salary", "0200001109200012345", "北京华信科技有限公司", "500.00", false, 2));
        details.add(payment("W2", "pay_for_salary", "9999999999", "不存在的公司", "600.00", false, 2));
        details.add(payment("F1", "pay", "20313010000000000202", "石家庄农发种业有限公司", "700.00", true, 1));
        // Switching F1 to USD gets it refused at submit with 只支持人民币CNY, while the other six are
        // submitted.
        details.get(6).put("currency", "USD");
        List<PayStatus> paid = jobs.pay("pay", details.toArray());
        for (int i = 0; i < 6; i++) {
            assertEquals(paid.get(i).getDetailSeqID(), "SUBMITED", paid.get(i).getState());
        }
        assertEquals("FAIL", paid.get(6).getState());
        assertTrue(paid.get(6).getMessage().contains("只支持人民币CNY"));

        // W2 is submitted but fails in the query, because its payee account is unknown to the
        // bank; F1 stays FAIL.
        List<PayStatus> states = jobs.queryPay("queryPay", "S1", "S2", "B1", "B2", "W1", "W2", "F1");
        String[] expected = {"SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "FAIL", "FAIL"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(states.get(i).getDetailSeqID(), expected[i], states.get(i).getState());
        }
        // Only S1, S2, B1, B2 and W1 succeed, so 100+200+300+400+500 = 1500.00 leaves PAYER; W2's
        // 600.00 and F1's 700.00 do not.
        assertEquals(0, before.subtract(new BigDecimal("1500.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }
}
