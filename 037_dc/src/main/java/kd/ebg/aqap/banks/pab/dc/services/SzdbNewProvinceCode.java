/*
 * Maps a free-text province name to a two-digit code by substring search over a fixed table of 34
 * regions, filled once in the static block. The stored names are localized through ResManager, and
 * getprovinceCode looks for them inside the input, so the input must contain a name in the form
 * the resource returns. Blank input, and input that contains no stored name, both raise a service
 * exception; null is never returned.
 */
package kd.ebg.aqap.banks.pab.dc.services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class SzdbNewProvinceCode
{
    /**
     * Keyed by code, with the display name as the value, so a lookup walks the entries instead of
     * calling get. The initial capacity of 16 is below the 34 entries, so the map grows while the
     * static block fills it.
     */
    private static Map<String, String> provinceCodes = new HashMap<String, String>(16);
    static
    {
        provinceCodes.put("11", ResManager.loadKDString("北京", "SzdbNewProvinceCode_0", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("12", ResManager.loadKDString("天津", "SzdbNewProvinceCode_1", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("13", ResManager.loadKDString("河北", "SzdbNewProvinceCode_2", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("14", ResManager.loadKDString("山西", "SzdbNewProvinceCode_3", "ebg-aqap-banks-pab-dc", new Object[0]));
        // The stored name is the short form, so longer inputs such as 内蒙古自治区 still match by
        // substring.
        provinceCodes.put("15", ResManager.loadKDString("内蒙", "SzdbNewProvinceCode_4", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("21", ResManager.loadKDString("辽宁", "SzdbNewProvinceCode_5", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("22", ResManager.loadKDString("吉林", "SzdbNewProvinceCode_6", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("23", ResManager.loadKDString("黑龙江", "SzdbNewProvinceCode_7", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("31", ResManager.loadKDString("上海", "SzdbNewProvinceCode_8", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("32", ResManager.loadKDString("江苏", "SzdbNewProvinceCode_9", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("33", ResManager.loadKDString("浙江", "SzdbNewProvinceCode_10", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("34", ResManager.loadKDString("安徽", "SzdbNewProvinceCode_11", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("35", ResManager.loadKDString("福建", "SzdbNewProvinceCode_12", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("36", ResManager.loadKDString("江西", "SzdbNewProvinceCode_13", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("37", ResManager.loadKDString("山东", "SzdbNewProvinceCode_14", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("41", ResManager.loadKDString("河南", "SzdbNewProvinceCode_15", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("42", ResManager.loadKDString("湖北", "SzdbNewProvinceCode_16", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("43", ResManager.loadKDString("湖南", "SzdbNewProvinceCode_17", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("44", ResManager.loadKDString("广东", "SzdbNewProvinceCode_18", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("45", ResManager.loadKDString("广西", "SzdbNewProvinceCode_19", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("46", ResManager.loadKDString("海南", "SzdbNewProvinceCode_20", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("51", ResManager.loadKDString("四川", "SzdbNewProvinceCode_21", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("52", ResManager.loadKDString("贵州", "SzdbNewProvinceCode_22", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("53", ResManager.loadKDString("云南", "SzdbNewProvinceCode_23", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("54", ResManager.loadKDString("西藏", "SzdbNewProvinceCode_24", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("55", ResManager.loadKDString("重庆", "SzdbNewProvinceCode_25", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("61", ResManager.loadKDString("陕西", "SzdbNewProvinceCode_26", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("62", ResManager.loadKDString("甘肃", "SzdbNewProvinceCode_27", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("63", ResManager.loadKDString("青海", "SzdbNewProvinceCode_28", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("64", ResManager.loadKDString("宁夏", "SzdbNewProvinceCode_29", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("65", ResManager.loadKDString("新疆", "SzdbNewProvinceCode_30", "ebg-aqap-banks-pab-dc", new Object[0]));

        provinceCodes.put("71", ResManager.loadKDString("台湾", "SzdbNewProvinceCode_31", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("72", ResManager.loadKDString("香港", "SzdbNewProvinceCode_32", "ebg-aqap-banks-pab-dc", new Object[0]));
        provinceCodes.put("73", ResManager.loadKDString("澳门", "SzdbNewProvinceCode_33", "ebg-aqap-banks-pab-dc", new Object[0]));
    }

    /**
     * Blank means null or whitespace only, so "  " throws the empty-province error. Otherwise the
     * first entry whose name appears anywhere in the input wins, so 广东省深圳市 returns "44".
     */
    public static String getprovinceCode(String province)
    {
        if(province == null || province.trim().length() < 1)
        {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款方的省份为空,请检查并维护相关信息.", "SzdbNewProvinceCode_34", "ebg-aqap-banks-pab-dc", new Object[0]));

        }
        Iterator it = provinceCodes.entrySet().iterator();
        String pName;
        String pCode;
        // Entries come in HashMap iteration order, which is unspecified. If the input contains two
        // stored names, the code returned depends on that order.
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            pName = (String)entry.getValue();
            pCode = (String)entry.getKey();

            // A match needs the whole stored name inside the input. A city-only value such as 深圳
            // contains no stored name, so it falls through to the exception below.
            if(province != null && province.indexOf(pName) != -1)
            {
                return pCode;
            }

        }

        // Reached only when no entry matched; the message quotes the input as it was given,
        // untrimmed.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的收款方省份[%s]。请检查省份是否填写正确。", "SzdbNewProvinceCode_37", "ebg-aqap-banks-pab-dc", new Object[0]), province));
    }
}
