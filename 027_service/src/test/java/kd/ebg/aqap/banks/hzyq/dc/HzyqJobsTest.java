package kd.ebg.aqap.banks.hzyq.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Hangzhou jobs, from the web API entries to the bank's front-end stand-in on a loopback
 * port, each bank call holding the front-end lock in ZooKeeper. The platform's pay rules send salary to
 * the salary batch and other payments to the batch transfer.
 */
public class HzyqJobsTest {
    private static final String PAYER = "3301040160000123456";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("HZYQ_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("erpSysCode", "KDERP", "custNo", "HZ0001", "uri", "/erp/gateway");
        // Rule 9271 sends pay_for_salary payments to SalaryPayImpl; rule 9272 sends pay payments
        // to CompanyBatchPayImpl.
        jobs.payRule(9271L, "kd.ebg.aqap.banks.hzyq.dc.service.payment.salary.SalaryPayImpl", 1, "subBizType", "pay_for_salary");
        jobs.payRule(9272L, "kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay.CompanyBatchPayImpl", 2, "subBizType", "pay");
    }

    private static JSONObject payment(String id, String subBizType, String payee, String name, String amount, String use) {
        // use fills both useCN and explanation. individual is true only for salary, and
        // requestTime is set to now.
        return BankJobs.payment(id, PAYER, "杭州钱塘机电有限公司", payee, name, amount, true).fluentPut("subBizType", subBizType)
                .fluentPut("useCN", use).fluentPut("explanation", use).fluentPut("individual", "pay_for_salary".equals(subBizType))
                .fluentPut("requestTime", LocalDateTime.now());
    }

    /**
     * A salary payment also carries the totalAmount and totalCount its whole batch claims, so
     * every payment in one batch must carry the same pair.
     */
    private static JSONObject salary(String id, String payee, String name, String amount, String total, int count) {
        JSONObject detail = payment(id, "pay_for_salary", payee, name, amount, "工资");
        detail.put("totalAmount", new BigDecimal(total));
        detail.put("totalCount", count);
        return detail;
    }

    @Test
    public void batchTransferRowsAreQueriedEachToItsOwnResult() {
        // B2 is made cross-bank by turning off sameBank and adding a clearing number.
        JSONObject crossBank = payment("B2", "pay", "31050162540000000123", "上海远航贸易有限公司", "250.00", "货款");
        crossBank.put("sameBank", false);
        crossBank.put("incomeCnaps", "105290000017");
        List<PayStatus> paid = jobs.pay("pay", payment("B1", "pay", "3301040160000654321", "杭州湖滨文化传媒有限公司", "150.00", "服务费"),
                crossBank, payment("B3", "pay", "3301040169999999999", "不存在的公司", "30.00", "货款"));
        for (PayStatus status : paid) {
            assertEquals(status.getDetailSeqID(), "SUBMITED", status.getState());
        }
        // B3's account is unknown, so only B3 fails, while B1 and B2 in the same batch succeed.
        assertEquals("{B1=SUCCESS, B2=SUCCESS, B3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "B1", "B2", "B3")).toString());
    }

    @Test
    public void salaryBatchesAreQueriedToSuccessOrFailureAndWrongTotalsAreRefused() {
        // Totals match the rows: 300.00 + 320.00 = 620.00 over 2 rows.
        jobs.pay("pay", salary("W1", "6223091234560001", "王芳", "300.00", "620.00", 2),
                salary("W2", "6223091234560002", "陈磊", "320.00", "620.00", 2));
        jobs.pay("pay", salary("W3", "6223099999999999", "赵六", "80.00", "80.00", 1));
        // The batch claims 1.00 against a 100.00 row and is refused at pay time with FAIL.
        assertEquals("FAIL", jobs.pay("pay", salary("W4", "6223091234560001", "王芳", "100.00", "1.00", 1)).get(0).getState());
        assertEquals("{W1=SUCCESS, W2=SUCCESS, W3=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "W1", "W2", "W3")).toString());
    }

    @Test
    public void aMixedSalaryBatchGivesEachPaymentItsOwnRowsState() {
        // 50.00 + 40.00 = 90.00 over 2 rows; the batch is accepted, and W6's unknown account fails
        // on its own.
        jobs.pay("pay", salary("W5", "6223091234560001", "王芳", "50.00", "90.00", 2),
                salary("W6", "6223099999999999", "赵六", "40.00", "90.00", 2));
        assertEquals("{W5=SUCCESS, W6=FAIL}", BankJobs.statesById(jobs.queryPay("queryPay", "W5", "W6")).toString());
    }

    @Test
    public void todayDetailShowsTodaysPaymentAndRefusesAnUnknownAccount() {
        jobs.pay("pay", payment("D1", "pay", "3301040160000654321", "杭州湖滨文化传媒有限公司", "12.34", "服务费"));
        String today = LocalDate.now().toString();
        // Today's detail for the payer in CNY; the newest row is the last one.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "CNY", today, today));
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals("3301040160000654321", last.getOppAccNo());
        // An unknown account gives an unsuccessful result whose message reports that the
        // today-detail query failed.
        ApiResult unknown = jobs.detail("3301049999999999999", "CNY", today, today);
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("当日明细查询失败"));
    }
}
