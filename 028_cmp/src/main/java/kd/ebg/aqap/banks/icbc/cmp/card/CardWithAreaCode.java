/*
 * Card type whose account number embeds a four-character area code at a configured one-based
 * position; getICBCArea cuts that code out and resolves it through
 * ICBCAreaStore.getAreaByAreaCode.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCAreaStore;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class CardWithAreaCode extends CardWithHandle {

    /**
     * 地区号的起始位置，从1开始
     */
    private int startIndex;

    public CardWithAreaCode(String accNoPrefix, int typeNo, int startIndex) {
        super(accNoPrefix, typeNo);
        this.startIndex = startIndex;
    }

    private final static int LEN = 4;

    @Override
    public ICBCArea getICBCArea(String accNo) {
        String areaCode = "";
        try {
            // startIndex is one-based, so startIndex 5 gives substring(4, 8), the 5th to 8th
            // characters. An account that is too short, or the -1 that CardWithsHandleStore leaves
            // when no start is configured, makes substring throw, and that becomes the
            // rule-mismatch service exception with the cause attached.
            areaCode = accNo.substring(this.startIndex - 1, this.startIndex + LEN - 1);
        } catch (StringIndexOutOfBoundsException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号不符合卡柄规则",
                    "CardWithAreaCode_0", "ebg-aqap-banks-icbc-cmp", new Object[0]),e);
        }

        // An extracted code that is absent from the table throws from the store instead of
        // returning null.
        return ICBCAreaStore.getInstance().getAreaByAreaCode(areaCode, accNo);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        {
            // Appends the algorithm and start position, then closes the bracket opened by the base
            // text.
            sb.append(super.toString());
            sb.append(',');
            sb.append(ResManager.loadKDString("算法={截取发卡机构地区号,根据地区号查找地区}", "CardWithAreaCode_1",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(ResManager.loadKDString(",截取起始位置=", "CardWithAreaCode_2", "ebg-aqap-banks-icbc-cmp",
                    new Object[0]));
            sb.append(this.startIndex);
            sb.append('】');
        }

        return sb.toString();
    }
}
