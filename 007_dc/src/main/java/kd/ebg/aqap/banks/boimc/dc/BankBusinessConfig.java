/*
 * Supplies the property configuration for the BOIMC_DC bank version. It reports that version ID
 * and builds its item list only from the inherited additional-items helper, called with the flags
 * true and false.
 */
package kd.ebg.aqap.banks.boimc.dc;

import java.util.List;

import kd.ebg.aqap.banks.boimc.dc.service.BOIMC_Constants;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * BOIMC
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return BOIMC_Constants.BOIMC;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false);

        return list;
    }

}
