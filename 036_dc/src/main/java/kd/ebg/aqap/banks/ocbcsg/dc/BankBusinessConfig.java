/*
 * Flags this bank version as a foreign bank and builds its property item list solely from the
 * shared additional items, requested with both boolean flags false.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public boolean isForeignBank() {
        return true;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return  getBankAddtionalPropertyConfigItems(false,false);
    }
}
