/*
 * Card type for Beijing accounts, whose number carries no branch or area code: getICBCArea ignores
 * the account number and always returns the fixed ICBCArea.BE_JING.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;

public class CardOfBeiJing extends CardWithHandle {

    public CardOfBeiJing(String accNoPrefix, int typeNo) {
        super(accNoPrefix, typeNo);
    }

    @Override
    public ICBCArea getICBCArea(String accNo) {
        // 将北京地区都归为总行管理
        return ICBCArea.BE_JING;
    }

    @Override
    public String toString() {

        // Appends the algorithm text to the base description and closes the 【 that
        // CardWithHandle.toString opened.
        StringBuilder sb = new StringBuilder();
        {
            sb.append(super.toString());
            sb.append(',');
            sb.append(ResManager.loadKDString("算法={卡号上无联行行号和机构地区号，统一为总行，北京地区号2000}",
                    "CardOfBeiJing_0", "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append('】');
        }
        return sb.toString();
    }
}
