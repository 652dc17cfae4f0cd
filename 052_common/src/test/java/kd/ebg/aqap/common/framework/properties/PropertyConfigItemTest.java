/*
 * Checks how PropertyConfigItem resolves its value for the customer, bank version and login in
 * EBContext. A login-level value beats a customer-specific version value, which beats a version
 * value with no customer, which beats the built-in defaults. Values are written through
 * ObjectPropertyService taken from the Spring context, and getCurrentValues splits a
 * semicolon-separated stored value.
 */
package kd.ebg.aqap.common.framework.properties;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.ObjectPropertyService;
import kd.ebg.aqap.common.model.ObjectPropertiesKey;
import kd.ebg.aqap.common.utils.SpringContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PropertyConfigItemTest {

    private final ObjectPropertyService service = SpringContextUtil.getBean(ObjectPropertyService.class);

    /**
     * With nothing stored, getCurrentValue gives the first default and getCurrentValues gives the
     * whole list.
     */
    private final PropertyConfigItem item = PropertyConfigItem.builder()
            .key("item_test_key")
            .defaultValues(Arrays.asList("dflt", "second"))
            .build();

    @Before
    public void setContext() {
        EBContext.setContext(EBContext.builder().customID("cust-pci").bankVersionID("PCI_BV").bankLoginID("pci-login").build());
    }

    @After
    public void removeContext() {
        EBContext.removeContext();
    }

    @Test
    public void loginValueOverridesVersionValueWhichOverridesDefault() {
        assertEquals("dflt", item.getCurrentValue());
        assertEquals(Arrays.asList("dflt", "second"), item.getCurrentValues());

        // A key with a null customer id stands for the version-wide value.
        service.setPropertyValue(key(null, "PCI_BV"), "shared", "");
        assertEquals("shared", item.getCurrentValue());
        // The stored a;b comes back unsplit from getCurrentValue and as a, b from
        // getCurrentValues.
        service.setPropertyValue(key("cust-pci", "PCI_BV"), "a;b", "");
        assertEquals("a;b", item.getCurrentValue());
        assertEquals(Arrays.asList("a", "b"), item.getCurrentValues());
        // The login id takes the object id position under the same BANK_BUSINESS object name.
        service.setPropertyValue(key("cust-pci", "pci-login"), "login", "");
        assertEquals("login", item.getCurrentValue());
    }

    @Test
    public void accountValueFallsBackToDefault() {
        // With no account-level value saved, the first default is returned; the value saved by
        // saveAcntProperties then takes over.
        assertEquals("dflt", item.getCurrentValueWithObjectID("6222000000000001"));
        service.saveAcntProperties("item_test_key", "acnt", "6222000000000001");
        assertEquals("acnt", item.getCurrentValueWithObjectID("6222000000000001"));
    }

    private static ObjectPropertiesKey key(String customID, String objectID) {
        ObjectPropertiesKey key = new ObjectPropertiesKey();
        key.setCustomID(customID);
        // All keys here share the object name and attribute key, so only the customer and object
        // id vary between levels.
        key.setObjectName("BANK_BUSINESS");
        key.setObjectID(objectID);
        key.setAttrKey("item_test_key");
        return key;
    }
}
