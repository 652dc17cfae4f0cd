/*
 * Holds one ICBC region record: a branch code, an area code and a display name, as parsed by
 * ICBCAreaStore from its XML table. Card types return these objects from getICBCArea, and the
 * BE_JING constant is returned for every Beijing card without any table lookup.
 */
package kd.ebg.aqap.banks.icbc.cmp.area;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.PropertiesConstants;

public class ICBCArea {

    // 北京地区，在发卡行方面需要特别处理
    public static final ICBCArea BE_JING = new ICBCArea("2000", "2000", PropertiesConstants.getValue("BEIJING"));
    /**
     * 机构地区名称
     */
    private String name;
    /**
     * 联行号，银行机构地区号
     */
    private String brachCode;

    /**
     * 地区号
     */
    private String areaCode;

    /**
     * Arguments come as branch code, area code, name, which is not the field order; swapping the
     * first two would silently break lookups by either code.
     */
    public ICBCArea(String brachCode, String areaCode, String name) {
        super();
        this.brachCode = brachCode;
        this.areaCode = areaCode;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrachCode() {
        return brachCode;
    }

    public void setBrachCode(String brachCode) {
        this.brachCode = brachCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    @Override
    public String toString() {

        // Renders 【name:branch label + branch code,area label + area code】, with the labels loaded
        // through ResManager so they follow the current locale.
        StringBuilder sb = new StringBuilder();
        {
            sb.append('【');
            sb.append(this.name);
            sb.append(':');
            sb.append(ResManager.loadKDString("联行号=", "ICBCArea_1", "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(this.brachCode);
            sb.append(',');
            sb.append(ResManager.loadKDString("地区代码=", "ICBCArea_2", "ebg-aqap-banks-icbc-cmp", new Object[0]));
            sb.append(this.areaCode);
            sb.append('】');
        }

        return sb.toString();
    }

}
