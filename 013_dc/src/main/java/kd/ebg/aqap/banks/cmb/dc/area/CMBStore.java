/*
 * Loads area-code rows and account-number rules from two sheets of a bundled spreadsheet and
 * answers lookups that turn an address, province, branch name or account number into an area
 * record. The constructor fills the static areas and provincialCapitals arrays and the instance
 * cardsHandles array, then sorts areas; the match methods only read these, so they need a
 * constructed store, normally obtained through getInstance. Address matching uses substring tests
 * against each row's keywords and returns the first hit in array order, and match adds a fallback
 * to the provincial capital when a row has no branch code.
 */
package kd.ebg.aqap.banks.cmb.dc.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.account.atomic.ISyncAccount;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;
import kd.ebg.aqap.common.framework.utils.XlsUtlis;
import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 招行地区码及账号规则数据
 *
 */
public class CMBStore implements ISyncAccount {

    /**
     * One workbook supplies both sheets; the sheet names come from properties.
     */
    public static final String fileName = "cmbareacode.xls";// 文件名字
    //列名
    public static final String[] areaRowNameArray = new String[]{"an", "bn", "cn", "dn", "en", "fn", "gn"};
    public static final String[] cardRowNameArray = new String[]{"an", "bn", "cn"};
    /**
     * Static, so each construction of a store replaces the arrays seen by every instance.
     */
    private static CMBArea[] areas;
    /**
     * Rows whose province keyword is non-empty, kept in sheet order; unlike areas they are never
     * sorted.
     */
    private static CMBArea[] provincialCapitals;
    private CardHandle[] cardsHandles;
    public static volatile CMBStore instance = null;

    //单例模式。
    public static CMBStore getInstance() {
        // Double-checked locking; the volatile field makes the fully constructed store visible to
        // threads that skip the lock.
        if (null == instance) {
            synchronized (CMBStore.class) {
                if (null == instance) {
                    instance = new CMBStore();
                }
            }
        }
        return instance;
    }

    /**
     * 查询地区号
     **/
    public String getAreaCode(BankAcnt acnt) {
        // An area code already set on the account is returned as is; only when it is empty does
        // the province lookup run, and an exception naming the account number is thrown if that
        // also yields nothing.
        String branchNo = acnt.getAreaCode(); //账号地区码
        if (StringUtils.isEmpty(branchNo)) {
            //地区码未设定，偿试用省份来匹配地区码
            String province = acnt.getProvince();
            if (!StringUtils.isEmpty(province)) {
                CMBArea cmbArea = matchProvince(province);
                if (cmbArea != null) {
                    branchNo = cmbArea.getBranchBankCode();
                }
            }
            if (StringUtils.isEmpty(branchNo))
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s获取账号地区码为空，请在银企云维护账号地区码，或检查账号开户地址是否涵盖省市区","CMBStore_9","ebg-aqap-banks-cmb-dc",new Object[0]), acnt.getAccNo()));
        }
        return branchNo;
    }

    public CardHandle[] getCardTypes() {
        return cardsHandles;
    }

