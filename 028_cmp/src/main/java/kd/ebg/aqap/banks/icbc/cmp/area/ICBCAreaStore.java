/*
 * Loads the ICBC region table from the ebtool_sys.xml class-path resource and answers lookups by
 * branch code or by area code. Construction parses every CardList entry into the static areas
 * array. getInstance builds one instance on first use, and any further construction replaces the
 * table that all callers see. Both lookups scan the array in order and throw a service exception
 * naming the account when nothing matches. The ISyncAccount methods return fixed values.
 */
package kd.ebg.aqap.banks.icbc.cmp.area;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.account.atomic.ISyncAccount;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ICBCAreaStore implements ISyncAccount {
    public static final String fileName = "ebtool_sys.xml";
    private static ICBCArea[] areas;

    @Override
    public boolean match(BankRequest bankRequest) {
        return true;
    }

    /**
     * Ignores bankCity and returns a map with AREACODE and CNAP both set to empty strings.
     */
    public Map<String, String> getAreaCodeAndCnap(String bankCity) {
        Map<String, String> result = new HashMap<>(16);
        result.put("AREACODE", "");
        result.put("CNAP", "");
        return result;

    }


    public EBBankResponse doBiz(BankRequest request) {
        return null;
    }


    /**
     * 使用静态内部类实现单例模式的懒加载
     */
    private static class ICBCAreaStoreHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation runs this once even under concurrent calls.
         */
        static ICBCAreaStore instance = new ICBCAreaStore();
    }

    public static ICBCAreaStore getInstance() {
        return ICBCAreaStoreHolder.instance;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "";
    }

    public String getBizDesc() {
        return "";
    }

    public ICBCAreaStore() {
        SAXBuilder builder = new SAXBuilder();
        Document doc = null;
        try {
            doc = builder.build(getClass().getClassLoader().getResource(fileName));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("xml文件解析异常！",
                    "ICBCAreaStore_0", "ebg-aqap-banks-icbc-cmp", new Object[0]),e);
        }

        Element root = doc.getRootElement();
        // The child element is found by the text of a localized resource string, so its name must
        // equal the loaded text.
        Element areaCodeTable = root.getChild(ResManager.loadKDString("地区联行号与地区代码对照表",
                "ICBCAreaStore_1", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        List cardList = areaCodeTable.getChildren("CardList");

        areas = new ICBCArea[cardList.size()];

        for (int i = 0; i < areas.length; i++) {
            Element e = (Element) cardList.get(i);

            // code 格式：联行号(4位) 地区号(4位) 地区名称
            String code = e.getAttributeValue("code");

            // The code attribute is cut at fixed positions: characters 0-3 are the branch code,
            // 5-8 the area code, and everything from 10 on is the name, with positions 4 and 9
            // skipped as separators. A value shaped like "AAAA BBBB Name" gives branch AAAA, area
            // BBBB and name Name; a value shorter than 10 characters throws
            // StringIndexOutOfBoundsException.
            areas[i] = new ICBCArea(code.substring(0, 4), code.substring(5, 9), code.substring(10));

        }
    }

    /**
     * 根据联行号获得地区
     *
     * @param branchCode
     *            4位联行号
     * @param accNo
     *            账号
     * @return 匹配的地区
     */
    public ICBCArea getAreaByBranchCode(String branchCode, String accNo) {
        for (int i = 0; i < areas.length; i++) {
            // Comparison ignores case and the first matching entry wins; accNo is used only in the
            // error message.
            if (areas[i].getBrachCode().equalsIgnoreCase(branchCode))
                return areas[i];
        }

        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("收款账号%s是非法的工行账号", "ICBCAreaStore_4", "ebg-aqap-banks-icbc-cmp",
                        new Object[0]), accNo));
    }

    /**
     * 匹配地区代码（地区号）
     *
     * @param areaCode
     *            地区号，4位代码
     * @param accNo
     *            账号
     * @return 匹配的地区
     */
    public ICBCArea getAreaByAreaCode(String areaCode, String accNo) {
        for (int i = 0; i < areas.length; i++) {
            if (areas[i].getAreaCode().equalsIgnoreCase(areaCode))
                return areas[i];
        }

        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("收款账号%s是非法的工行账号", "ICBCAreaStore_4", "ebg-aqap-banks-icbc-cmp",
                        new Object[0]), accNo));
    }
}
