/*
 * Runs the GZCB_DC version end to end through BankJobs. The class starts the version once, and
 * before each test it stores the login parameters, three accounts and three submitted transfers.
 * The tests then check the balances and transfer results that come back. The sign port is set to
 * the port BankJobs exposes, and the transfers are saved as JSON rows that name QueryPayImpl as
 * their query class.
 */
package kd.ebg.aqap.banks.gzcb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Guangzhou Bank jobs, from the scheduler's balance service and the queryPay web API entry to the
 * bank's front-end stand-in (sign-on session, signing service on the same port) on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper.
 */
public class GzcbJobsTest {
    private static final String PAYER = "800123456780001";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once for the class and stopped in stopBank, so all tests share one running
        // version.
        jobs = BankJobs.start("GZCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("signPort", String.valueOf(jobs.port()), "uri", "/gzcb/directlink", "userID", "U0001", "userPWD", "secret");
        for (String accNo : Arrays.asList(PAYER, "800123456780002", "800123456789999")) {
            // All three accounts are bound to the same login and tenant, with currency CNY. The
            // third is the one balanceOfTwoAccounts expects to fail.
            BankJobs.save("aqap_bank_acnt", "acc_no", accNo, "bank_login", BankJobs.LOGIN, "custom_id", BankJobs.TENANT, "currency", "CNY");
        }
        kept("GZ-P1", "G20250305001");
        kept("GZ-P2", "G20250305002");
        kept("GZ-P3", "G20250305009");
    }

    /** A transfer the platform keeps for this bank, submitted and waiting for its result. */
    private static void kept(String detailSeqID, String bankDetailSeqID) {
        // Status SUBMITED makes the row a pending transfer whose result is still to be queried.
        // The packageId is derived from detailSeqID, e.g. GZ-P1 gives PKG-GZ-P1.
        PaymentInfo info = new PaymentInfo();
        info.setBankVersionID("GZCB_DC");
        info.setDetailSeqID(detailSeqID);
        info.setBankDetailSeqID(bankDetailSeqID);
        info.setPackageId("PKG-" + detailSeqID);
        info.setQueryImplClassName("kd.ebg.aqap.banks.gzcb.dc.services.payment.QueryPayImpl");
        info.setAccNo(PAYER);
        info.setAmount(new BigDecimal("100.00"));
        info.setStatus(PaymentState.SUBMITED.getId());
        info.setStatusName(PaymentState.SUBMITED.getEnName());
        // The row is keyed by tenant and detail_seq_id, with the full PaymentInfo serialized as
        // JSON in content.
        BankJobs.save("aqap_bd_paymentinfo", "custom_id", BankJobs.TENANT, "detail_seq_id", detailSeqID,
                "status", info.getStatus(), "content", JSON.toJSONString(info, new SerializeConfig(true)));
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "800123456780002");
        assertEquals(2, balances.size());
        // compareTo is used so that a scale difference, such as 420000 versus 420000.00, does not
        // fail the check.
        assertEquals(0, new BigDecimal("420000.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("75000.00").compareTo(balances.get(1).getAvailableBalance()));
        try {
            jobs.balance("balance", "800123456789999");
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            // The message is checked for the error code E2001. String.valueOf keeps a null message
            // from throwing here.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("E2001"));
        }
    }

    @Test
    public void keptTransfersAreQueriedToTheirResult() {
        List<PayStatus> statuses = jobs.queryPay("queryPay", "GZ-P1", "GZ-P2", "GZ-P3");
        // Results come back in request order: GZ-P1 succeeded, GZ-P2 failed and GZ-P3 is still
        // SUBMITED.
        assertEquals("SUCCESS", statuses.get(0).getState());
        assertEquals("FAIL", statuses.get(1).getState());
        assertEquals("SUBMITED", statuses.get(2).getState());
    }
}
