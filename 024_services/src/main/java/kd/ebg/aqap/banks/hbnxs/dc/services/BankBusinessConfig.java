/*
 * Supplies this bank's business property items by delegating to the inherited additional-item
 * lookup, with both flags passed as false.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return this.getBankAddtionalPropertyConfigItems(false, false);
    }
}
