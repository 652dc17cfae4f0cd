package kd.ebg.aqap.banks.hbnxs.dc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.DetailService;
import kd.ebg.aqap.mservice.impl.PayService;
import kd.ebg.aqap.mservice.impl.QueryPayService;
import kd.ebg.aqap.stub.bankfront.Payment;

/**
 * The Hubei Rural Credit Union jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in (socket messages, statement file through the front-end proxy) on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper. Payments name their pay and query classes themselves.
 */
public class HbnxsJobsTest {
    private static final String PAYER = "82010000012345678";
    private static final String PAYEE = "82010000012345679";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("HBNXS_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("frontProxy_port", String.valueOf(jobs.port()), "CORP_NO", "C0024");
        jobs.ledger().setHoldPayments(false);
    }

    private static JSONObject payment(String id, String payee, String payeeName, boolean sameBank, String amount) {
        return new JSONObject().fluentPut("detailSeqID", id).fluentPut("subBizType", "pay").fluentPut("accNo", PAYER)
                .fluentPut("accName", "武汉江城建材有限公司").fluentPut("incomeAccNo", payee).fluentPut("incomeAccName", payeeName)
                .fluentPut("amount", new BigDecimal(amount)).fluentPut("currency", "CNY").fluentPut("explanation", "材料款")
                .fluentPut("sameBank", sameBank).fluentPut("implClassName", PaymentImpl.class.getName())
                .fluentPut("queryImplClassName", QryPaymentImpl.class.getName());
    }

    private static List<String> states(Object response) {
        return ((PayStatusResponse) response).getBody().stream().map(PayStatus::getState).collect(Collectors.toList());
    }

    private static ApiResult todaysDetail(String accNo) {
        String today = LocalDate.now().toString();
        return jobs.webApi(new DetailService(), "detail", new JSONObject().fluentPut("accNo", accNo)
                .fluentPut("currency", "CNY").fluentPut("startDate", today).fluentPut("endDate", today));
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(PAYEE, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void transfersAreBookedAndARefusedOneIsLeftUnknown() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "UNKNOWN"), states(jobs.call(new PayService(), "pay", Arrays.asList(
                payment("P1", PAYEE, "襄阳汉江农资有限公司", true, "100.00"),
                payment("P2", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("P3", "9999999999", "不存在的公司", false, "50.00")))));
        assertEquals(0, before.subtract(new BigDecimal("300.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void heldTransfersAreQueriedOnceTheBankSettlesOrRefusesThem() {
        jobs.ledger().setHoldPayments(true);
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), states(jobs.call(new PayService(), "pay", Arrays.asList(
                payment("H1", PAYEE, "襄阳汉江农资有限公司", true, "31.00"),
                payment("H2", "0200001109200012345", "北京华信科技有限公司", false, "32.00")))));
        for (Payment p : jobs.ledger().payments()) {
            if (p.getStatus() == Payment.Status.PROCESSING && p.getAmount().compareTo(new BigDecimal("31.00")) == 0) {
                jobs.ledger().settle(p.getClientSerial());
            } else if (p.getStatus() == Payment.Status.PROCESSING) {
                jobs.ledger().reject(p.getClientSerial(), "收款行退回");
            }
        }
        PayStatusResponse response = (PayStatusResponse) jobs.call(new QueryPayService(), "queryPay", Arrays.asList("H1", "H2"));
        assertEquals(Arrays.asList("SUCCESS", "UNKNOWN"), states(response));
    }

    @Test
    public void todaysDetailComesFromTheStatementFileAndRefusesAnUnknownAccount() {
        jobs.call(new PayService(), "pay", Arrays.asList(payment("D1", PAYEE, "襄阳汉江农资有限公司", true, "123.45")));
        List<DetailInfo> details = ((DetailResponse) todaysDetail(PAYEE).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(PAYER, last.getOppAccNo());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getCreditAmount()));
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(last.getBalance()));
        assertFalse(todaysDetail("82010000099999999").isSuccess());
    }
}
