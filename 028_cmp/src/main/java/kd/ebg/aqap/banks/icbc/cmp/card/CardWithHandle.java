/*
 * Base for card types that are selected by account-number prefix and carry a numeric type from the
 * card configuration. Subclasses supply getICBCArea, which maps an account to its region.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.utils.StrUtil;

public abstract class CardWithHandle implements Card {

    /**
     * 卡号前缀
     */
    private String accNoPrefix;

    /**
     * 类型编号
     */
    private int typeNo;

    public CardWithHandle(String accNoPrefix, int typeNo) {
        super();
        this.accNoPrefix = accNoPrefix;
        this.typeNo = typeNo;
    }

    public boolean match(String accNo) {

        // An empty account number is rejected with an exception rather than reported as no match;
        // otherwise matching is a plain case-sensitive prefix test.
        if (StrUtil.isEmpty(accNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号不能为空",
                    "CardWithHandle_0", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        }
        return accNo.startsWith(this.accNoPrefix);
    }

    @Override
    public abstract ICBCArea getICBCArea(String accNo);

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        {
            // Starts with Object.toString, then a line break and an opened 【 with the type and
            // prefix; subclasses append their algorithm and close the bracket.
            sb.append(super.toString());
            sb.append("\r\n");
            sb.append('【');
            sb.append(String
                    .format(ResManager.loadKDString("类型%s", "CardWithHandle_3", "ebg-aqap-banks-icbc-cmp",
                            new Object[0]), this.typeNo));
            sb.append(':');
            sb.append(ResManager.loadKDString("卡号前缀=", "CardWithHandle_2", "ebg-aqap-banks-icbc-cmp",
                    new Object[0]));
            sb.append(this.accNoPrefix);
        }
        return sb.toString();
    }
}
