/*
 * Seeds three pay-rule configs for the bank version into the in-memory store, then checks which
 * pay and query implementations PayPriority.match picks for sample payments. Config 1 is disabled.
 * Config 2 needs amount >= 1000 and currency CNY. Config 3 needs subBizType = salary;PAY, useCn
 * like 货 and sameBank true, and the tests expect a subBizType of pay to satisfy the first of
 * these. sort_num equals the id, and the tests expect the first enabled config whose rules all
 * hold to win.
 */
package kd.ebg.aqap.banks.boimc.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryDataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankCrossPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankCrossQueryPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankInnerPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankInnerQueryPayImpl;
import kd.ebg.aqap.business.payment.priority.PayPriority;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Pay rules kept in the platform's data choose this bank's pay and query implementations.
 */
public class PayPriorityTest {

    @BeforeClass
    public static void rules() {
        // Clears whatever earlier tests saved, so only these three configs are candidates.
        MemoryDataStore.clear();
        config(1, "0", BankCrossPayImpl.class.getName(), new String[0]);
        config(2, "1", BankCrossPayImpl.class.getName(), new String[]{"amount", ">=", "1000", "currency", "=", "CNY"});
        config(3, "1", BankInnerPayImpl.class.getName(), new String[]{"subBizType", "=", "salary;PAY", "useCn", "like", "货", "sameBank", "=", "true"});
    }

    /**
     * Saves a config and a rule under the same id. The rules array is read in triples of key,
     * condition and value, so its length must be a multiple of three. Example: {"amount", ">=",
     * "1000"} becomes one entry.
     */
    private static void config(long id, String enable, String className, String[] rules) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("aqap_pay_rule_config");
        config.set("id", id);
        config.set("group.number", "BOIMC_DC");
        config.set("enable", enable);
        config.set("bd_interface.class_name", className);
        config.set("sort_num", id);
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("aqap_pay_rule");
        rule.set("id", id);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; i < rules.length; i += 3) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("aqap_pay_rule_entry");
            entry.set("key", rules[i]);
            entry.set("condition", rules[i + 1]);
            entry.set("value", rules[i + 2]);
            entries.add(entry);
        }
        rule.set("entries", entries);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static PayPriority match(String amount, String currency, boolean sameBank, String useCn) {
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setBankVersionID("BOIMC_DC");
        paymentInfo.setSubBizType("pay");
        paymentInfo.setAmount(new BigDecimal(amount));
        paymentInfo.setIsoCurrencyCode(currency);
        paymentInfo.setUseCN(useCn);
        paymentInfo.setExplanation("");
        paymentInfo.setSameBank(sameBank);
        PayPriority payPriority = new PayPriority(paymentInfo);
        payPriority.match();
        return payPriority;
    }

    @Test
    public void firstEnabledConfigWhoseRulesAllHoldChoosesTheImplementations() {
        // 5000 CNY satisfies config 2, which sorts before config 3, so the cross-bank pair is
        // chosen even though config 3 would also match.
        PayPriority large = match("5000", "CNY", true, "货款");
        assertEquals(BankCrossPayImpl.class.getName(), large.getImpl());
        assertEquals(BankCrossQueryPayImpl.class.getName(), large.getQueryPayImpl());

        // 500 fails amount >= 1000, so config 3 decides.
        PayPriority small = match("500", "CNY", true, "货款");
        assertEquals(BankInnerPayImpl.class.getName(), small.getImpl());
        assertEquals(BankInnerQueryPayImpl.class.getName(), small.getQueryPayImpl());
    }

    @Test
    public void aFailingConditionRejectsItsConfig() {
        // USD fails config 2's currency rule, so the payment falls through to config 3.
        assertEquals(BankInnerQueryPayImpl.class.getName(), match("5000", "USD", true, "货款").getQueryPayImpl());
        // sameBank false and a useCn of 工资 each fail a config 3 rule. With config 1 disabled,
        // nothing is chosen and the query implementation stays null.
        assertNull(match("500", "CNY", false, "货款").getQueryPayImpl());
        assertNull(match("500", "CNY", true, "工资").getQueryPayImpl());
    }
}
