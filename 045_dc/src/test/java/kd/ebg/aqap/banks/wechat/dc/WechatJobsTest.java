/*
 * Exercises the WeChat Pay bill detail job end to end. It checks the rows read from one day's bill
 * and the refusals for a date range and for today.
 */
package kd.ebg.aqap.banks.wechat.dc;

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
import kd.ebg.aqap.stub.bankfront.WechatDcFront;

/**
 * The WeChat Pay bill jobs, from the detail web API entry to the bill download stand-in on a loopback port,
 * each bank call holding the front-end lock in ZooKeeper.
 */
public class WechatJobsTest {
    private static final String MERCHANT = "1900001234";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("WECHAT_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    /**
     * Sets the three merchant properties keyed by MERCHANT before each test; businessId is the
     * merchant number itself and the sign key is read from WechatDcFront.API_KEY.
     */
    @Before
    public void platform() {
        jobs.login("exchangeProtocol", "HTTP");
        BankJobs.property(MERCHANT, "wechat_dc_appId", "wx8f3b6c2a1d4e5f60");
        BankJobs.property(MERCHANT, "wechat_dc_businessId", MERCHANT);
        BankJobs.property(MERCHANT, "wechat_dc_sign_key", WechatDcFront.API_KEY);
    }

    @Test
    public void historyDetailOfOneDayReadsTheBillWithRefundsAsDebits() {
        List<DetailInfo> details = BankJobs.rows(jobs.detail(MERCHANT, "CNY", "2025-03-03", "2025-03-03"));
        // The day's bill gives three rows: row 1 is a credit of 126.50 with a 0.76 charge, and row
        // 2 is a refund read as a debit of 38.00.
        assertEquals(3, details.size());
        assertEquals(0, new BigDecimal("126.50").compareTo(details.get(1).getCreditAmount()));
        assertEquals(0, new BigDecimal("0.76").compareTo(details.get(1).getTransferCharge()));
        assertEquals(0, new BigDecimal("38.00").compareTo(details.get(2).getDebitAmount()));
        assertEquals("4200002503032025030310213301", details.get(0).getBankDetailNo());
    }

    @Test
    public void detailOverMoreThanOneDayOrForTodayIsRefused() {
        // Two consecutive dates already fail, so each call must cover a single day; today's date
        // fails separately, with its own message.
        ApiResult range = jobs.detail(MERCHANT, "CNY", "2025-03-03", "2025-03-04");
        assertFalse(range.isSuccess());
        assertTrue(range.getMessage(), range.getMessage().contains("一次只能获取一天"));
        ApiResult today = jobs.detail(MERCHANT, "CNY", LocalDate.now().toString(), LocalDate.now().toString());
        assertFalse(today.isSuccess());
        assertTrue(today.getMessage(), today.getMessage().contains("微信不支持查询当天"));
    }
}
