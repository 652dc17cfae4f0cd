/*
 * Drives the ABC_DC bank end to end through BankJobs. Payments of several sub-types are submitted
 * in one call, the pay class stored for each one is checked, and a status query then settles them
 * against the ledger. Financing purchase, purchase query, redemption, redemption query and product
 * listing are run the same way. One BankJobs instance is started for the whole class and stopped
 * after it, and every test logs in first. Each money check takes a ledger balance before acting
 * and compares it afterwards within the same test.
 */
package kd.ebg.aqap.banks.abc.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.abc.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.inner.InnerPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.batch.transfer.TransferPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.group.GroupPayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.income.IncomePayImpl;
import kd.ebg.aqap.banks.abc.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.business.financing.bank.EBBankQueryFinancingDetailResponse;
import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.entity.biz.financing.FinancingResponse;
import kd.ebg.aqap.common.entity.biz.financing.buy.QueryBuyFinancingRequest;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.financing.FinancingInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.impl.QueryBuyFinancingService;
import kd.ebg.aqap.mservice.impl.QueryRedeemFinancingService;
import kd.ebg.aqap.mservice.impl.RedeemFinancingService;

/**
 * The Agricultural Bank of China jobs (payments, their status query, financing), from the web API
 * entries and the scheduler's biz services to the bank's front-end stand-in on a loopback port, whose
 * files come through the front-end proxy download on the same port.
 */
public class AbcJobsTest {
    /**
     * Paying account of every payment built by payment(); the final balance check of the route
     * test reads this account.
     */
    private static final String PAYER = "11250101040001234";
    private static final String PAYER_NAME = "北京农垦食品有限公司";
    /**
     * Payee of the allocation, inner-batch, collection and unknown-type payments, and also the
     * account that buys and redeems financing products.
     */
    private static final String HARBIN = "23600101040009876";
    /**
     * Shared by all tests: started once before the class and stopped once after it.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("ABC_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Logs in again before each test, with front_proxy_port pointing at the port that jobs
        // listens on.
        jobs.login("front_proxy_port", String.valueOf(jobs.port()));
    }

    /**
     * Builds one payment from PAYER with its own batch id "B-" + id. Same-bank payments get a null
     * CNAPS code and cross-bank ones get a fixed code. count becomes totalCount: P5 and P6 use 2
     * and are expected on the batch classes.
     */
    private static JSONObject payment(String id, String subBizType, String payee, String name, String amount, boolean sameBank, int count) {
        return BankJobs.payment(id, PAYER, PAYER_NAME, payee, name, amount, sameBank).fluentPut("batchSeqID", "B-" + id)
                .fluentPut("subBizType", subBizType).fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("totalCount", count);
    }

    /** The pay class that the bank's routing chose for the saved payment. */
    private static String implOf(String detailSeqID) {
        // The payment lookup runs under the test tenant's context, and the finally removes that
        // context even when the lookup throws.
        EBContext.setContext(EBContext.builder().customID(BankJobs.TENANT).build());
        try {
            return PaymentInfoService.getInstance().selectByDetailSeqID(detailSeqID).getImplClassName();
        } finally {
            EBContext.removeContext();
        }
    }

