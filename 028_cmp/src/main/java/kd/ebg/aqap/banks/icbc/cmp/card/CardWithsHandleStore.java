/*
 * Builds the list of prefix-based card types from the AresCode.xml class-path resource, once, on
 * the first getInstance call. Each cardtype element gives a prefix (cardid), a type (AreaType) and
 * a one-based start position (start), and becomes a CardOfBeiJing, CardWithBranchCode or
 * CardWithAreaCode in document order. getCardTypes hands out the array the store holds, not a
 * copy.
 */
package kd.ebg.aqap.banks.icbc.cmp.card;

import java.net.URL;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CardWithsHandleStore {

    private static CardWithsHandleStore instance;

    public static CardWithsHandleStore getInstance() {
        if (null == instance) {
            instance = new CardWithsHandleStore();
        }
        return instance;
    }

    private CardWithsHandleStore() {

        SAXBuilder builder = new SAXBuilder();
        Document doc = null;
        try {
            URL resource = getClass().getClassLoader().getResource(fileName);
            doc = builder.build(resource);
        } catch (Exception e) {
            // Any failure to locate or parse the resource is wrapped as a service exception with
            // the cause.
            throw EBExceiptionUtil.serviceException(e);
        }

        Element root = doc.getRootElement();

        List cardtypeList = root.getChildren("cardtype");

        this.cardTypes = new CardWithHandle[cardtypeList.size()];
        for (int i = 0; i < this.cardTypes.length; i++) {
            Element cardType = (Element) cardtypeList.get(i);
            String cardid = cardType.getChildTextTrim("cardid");
            String areaType = cardType.getChildTextTrim("AreaType");
            String start = cardType.getChildTextTrim("start");
            // 初始化类型编号
            int typeNo = -1;
            int startIndex = -1;
            // An AreaType that StrUtil.isEmpty treats as empty keeps typeNo at -1, which the
            // switch rejects; a non-numeric value throws NumberFormatException out of the
            // constructor.
            if (!StrUtil.isEmpty(areaType)) {
                typeNo = Integer.parseInt(areaType);
            }
            // An empty start leaves -1, which is harmless for type 0 but makes the substring in
            // the branch and area code types fail on every lookup rather than here.
            if (!StrUtil.isEmpty(start)) {
                startIndex = Integer.parseInt(start);
            }
            switch (typeNo) {
                case 0: {
                    this.cardTypes[i] = new CardOfBeiJing(cardid, typeNo);
                }
                    break;
                case 1: {
                    this.cardTypes[i] = new CardWithBranchCode(cardid, typeNo, startIndex);
                }
                    break;
                case 2: {
                    this.cardTypes[i] = new CardWithAreaCode(cardid, typeNo, startIndex);
                }
                    break;
                default:
                    // One unknown type aborts loading of the whole table.
                    throw EBExceiptionUtil
                            .serviceException(String
                                    .format(ResManager.loadKDString("未知的类型%s",
                                            "CardWithsHandleStore_1", "ebg-aqap-banks-icbc-cmp",
                                            new Object[0]), typeNo));
            }

        }
    }

    public CardWithHandle[] getCardTypes() {
        return this.cardTypes;
    }

    private CardWithHandle[] cardTypes;

    public static final String fileName = "AresCode.xml";
}
