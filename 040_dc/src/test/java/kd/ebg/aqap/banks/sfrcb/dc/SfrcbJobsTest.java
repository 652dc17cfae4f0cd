/*
 * Drives the SFRCB_DC statement query through BankJobs, for money that came in today and for a
 * past range, and checks the rows against the ledger and fixed values. The version starts once.
 * Before each test, platform logs in with signPort set to the port BankJobs uses and with a
 * custNo. An unknown account must come back as an unsuccessful result carrying the bank's code
 * rather than throwing.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.TransferOrder;

/**
 * The SFRCB statement jobs, from the detail web API entry to the bank's front-end stand-in (TCP, each query
 * signed by the signing service on the same port) on a loopback port, holding the front-end lock in
 * ZooKeeper.
 */
public class SfrcbJobsTest {
    private static final String ACCOUNT = "2200100012345678";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("SFRCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // The port is turned into a string because login takes its values as strings.
        jobs.login("signPort", String.valueOf(jobs.port()), "custNo", "SF0001");
    }

    @Test
    public void todaysDetailShowsMoneyThatCameInToday() {
        // A 2600.00 transfer from a second account into ACCOUNT is put on the ledger, so today's
        // detail must end with that credit and its counterpart.
        jobs.ledger().transfer(new TransferOrder("SFRCB", true, "SF-T1").payer("2200100012345679", null)
                .payee(ACCOUNT, null, null).amount(new BigDecimal("2600.00"), null).text("物业退款", ""));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = BankJobs.rows(jobs.detail(ACCOUNT, "CNY", today, today));
        // The last row is taken because rows already on the ledger for today may come before it.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("2600.00").compareTo(last.getCreditAmount()));
        assertEquals("2200100012345679", last.getOppAccNo());
    }

    @Test
    public void historyDetailOverAPastRange() {
        List<DetailInfo> details = BankJobs.rows(jobs.detail(ACCOUNT, "CNY", "2025-03-01", "2025-03-31"));
        // The past range holds three rows: a 45000.00 credit, an 8000.00 debit, and a third row
        // whose balance is 300000.00.
        assertEquals(3, details.size());
        assertEquals(0, new BigDecimal("45000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("8000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals(0, new BigDecimal("300000.00").compareTo(details.get(2).getBalance()));
        ApiResult unknown = jobs.detail("2200100012349999", "CNY", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("E005"));
    }
}
