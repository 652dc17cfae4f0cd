/*
 * Saves PaymentInfo rows through the PaymentInfoService singleton and reads them back by detail or
 * batch id. It checks that every field set before saving, including the submit time and the sys
 * entry, survives the round trip. Lookups are scoped by the customer id in EBContext, so switching
 * customer hides rows saved under another; tearDown removes the context after each test.
 */
package kd.ebg.aqap.common.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.junit.After;
import org.junit.Test;

/**
 * queryPay finds the payments that pay kept, whole and for the current customer only.
 */
public class PaymentInfoServiceTest {

    private final PaymentInfoService service = PaymentInfoService.getInstance();

    @After
    public void tearDown() {
        EBContext.removeContext();
    }

    @Test
    public void keepsWholePaymentAndFindsItByItsIds() {
        EBContext.setContext(EBContext.builder().customID("pis-custom-1").build());
        // Both rows share batch PIS-B1 and differ only by detail id, so the batch lookup later
        // returns two.
        PaymentInfo first = payment("PIS-B1", "PIS-D1");
        first.setBankBatchSeqID("KDB1");
        first.setAmount(new BigDecimal("100.50"));
        first.setIndividual(true);
        first.setSubmitSuccessTime(LocalDateTime.of(2024, 3, 1, 10, 30));
        // setSys stores a named extra value that getSys returns under the same name.
        first.setSys("REQNUBR", "900001");
        service.save(first);
        service.save(payment("PIS-B1", "PIS-D2"));

        PaymentInfo found = service.selectByDetailSeqID("PIS-D1");
        assertEquals("KDB1", found.getBankBatchSeqID());
        // getBankBatchSeqID and getBankBatchSeqId return the same stored value.
        assertEquals("KDB1", found.getBankBatchSeqId());
        assertEquals(new BigDecimal("100.50"), found.getAmount());
        assertTrue(found.is2Individual());
        assertEquals(LocalDateTime.of(2024, 3, 1, 10, 30), found.getSubmitSuccessTime());
        assertEquals("900001", found.getSys("REQNUBR"));
        assertEquals(2, service.selectByBatchSeqID("PIS-B1").size());

        found.setStatus(PaymentState.SUCCESS.getId());
        // Saving a row that was read back updates it in place: the batch still has two rows, not
        // three.
        service.save(found);
        List<PaymentInfo> batch = service.selectByBatchSeqID("PIS-B1");
        assertEquals(2, batch.size());
        // The check relies on the batch lookup listing PIS-D1 first.
        assertEquals(PaymentState.SUCCESS.getId(), batch.get(0).getStatus());

        EBContext.setContext(EBContext.builder().customID("pis-custom-2").build());
        // Under pis-custom-2, neither lookup sees the rows saved for pis-custom-1.
        assertNull(service.selectByDetailSeqID("PIS-D1"));
        assertTrue(service.selectByBatchSeqID("PIS-B1").isEmpty());
    }

    private static PaymentInfo payment(String batchSeqID, String detailSeqID) {
        PaymentInfo info = new PaymentInfo();
        info.setBatchSeqID(batchSeqID);
        info.setDetailSeqID(detailSeqID);
        info.setStatus(PaymentState.INITIAL.getId());
        return info;
    }
}
