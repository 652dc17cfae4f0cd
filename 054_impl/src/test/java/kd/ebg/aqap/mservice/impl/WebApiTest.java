/*
 * Tests the web API entries that need no bank by calling each plug-in the way the platform does: a
 * parameter map holding a header with bizName and a body, under a request context of tenant T1 and
 * user U1. It covers listing banks, registering a tenant twice, manually updating a saved
 * payment's status, and every entry rejecting an unknown business name. The in-memory data store
 * is cleared before each test so saved rows do not carry over.
 */
package kd.ebg.aqap.mservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.MemoryDataStore;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.entity.biz.register.RegisterResponse;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * The web API entries that need no bank, called as the platform calls them.
 */
public class WebApiTest {

    @Before
    public void setUp() {
        MemoryDataStore.clear();
        RequestContext context = new RequestContext();
        context.setTenantId("T1");
        context.setUserId("U1");
        RequestContext.set(context);
    }

    /**
     * Only bizName is put in the header, so every other header field arrives empty.
     */
    private static ApiResult call(IBillWebApiPlugin plugin, String bizName, Object body) {
        Map<String, Object> header = new HashMap<>();
        header.put("bizName", bizName);
        Map<String, Object> params = new HashMap<>();
        params.put("header", header);
        params.put("body", body);
        return plugin.doCustomService(params);
    }

    @Test
    public void listBankListsTheBanksRegisteredAtRunTime() {
        ApiResult result = call(new ListBankService(), "listBank", null);
        assertTrue(result.getMessage(), result.isSuccess());
        ListBankResponse response = (ListBankResponse) result.getData();
        // Exactly one bank is expected, since the test class path registers only TEST_DC.
        assertEquals(1, response.getBody().size());
        assertEquals("TEST_DC", response.getBody().get(0).getBankVersionID());
        // The response header carries the tenant from setUp as customer, though the request sent
        // none.
        assertEquals("T1", response.getHeader().getCustomID());
    }

    @Test
    public void registerStoresTheTenantOnce() {
        // The first registration for the tenant returns true and the second returns false.
        assertTrue(((RegisterResponse) call(new RegisterService(), "register", "Company").getData()).getBody());
        assertFalse(((RegisterResponse) call(new RegisterService(), "register", "Company").getData()).getBody());
    }

    @Test
    public void updatePayStatusChangesAKeptPayment() {
        // Saving a payment needs a context with the customer set. The context is removed again so
        // the web call opens its own.
        EBContext.setContext(EBContext.builder().customID("T1").build());
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setDetailSeqID("D1");
        paymentInfo.setStatus(PaymentState.UNKNOWN.getId());
        PaymentInfoService.getInstance().save(paymentInfo);
        EBContext.removeContext();

        // D1 exists and moves from UNKNOWN to SUCCESS with a message. D2 was never saved, so it
        // comes back with no state.
        String body = "[{\"detailSeqID\":\"D1\",\"state\":\"SUCCESS\",\"message\":\"confirmed\"},{\"detailSeqID\":\"D2\",\"state\":\"FAIL\"}]";
        ApiResult result = call(new UpdatePayStatusService(), "updatePayStatus", JSON.parseArray(body));
        assertTrue(result.getMessage(), result.isSuccess());
        List<kd.ebg.aqap.common.entity.biz.paystatus.PayStatus> statuses = ((PayStatusResponse) result.getData()).getBody();
        assertEquals("SUCCESS", statuses.get(0).getState());
        // The unknown ID is still answered, in request order.
        assertNull(statuses.get(1).getState());

        EBContext.setContext(EBContext.builder().customID("T1").build());
        PaymentInfo kept = PaymentInfoService.getInstance().selectByDetailSeqID("D1");
        EBContext.removeContext();
        // Reading the stored row shows the new state and message were saved, not only returned.
        assertEquals(PaymentState.SUCCESS.getId(), kept.getStatus());
        assertEquals("confirmed", kept.getStatusMsg());
    }

    @Test
    public void everyEntryRejectsAnUnknownBizName() {
        // All fourteen entries must fail and mention the unknown business name in their message.
        IBillWebApiPlugin[] plugins = {new DetailService(), new LinkPayService(), new ListBankService(), new PayService(),
                new PingService(), new QueryApplyService(), new QueryBuyFinancingService(), new QueryLinkPayService(),
                new QueryPayService(), new QueryRedeemFinancingService(), new RedeemFinancingService(), new RegisterService(),
                new SyncAccountService(), new UpdatePayStatusService()};
        for (IBillWebApiPlugin plugin : plugins) {
            ApiResult result = call(plugin, "noSuchBiz", null);
            // The plug-in's class name is the assertion message, so a failing entry can be
            // identified.
            assertFalse(plugin.getClass().getSimpleName(), result.isSuccess());
            assertTrue(result.getMessage(), result.getMessage().contains("noSuchBiz"));
        }
    }
}