    @Test
    public void eachRouteIsPaidAndTheStatusQuerySettlesIt() {
        // Sets the login's abc_dc_isTrans2Batch property, then flags both PAYER and P4's payee as
        // group-pool accounts; with both ends flagged, P4 is expected on GroupPayImpl.
        BankJobs.property(BankJobs.LOGIN, "abc_dc_isTrans2Batch", "true");
        for (String accNo : new String[]{PAYER, "11250101040005678"}) {
            BankJobs.property(accNo, "abc_dc_isGroupAcntPool", "true");
        }
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        List<JSONObject> details = new ArrayList<>();
        // P1 to P8 follow the order of the routes list below: P1 cross-bank, P2 same-bank
        // individual, P3 allocation, P4 between the two pool accounts, P5 and P6 count 2 same-bank
        // and cross-bank, P7 salary marked merge, P8 collection.
        details.add(payment("P1", "pay", "0200001109200012345", "北京华信科技有限公司", "100.00", false, 1));
        details.add(payment("P2", "pay", "6228480010123456789", "张伟", "200.00", true, 1));
        details.get(1).put("individual", true);
        details.add(payment("P3", "pay_for_capital_allocation", HARBIN, "哈尔滨北大荒粮油贸易有限公司", "300.00", true, 1));
        details.add(payment("P4", "pay", "11250101040005678", "北京京农物流有限公司", "400.00", true, 1));
        details.add(payment("P5", "pay", HARBIN, "哈尔滨北大荒粮油贸易有限公司", "500.00", true, 2));
        details.add(payment("P6", "pay", "0200001109200012345", "北京华信科技有限公司", "600.00", false, 2));
        details.add(payment("P7", "pay_for_salary", "6228480010123456789", "张伟", "700.00", true, 1));
        details.get(6).put("merge", true);
        details.add(payment("P8", "income", HARBIN, "哈尔滨北大荒粮油贸易有限公司", "800.00", true, 1));
        // P9 pays to an account the bank does not know: it is still submitted, and only the status
        // query fails it.
        details.add(payment("P9", "pay", "9999999999", "不存在的公司", "900.00", false, 1));
        // P10's sub-type has no implementing class, so the pay call fails it at once instead of
        // submitting it.
        details.add(payment("P10", "pay_for_unknown", HARBIN, "哈尔滨北大荒粮油贸易有限公司", "1.00", true, 1));
        List<PayStatus> paid = jobs.pay("pay", details.toArray());
        // The first nine payments, P9 included, are all accepted at submit time.
        for (int i = 0; i < 9; i++) {
            assertEquals(paid.get(i).getDetailSeqID(), "SUBMITED", paid.get(i).getState());
        }
        assertEquals("FAIL", paid.get(9).getState());
        assertTrue(paid.get(9).getMessage().contains("未实现该种业务类型pay_for_unknown"));
        List<Class<?>> routes = Arrays.asList(CompanyPayImpl.class, IndividualPayImpl.class, AllocationPayImpl.class, GroupPayImpl.class,
                InnerPayImpl.class, TransferPayImpl.class, SalaryPayImpl.class, IncomePayImpl.class);
        // Only P1 to P8 are compared with routes; P9 and P10 are not checked for a class.
        for (int i = 0; i < routes.size(); i++) {
            assertEquals(routes.get(i).getName(), implOf("P" + (i + 1)));
        }

        List<PayStatus> states = jobs.queryPay("queryPay", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10");
        for (int i = 0; i < 8; i++) {
            assertEquals(states.get(i).getDetailSeqID(), "SUCCESS", states.get(i).getState());
        }
        // P9 and P10 end FAIL and move no money. The 100 to 700 paid out total 2800.00 and 800.00
        // is collected in, so PAYER ends 2000.00 lower.
        assertEquals("FAIL", states.get(8).getState());
        assertEquals("FAIL", states.get(9).getState());
        // paid out 100..700, collected 800 in
        assertEquals(0, before.subtract(new BigDecimal("2000.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    /**
     * Builds a CNY request for one account and product code, with cshDraFlag fixed at "1"; the
     * caller adds the amount, number or Reserved1.
     */
    private static FinancingInfo financing(String accNo, String productCode) {
        FinancingInfo info = new FinancingInfo();
        info.setAccNo(accNo);
        info.setCurrency("CNY");
        info.setProductCode(productCode);
        info.setCshDraFlag("1");
        return info;
    }

    /**
     * Buys through the scheduler's buyFinancing biz service and returns the first result; a
     * refused purchase comes out as a RuntimeException, which the minimum test catches.
     */
    private static FinancingInfo buy(String accNo, String productCode, String amount) {
        FinancingInfo info = financing(accNo, productCode);
        info.setAmount(amount);
        QueryBuyFinancingRequest request = new QueryBuyFinancingRequest();
        request.setBody(Collections.singletonList(info));
        return ((FinancingResponse) jobs.schedule("buyFinancing", request)).getBody().get(0);
    }

    /**
     * Runs a web API financing service through jobs.call and unwraps the first FinancingInfo;
     * where the test inspects a failure, jobs.webApi and its ApiResult are used instead.
     */
    private static FinancingInfo financingCall(kd.bos.bill.IBillWebApiPlugin service, String bizName, FinancingInfo info) {
        return ((FinancingResponse) jobs.call(service, bizName, Collections.singletonList(info))).getBody().get(0);
    }

    @Test
    public void boughtProductsAreQueriedRedeemedAndTheRedemptionQueried() {
        // The purchase is only submitted here; the query that follows reports it as settled, with
        // its product name and price.
        assertEquals("SUBMITED", buy(HARBIN, "AD190003", "51250.00").getStatusName());
        FinancingInfo bought = financingCall(new QueryBuyFinancingService(), "queryBuyFinancing", financing(HARBIN, "AD190003"));
        assertEquals("SUCCESS", bought.getStatusName());
        assertEquals("农银进取·季季红", bought.getProductName());
        assertEquals("1.0250", bought.getReserved2());

        BigDecimal before = jobs.ledger().account(HARBIN).getBalance();
        FinancingInfo redeem = financing(HARBIN, "AD190003");
        // Reserved1 from the purchase query is carried into the redemption.
        redeem.setReserved1(bought.getReserved1());
        redeem.setNumber("20000.00");
        assertEquals("SUBMITED", financingCall(new RedeemFinancingService(), "redeemFinancing", redeem).getStatusName());
        // Redeeming 20000.00 at the queried price of 1.0250 credits 20000.00 × 1.0250 = 20500.00
        // to HARBIN.
        assertEquals(0, before.add(new BigDecimal("20500.00")).compareTo(jobs.ledger().account(HARBIN).getBalance()));
        assertEquals("SUCCESS", financingCall(new QueryRedeemFinancingService(), "queryRedeemFinancing", financing(HARBIN, "AD190003")).getStatusName());

        // 51250.00 / 1.0250 = 50000.00 bought, less the 20000.00 redeemed, leaves 30000.00; this
        // asks for 0.01 more and is expected to fail with E2003.
        redeem.setNumber("30000.01");
        ApiResult tooMany = jobs.webApi(new RedeemFinancingService(), "redeemFinancing", Collections.singletonList(redeem));
        assertFalse(tooMany.isSuccess());
        assertTrue(tooMany.getMessage(), tooMany.getMessage().contains("E2003"));
    }

    @Test
    public void aPurchaseBelowTheProductMinimumIsRefused() {
        try {
            buy(PAYER, "AD190002", "500.00");
            // AssertionError is an Error and not a RuntimeException, so it escapes the catch below
            // and fails the test if the purchase goes through.
            throw new AssertionError("bought below the minimum");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("农行理财委托购买失败") && e.getMessage().contains("E2004"));
        }
        // No purchase of AD190001 was made from this account, and the query is expected to fail
        // with E2005.
        ApiResult none = jobs.webApi(new QueryBuyFinancingService(), "queryBuyFinancing", Collections.singletonList(financing("11250101040005678", "AD190001")));
        assertFalse(none.isSuccess());
        assertTrue(none.getMessage(), none.getMessage().contains("E2005"));
    }

    @Test
    public void productInformationIsReadPageByPage() {
        // Reads through the scheduler's queryFinancing service: three products in total, the third
        // being AD190003 at the same 1.0250 buy price that the redemption test uses.
        EBBankQueryFinancingDetailResponse response = (EBBankQueryFinancingDetailResponse) jobs.schedule("queryFinancing", new EBRequest());
        assertEquals(3, response.getDetails().size());
        assertEquals("AD190003", response.getDetails().get(2).getProductCode());
        assertEquals("1.0250", response.getDetails().get(2).getBuyPrice());
    }
}
