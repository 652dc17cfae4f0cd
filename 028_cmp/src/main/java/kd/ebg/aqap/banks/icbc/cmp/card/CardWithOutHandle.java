/*
 * Fallback card type for accounts whose number matches no configured prefix: the first four
 * characters are taken as an area code and looked up in ICBCAreaStore. getInstance creates a
 * single instance on first use, and the private constructor keeps other code from making more.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCAreaStore;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 卡柄中没有的类型
 */
public class CardWithOutHandle implements Card {

    private static CardWithOutHandle instance;

    public static CardWithOutHandle getInstance() {
        if (null == instance) {
            instance = new CardWithOutHandle();
        }
        return instance;
    }

    private CardWithOutHandle() {

    }

    @Override
    public ICBCArea getICBCArea(String accNo) {
        // The length is checked before substring so that a short account gets a message naming it
        // instead of an index exception; an account of exactly 4 characters passes and uses all of
        // it.
        if (accNo.length() < 4) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("账号%s长度不足4位!",
                            "CardWithOutHandle_5", "ebg-aqap-banks-icbc-cmp", new Object[0]), accNo));
        }
        String areaCode = accNo.substring(0, 4);
        return ICBCAreaStore.getInstance().getAreaByAreaCode(areaCode, accNo);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        {
            // Unlike the CardWithHandle subclasses, this opens and closes its own 【 bracket.
            sb.append(super.toString());
            sb.append("\r\n");
            sb.append('【');
            sb.append(ResManager.loadKDString("类型之卡柄中没有的", "CardWithOutHandle_2",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(':');
            sb.append(ResManager.loadKDString("无卡号前缀", "CardWithOutHandle_3",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(',');
            sb.append(ResManager.loadKDString("算法={截取第1-4位为地区号,根据地区号查找地区}", "CardWithOutHandle_4",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append('】');
        }
        return sb.toString();
    }
}
