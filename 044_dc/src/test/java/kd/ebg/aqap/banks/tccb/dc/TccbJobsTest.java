package kd.ebg.aqap.banks.tccb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.DetailService;
import kd.ebg.aqap.mservice.impl.ListBankService;
import kd.ebg.aqap.mservice.impl.PayService;

/**
 * The TCCB jobs, from the web API entries to the bank's B2e front-end stand-in on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper. The bank has no payment status query.
 */
public class TccbJobsTest {
    private static final String PAYER = "102501000012345601";
    private static final String PAYEE = "102501000012345602";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("TCCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("userID", "TC0000123", "userPassword", "secret", "operatorID", "OP01");
    }

    private static PayStatus pay(String detailSeqID, String subBizType, String payee, String payeeName, boolean sameBank, String amount) {
        JSONObject detail = new JSONObject();
        detail.put("detailSeqID", detailSeqID);
        detail.put("subBizType", subBizType);
        detail.put("useCode", "-1");
        detail.put("useCN", "运费");
        detail.put("accNo", PAYER);
        detail.put("accName", "天津海河物流有限公司");
        detail.put("incomeAccNo", payee);
        detail.put("incomeAccName", payeeName);
        detail.put("incomeCnaps", sameBank ? null : "102100000021");
        detail.put("amount", new BigDecimal(amount));
        detail.put("currency", "CNY");
        detail.put("explanation", "运费");
        detail.put("sameBank", sameBank);
        return ((PayStatusResponse) jobs.call(new PayService(), "pay", Arrays.asList(detail))).getBody().get(0);
    }

    private static ApiResult detail(String accNo, LocalDate from, LocalDate to) {
        Map<String, Object> body = new HashMap<>();
        body.put("accNo", accNo);
        body.put("currency", "CNY");
        body.put("startDate", from.toString());
        body.put("endDate", to.toString());
        return jobs.webApi(new DetailService(), "detail", body);
    }

    @Test
    public void theBankIsListed() {
        ListBankResponse banks = (ListBankResponse) jobs.call(new ListBankService(), "listBank", null);
        assertTrue(banks.getBody().stream().anyMatch(b -> "TCCB_DC".equals(b.getBankVersionID())));
    }

    @Test
    public void historyDetailOverAPastRangeAndOfAnAccountTheBankDoesNotKeep() {
        List<DetailInfo> details = ((DetailResponse) detail(PAYER, LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31)).getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("4500.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals(0, new BigDecimal("600000.00").compareTo(details.get(1).getBalance()));
        ApiResult unknown = detail("102501000012345699", LocalDate.of(2025, 3, 1), LocalDate.of(2025, 3, 31));
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("AC01"));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        pay("T1", "pay", PAYEE, "天津滨海化工贸易有限公司", true, "56.78");
        List<DetailInfo> details = ((DetailResponse) detail(PAYER, LocalDate.now(), LocalDate.now()).getData()).getBody();
        assertTrue(details.stream().anyMatch(d -> new BigDecimal("56.78").compareTo(d.getDebitAmount()) == 0));
    }

    @Test
    public void transfersWithinAndOutOfTheBankAreTakenAndARefusalIsLeftUnconfirmed() {
        BigDecimal before = jobs.ledger().account(PAYEE).getBalance();
        assertEquals("SUBMITED", pay("I1", "pay", PAYEE, "天津滨海化工贸易有限公司", true, "200.00").getState());
        assertEquals(0, before.add(new BigDecimal("200.00")).compareTo(jobs.ledger().account(PAYEE).getBalance()));
        assertEquals("SUBMITED", pay("O1", "pay", "0200001109200012345", "北京华信科技有限公司", false, "300.00").getState());
        PayStatus refused = pay("O2", "pay", "9999999999", "不存在的公司", false, "100.00");
        assertEquals("UNKNOWN", refused.getState());
        assertTrue(refused.getMessage(), refused.getMessage().contains("TR02"));
        assertEquals("FAIL", pay("S1", "pay_for_salary", PAYEE, "天津滨海化工贸易有限公司", true, "1.00").getState());
    }
}