    public CMBStore() {
        List<CMBArea> provincialCapitalList = new ArrayList<CMBArea>(1);// 省会城市
        try {
            String sheetName = PropertiesConstants.getValue("CMB_AREA_TABLE");//地区码表名
            List<Map<String, String>> resultList = XlsUtlis.analysisXlsFile(fileName, areaRowNameArray, sheetName, true);
            int n = resultList.size();
            areas = new CMBArea[n];
            for (int i = 0; i < areas.length; i++) {
                Map<String, String> map = resultList.get(i);
                String codeCell = map.get("an");
                String cityCell = map.get("bn");
                String provinceCell = map.get("cn");
                String cityKeywordCell = map.get("dn");
                String provinceKeywordCell = map.get("en");
                String branchBankCell = map.get("fn");
                String branchBankCodeCell = map.get("gn");

                String code = StringUtils.trim(codeCell);
                String city = StringUtils.trim(cityCell);
                String province = StringUtils.trim(provinceCell);
                String cityKeyword = StringUtils.trim(cityKeywordCell);
                String provinceKeyword = StringUtils.trim(provinceKeywordCell);
                // Example: province keyword P and city keyword C give keywords "P,C"; an empty
                // province keyword gives just "C".
                String keywords = "";
                if (!StringUtils.isEmpty(provinceKeyword))
                    keywords = provinceKeyword + "," + cityKeyword;
                else
                    keywords = cityKeyword;
                String branchBank = StringUtils.trim(branchBankCell);
                String branchBankCode = StringUtils.trim(branchBankCodeCell);
                areas[i] = new CMBArea(code, city, province, cityKeyword, provinceKeyword, keywords, branchBank, branchBankCode);
                // A non-empty province keyword marks the row as a provincial capital for
                // matchProvince.
                if (!StringUtils.isEmpty(provinceKeyword))
                    provincialCapitalList.add(areas[i]);
            }
        } catch (Exception e) {
            // Any failure while reading the area sheet is rethrown with the file name in the
            // message, and the constructor stops before provincialCapitals and the card rules are
            // set.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("招行插件加载文件%s出错：","CMBStore_10","ebg-aqap-banks-cmb-dc",new Object[0]), fileName), e);
        }
        provincialCapitals = provincialCapitalList.toArray(new CMBArea[0]);
        try {
            String sheetName = PropertiesConstants.getValue("CMB_ACC_TABLE");  //招行账号表名
            List<Map<String, String>> resultList = XlsUtlis.analysisXlsFile(fileName, cardRowNameArray, sheetName, true);
            int n = resultList.size();
            cardsHandles = new CardHandle[n];
            for (int i = 0; i < cardsHandles.length; i++) {
                Map<String, String> map = resultList.get(i);
                String accNoLenCell = map.get("an");
                String accNoPrefixCell = map.get("bn");
                String addressCell = map.get("cn");

                // The length cell must parse as an integer; a blank or non-numeric cell throws and
                // aborts the whole load.
                int accNoLen = Integer.parseInt(accNoLenCell);
                String accNoPrefix = StringUtils.trim(accNoPrefixCell);
                String address = StringUtils.trim(addressCell);
                cardsHandles[i] = new CardHandle(accNoLen, accNoPrefix, address);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }

        // Sorting with CMBAreaComparator runs last, so matchCity and both matchAll variants see
        // rows in the comparator's order, not the sheet's.
        Arrays.sort(areas, new CMBAreaComparator());
    }

    /**
     * 根据城市关键字获取地区对象
     */
    public CMBArea matchCity(String address) {
        // Returns the first row whose city keyword contains the given text, so a short text can
        // match many rows and the earliest in sorted order wins.
        for (int i = 0; i < areas.length; i++) {
            if (-1 != areas[i].getCityKeyword().indexOf(address)) {
                return areas[i];
            }
        }
        return null;
    }

    /**
     * 根据省份关键字获取省会城市地区对象
     */
    public CMBArea matchProvince(String address) {
        for (int i = 0; i < provincialCapitals.length; i++) {
            if (-1 != provincialCapitals[i].getProvinceKeyword().indexOf(address))
                return provincialCapitals[i];
        }
        return null;
    }

    public CMBArea matchAll(String city, String province) {
        // Three stages, each ending at its first hit: city and province both match (either string
        // containing the other), run only when province is non-empty; then city alone; then any
        // comma-separated keyword contained in city.
        if (city == null || city.length() == 0)
            return null;
        if (!StringUtils.isEmpty(province)) {
            for (int i = 0; i < areas.length; i++) {
                if ((-1 != city.indexOf(areas[i].getCityKeyword()) || areas[i].getCityKeyword().indexOf(city) != -1) && (-1 != province.indexOf(areas[i].getProvince()) || areas[i].getProvince().indexOf(province) != -1))
                    return areas[i];
            }
        }

        List<CMBArea> list = new ArrayList<CMBArea>();
        for (int i = 0; i < areas.length; i++) {
            if (-1 != city.indexOf(areas[i].getCityKeyword()) || areas[i].getCityKeyword().indexOf(city) != -1)
                list.add(areas[i]);
        }
        // Among city matches, one whose full city name equals the input, with the CITY suffix
        // appended if absent, is preferred; otherwise the first match is returned.
        if (list.size() >= 1) {
            //若找到一条以上地址记录，则尝试精确匹配城市全称
            if (!city.contains(PropertiesConstants.getValue("CITY")))
                city += PropertiesConstants.getValue("CITY");
            for (int i = 0; i < list.size(); i++)
                if (city.equals(list.get(i).getCity()))
                    return list.get(i); //精确匹配成功
            return list.get(0); //未能精确匹配城市全称，返回第一条匹配记录
        }

        // Reached only when no city keyword matched in either direction; a single keyword found
        // inside the city text is enough.
        for (int i = 0; i < areas.length; i++) {
            String[] keyWordsArr = areas[i].getKeywords().split(",");
            for (String keyWords : keyWordsArr) {
                if (null != city && -1 != city.indexOf(keyWords))
                    return areas[i];
            }
        }
        return null;
    }

    /**
     * 模糊匹配地区码
     */
    public CMBArea matchAll(String address) {

        // Null or empty input gives null; otherwise three passes run in turn, each returning its
        // first hit: city keyword containment either way, then any combined keyword either way,
        // then the pass below.
        if (address == null || address.length() == 0)
            return null;

        //优先根据城市关键字进行匹配
        for (int i = 0; i < areas.length; i++) {
            if (-1 != areas[i].getCityKeyword().indexOf(address) || -1 != address.indexOf(areas[i].getCityKeyword()))
                return areas[i];
        }

        for (int i = 0; i < areas.length; i++) {
            String[] keyWordsArr = areas[i].getKeywords().split(",");
            for (String keyWords : keyWordsArr) {
                if (null != address && (-1 != address.indexOf(keyWords) || -1 != keyWords.indexOf(address)))
                    return areas[i];
            }
        }
        // Last resort: the address is split on commas and pieces are tried from the last back, so
        // for "A,B" every row is checked for B before any is checked for A.
        String[] keyWordsArr = address.split(",");
        for (int i = keyWordsArr.length - 1; i >= 0; i--) //从后往前匹配
            for (int j = 0; j < areas.length; j++)
                if (areas[j].getKeywords().contains(keyWordsArr[i]))
                    return areas[j];
        return null;
    }

    /**
     * 根据地址查找地区码
     */
    public CMBArea match(String address) {
        // If the matched row has an empty branch code, the capital row of its province replaces
        // it; only no row or a null code gives null, so an empty code from the capital row is
        // still returned.
        CMBArea branchNo = matchAll(address);
        if (branchNo != null && StringUtils.isEmpty(branchNo.getBranchBankCode())) {
            //查找到的地区码区未设定，尝试用省份来匹配地区码
            address = branchNo.getProvince();
            branchNo = matchProvince(address);
        }
        if (branchNo == null || branchNo.getBranchBankCode() == null)
            return null;
        return branchNo;
    }

    /**
     * 获取省会城市
     */
    public CMBArea getProvincialCapital(CMBArea area) {
        // Looks up by the row's province name rather than its province keyword, so a result needs
        // that name to be contained in some capital's keyword.
        return matchProvince(area.getProvince());
    }

    /**
     * 根据银行卡号获取匹配的卡号规则
     */
    public CardHandle matchCard(String accNo) {
        // Rules are tried in sheet order and the first whose length and prefix fit wins; an empty
        // account number throws from CardHandle.match.
        for (int i = 0; i < cardsHandles.length; i++) {
            if (cardsHandles[i].match(accNo)) {
                return cardsHandles[i];
            }
        }
        return null;
    }

    /**
     * 根据分行名称获取匹配的地区对象
     */
    public CMBArea matchBranchBank(String incomeBankName) {
        // Text from the BRANCH marker onward is cut off so the search runs only on the part before
        // it; without the marker the whole name is searched.
        int index = incomeBankName.indexOf(PropertiesConstants.getValue("BRANCH"));
        //先取“***支行”前面的字符串信息，找不到则取全称
        if (-1 != index)
            incomeBankName = incomeBankName.substring(0, index);

        for (int i = 0; i < areas.length; i++) {
            String branchBankName = areas[i].getBranchBank();

            // Skipped because an empty branch name would be found at index 0 of any input.
            if (StringUtils.isEmpty(branchBankName))
                continue;

            int keyWordPiont = incomeBankName.indexOf(branchBankName);
            if (-1 != keyWordPiont) {
                //匹配到的地名后面紧跟路名或街名时，说明匹配到的是路名的一部分，跳过
                keyWordPiont += branchBankName.length();
                if (incomeBankName.length() > keyWordPiont + 1) {
                    String nextKeyWord1 = incomeBankName.substring(keyWordPiont, keyWordPiont + 1);
                    if (PropertiesConstants.getValue("ROAD").equalsIgnoreCase(nextKeyWord1)
                            || PropertiesConstants.getValue("STREET").equalsIgnoreCase(nextKeyWord1))
                        continue;

                    if (incomeBankName.length() > keyWordPiont + 2) {
                        String nextKeyWord2 = incomeBankName.substring(keyWordPiont + 1, keyWordPiont + 2);
                        if (PropertiesConstants.getValue("ROAD").equalsIgnoreCase(nextKeyWord2)
                                || PropertiesConstants.getValue("STREET").equalsIgnoreCase(nextKeyWord2))
                            continue;
                    }
                }
                return areas[i];
            }
        }
        return null;
    }

    public Map<String, String> getAreaCodeAndCnap(String bankCity) {
        // Both keys receive the same branch code; when match finds nothing both hold empty strings
        // rather than being absent.
        Map<String, String> result = new HashMap<String, String>(16);
        CMBArea area = this.match(bankCity);
        if (area != null) {
            result.put("AREACODE", area.getBranchBankCode());
            result.put("CNAP", area.getBranchBankCode());
        } else {
            result.put("AREACODE", "");
            result.put("CNAP", "");
        }
        return result;
    }

    public String getDeveloper() {
        return "devteam";
    }

    public String getBizCode() {
        return "";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("同步银行账号","CMBStore_8","ebg-aqap-banks-cmb-dc",new Object[0]);
    }

    public EBBankResponse doBiz(BankRequest bankRequest) {
        return null;
    }

    @Override
    public boolean match(BankRequest bankRequest) {
        // Accepts every request.
        return true;
    }

}
