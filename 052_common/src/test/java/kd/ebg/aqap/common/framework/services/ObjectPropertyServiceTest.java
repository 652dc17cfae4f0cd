/*
 * Exercises ObjectPropertyService from the Spring context on one key: saving a list of values,
 * reading it joined or split, updating it and deleting it. It also covers the account-level search
 * limit. List values are stored joined by semicolons, and blank items are dropped on the way in.
 */
package kd.ebg.aqap.common.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kd.ebg.aqap.common.model.ObjectPropertiesKey;
import kd.ebg.aqap.common.utils.SpringContextUtil;

import org.junit.Test;

public class ObjectPropertyServiceTest {

    private final ObjectPropertyService service = SpringContextUtil.getBean(ObjectPropertyService.class);

    @Test
    public void savesUpdatesAndDeletesProperties() {
        ObjectPropertiesKey key = key("custom-1", "BANK_VERSION", "CMB_DC", "payFlags");
        // The blank item is dropped, so three inputs are stored as urgent;salary.
        service.setPropertyValues(key, Arrays.asList("urgent", " ", "salary"), "flags");
        assertEquals("urgent;salary", service.getPropertyValue(key));
        assertEquals(Arrays.asList("urgent", "salary"), service.getPropertyValues(key));
        assertTrue(service.isConfigUsed(key));
        assertEquals(1, service.selectByCustomID("custom-1").size());

        // Both newline and semicolon separate items on read, and the empty item between ;; is
        // skipped, giving three values.
        service.update(key, "urgent\nsalary;;cross", "flags v2");
        assertEquals(Arrays.asList("urgent", "salary", "cross"), service.getPropertyValues(key));
        assertEquals("flags v2", service.selectByCustomID("custom-1").get(0).getAttrDesc());

        ObjectPropertiesKey missing = key("custom-1", "BANK_VERSION", "CMB_DC", "absent");
        // update on a key with no stored row creates nothing.
        service.update(missing, "x", "ignored");
        assertFalse(service.isConfigUsed(missing));

        service.delete(key);
        // After delete, the single value reads as null and the list reads as empty rather than
        // null.
        assertNull(service.getPropertyValue(key));
        assertTrue(service.getPropertyValues(key).isEmpty());
    }

    @Test
    public void savesAccountProperties() {
        // An account with no stored limit reads as the empty string, not null.
        assertEquals("", service.getAccnoSearchLimit("6225000011112222"));
        service.saveAcntProperties("accno_search_limit", "30", "6225000011112222");
        assertEquals("30", service.getAccnoSearchLimit("6225000011112222"));
        // Saving again for the same account replaces the value instead of adding a second one.
        service.saveAcntProperties("accno_search_limit", "7", "6225000011112222");
        assertEquals("7", service.getAccnoSearchLimit("6225000011112222"));
    }

    private static ObjectPropertiesKey key(String customID, String objectName, String objectID, String attrKey) {
        ObjectPropertiesKey key = new ObjectPropertiesKey();
        key.setCustomID(customID);
        key.setObjectName(objectName);
        key.setObjectID(objectID);
        key.setAttrKey(attrKey);
        return key;
    }
}
