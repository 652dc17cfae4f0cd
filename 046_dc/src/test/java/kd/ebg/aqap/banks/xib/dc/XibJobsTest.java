package kd.ebg.aqap.banks.xib.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * The Xiamen International Bank jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in (its exchange and signing services on one loopback port), each bank call holding the
 * front-end lock in ZooKeeper.
 */
public class XibJobsTest {
    private static final String PAYER = "8011000012340001";
    private static final String OTHER = "8011000012340002";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("XIB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("signPort", String.valueOf(jobs.port()), "Cust_Id", "XM0001");
    }

    private static JSONObject payment(String id, String subBizType, String payee, String payeeName, String amount, boolean sameBank) {
        JSONObject detail = new JSONObject();
        detail.put("detailSeqID", id);
        detail.put("subBizType", subBizType);
        detail.put("useCode", "-1");
        detail.put("useCN", "租金");
        detail.put("accNo", PAYER);
        detail.put("accName", "厦门鹭江船舶服务有限公司");
        detail.put("incomeAccNo", payee);
        detail.put("incomeAccName", payeeName);
        detail.put("incomeCnaps", sameBank ? null : "102100000021");
        detail.put("amount", new BigDecimal(amount));
        detail.put("currency", "CNY");
        detail.put("explanation", "租金");
        detail.put("sameBank", sameBank);
        return detail;
    }

    private static Map<String, String> states(List<PayStatus> statuses) {
        Map<String, String> states = new TreeMap<>();
        for (PayStatus status : statuses) {
            states.put(status.getDetailSeqID(), status.getState());
        }
        return states;
    }

    private static List<DetailInfo> details(ApiResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
        return ((DetailResponse) result.getData()).getBody();
    }

    @Test
    public void balanceOfTwoAccountsAndOfOneTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, OTHER);
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account(OTHER).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        try {
            jobs.balance("balance", "8011000099999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("E0001"));
        }
    }

    @Test
    public void transfersAndAllocationsAreQueriedToTheirResults() {
        BigDecimal before = jobs.ledger().account(OTHER).getBalance();
        List<PayStatus> paid = jobs.pay("pay", payment("T1", "pay", OTHER, "厦门鼓浪屿文旅有限公司", "300.00", true),
                payment("T2", "pay", "0200001109200012345", "北京华信科技有限公司", "400.00", false),
                payment("T3", "pay", "0200001109299999999", "不存在的公司", "10.00", false),
                payment("T4", "pay_for_capital_allocation", OTHER, "厦门鼓浪屿文旅有限公司", "2000.00", true),
                payment("T5", "pay_for_salary", "6223091234560001", "王芳", "50.00", false));
        assertEquals("{T1=SUBMITED, T2=SUBMITED, T3=SUBMITED, T4=SUBMITED, T5=FAIL}", states(paid).toString());
        assertTrue(paid.get(4).getMessage(), paid.get(4).getMessage().contains("未实现该种业务类型pay_for_salary"));
        assertEquals("{T1=SUCCESS, T2=SUCCESS, T3=FAIL, T4=SUCCESS}", states(jobs.queryPay("queryPay", "T1", "T2", "T3", "T4")).toString());
        assertEquals(0, before.add(new BigDecimal("2300.00")).compareTo(jobs.ledger().account(OTHER).getBalance()));
    }

    @Test
    public void todayDetailShowsTheDaysTransfer() {
        jobs.pay("pay", payment("D1", "pay", OTHER, "厦门鼓浪屿文旅有限公司", "12.34", true));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = details(jobs.detail(PAYER, today, today));
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals(OTHER, last.getOppAccNo());
    }

    @Test
    public void historyDetailOverAPastMonthAndOfAnAccountTheBankDoesNotKeep() {
        List<DetailInfo> details = details(jobs.detail(PAYER, "2025-03-01", "2025-03-31"));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("12000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals("2025-03-06", details.get(1).getTransDate().toString());
        ApiResult unknown = jobs.detail("8011000099999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("E0001"));
    }
}
