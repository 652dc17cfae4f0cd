/*
 * Runs the bank's single and batch balance, payment, payment-query and detail jobs end to end
 * through BankJobs against its ledger. The bank is started once for the class. Before each test it
 * logs in with entUserId and registers the pay rule for sub business type "pay". The tests share
 * one running bank, so money checks compare before and after values rather than fixed balances.
 */
package kd.ebg.aqap.banks.gzc.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Ganzhou jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 */
public class GzcJobsTest {
    private static final String PAYER = "792010100100012301";
    private static final String OTHER = "792010100100012302";
    private static final String THIRD = "792010100100012303";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("GZC_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    /** The login, and the platform's pay rule that sends this bank version's payments to the company transfer. */
    @Before
    public void platform() {
        jobs.login("entUserId", "GZ0001");
        jobs.payRule(21001L, "kd.ebg.aqap.banks.gzc.dc.service.payment.company.CompanyPayImpl", 1, "subBizType", "pay");
    }

    /** A payment from the payer with the payee's bank and clearing number. */
    private static JSONObject payment(String id, String payee, String name, boolean sameBank, String amount) {
        // The same-bank flag picks both the payee bank name and the clearing number.
        return BankJobs.payment(id, PAYER, "赣州赣南脐橙集团有限公司", payee, name, amount, sameBank)
                .fluentPut("incomeBankName", sameBank ? "赣州银行营业部" : "中国工商银行北京分行营业部")
                .fluentPut("incomeCnaps", sameBank ? "313428000019" : "102100000021");
    }

    @Test
    public void balanceAccountByAccountAndBatchBalanceOfSeveralAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, OTHER);
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account(OTHER).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // batchBalance returns one result per requested account in request order, so index 2 is
        // THIRD, checked here on available balance.
        List<BalanceInfo> batch = jobs.balance("batchBalance", PAYER, OTHER, THIRD);
        assertEquals(3, batch.size());
        assertEquals(THIRD, batch.get(2).getBankAcnt().getAccNo());
        assertEquals(0, jobs.ledger().account(THIRD).getAvailableBalance().compareTo(batch.get(2).getAvailableBalance()));
        try {
            // One unknown account in the batch fails the whole call, with YQLT0002 in the message.
            jobs.balance("batchBalance", PAYER, "792010100199999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("YQLT0002"));
        }
    }

    @Test
    public void transfersAreQueriedToSuccessOrFailureAndMoveMoney() {
        // The starting balance is read through the balance job rather than the ledger, so the
        // check below also runs through balance parsing.
        BigDecimal before = jobs.balance("balance", OTHER).get(0).getCurrentBalance();
        List<PayStatus> paid = jobs.pay("pay", payment("P1", OTHER, "赣州稀土新材料有限公司", true, "300.00"),
                payment("P2", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("P3", "0200009999999999999", "不存在的公司", false, "100.00"));
        for (PayStatus status : paid) {
            assertEquals(status.getDetailSeqID(), "SUBMITED", status.getState());
        }
        assertEquals("{P1=SUCCESS, P2=SUCCESS, P3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "P1", "P2", "P3")).toString());
        // Only P1 credits OTHER, so after the query its balance is exactly 300.00 higher.
        assertEquals(0, before.add(new BigDecimal("300.00")).compareTo(jobs.balance("balance", OTHER).get(0).getCurrentBalance()));
    }

    @Test
    public void todaysDetailReadsEveryPageAndHistoryDetailAPastRange() {
        // Eleven payments over a page of ten force a second detail page. In these tests THIRD only
        // receives these payments, so exactly 11 entries are expected.
        List<JSONObject> payments = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            payments.add(payment("D" + i, THIRD, "赣州章贡文旅发展有限公司", true, i + ".00"));
        }
        jobs.pay("pay", payments.toArray());
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(THIRD, today, today).getData()).getBody();
        assertEquals(11, details.size());
        // Index 10 is the last entry, the 11.00 credit from PAYER.
        assertEquals(0, new BigDecimal("11.00").compareTo(details.get(10).getCreditAmount()));
        assertEquals(PAYER, details.get(10).getOppAccNo());
        List<DetailInfo> march = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, march.size());
        assertEquals(0, new BigDecimal("8000.00").compareTo(march.get(1).getDebitAmount()));
        // Unlike the balance job, the detail job does not throw for an unknown account; it returns
        // an unsuccessful ApiResult whose message carries YQLT0002.
        ApiResult unknown = jobs.detail("792010100199999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("YQLT0002"));
    }
}
