/*
 * Card type whose account number embeds a four-character branch code at a configured one-based
 * position; getICBCArea extracts it and resolves the region through
 * ICBCAreaStore.getAreaByBranchCode.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCAreaStore;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class CardWithBranchCode extends CardWithHandle {

    /**
     * 起始位置，从1开始
     */
    private int startIndex;

    public CardWithBranchCode(String accNoPrefix, int typeNo, int startIndex) {
        super(accNoPrefix, typeNo);
        this.startIndex = startIndex;
    }

    private final static int LEN = 4;

    @Override
    public ICBCArea getICBCArea(String accNo) {
        String branchCode = "";
        try {
            // Uses a one-based start, so startIndex 3 gives substring(2, 6), characters 3 to 6. A
            // short account or a start of -1 throws StringIndexOutOfBoundsException, which is
            // rethrown as the rule-mismatch service exception with the cause attached.
            branchCode = accNo.substring(this.startIndex - 1, this.startIndex + LEN - 1);
        } catch (StringIndexOutOfBoundsException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号不符合卡柄规则",
                    "CardWithBranchCode_0", "ebg-aqap-banks-icbc-cmp", new Object[0]),e);
        }

        // Searches the branch code column, unlike CardWithAreaCode, which searches area codes; a
        // code with no match throws from the store.
        return ICBCAreaStore.getInstance().getAreaByBranchCode(branchCode, accNo);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        {
            sb.append(super.toString());
            sb.append(',');
            sb.append(ResManager.loadKDString("算法={截取联行号,根据联行号查找地区}", "CardWithBranchCode_1",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(ResManager.loadKDString(",截取起始位置=", "CardWithBranchCode_2",
                    "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(this.startIndex);
            sb.append('】');
        }

        return sb.toString();
    }
}
