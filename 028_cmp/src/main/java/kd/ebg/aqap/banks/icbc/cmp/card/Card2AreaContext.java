/*
 * Picks the account's card handler once, in the constructor, and answers every area question with
 * it. The first handler in the store whose match accepts the number wins. If none does, the shared
 * handler for unlisted accounts is used.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;

/**
 * 按账号选卡柄：卡柄表（AresCode.xml）中前缀匹配的第一个卡柄，没有匹配时用卡柄中没有的类型（取账号前4位为地区号）
 */
public class Card2AreaContext {

    private final String accNo;

    private final Card card;

    public Card2AreaContext(String accNo) {
        this.accNo = accNo;
        this.card = selectCard(accNo);
    }

    private static Card selectCard(String accNo) {
        for (CardWithHandle cardType : CardWithsHandleStore.getInstance().getCardTypes()) {
            if (cardType.match(accNo)) {
                return cardType;
            }
        }
        return CardWithOutHandle.getInstance();
    }

    /**
     * 账号的开户地区
     */
    public ICBCArea getICBCArea() {
        return card.getICBCArea(accNo);
    }

    public Card getCard() {
        return card;
    }
}
