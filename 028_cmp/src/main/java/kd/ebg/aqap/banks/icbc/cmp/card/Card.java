package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;

/**
 * 工行卡柄：由账号得出开户地区
 */
public interface Card {

    /**
     * 账号的开户地区
     */
    ICBCArea getICBCArea(String accNo);
}
