/*
 * Orders areas by descending city-keyword length, breaking ties by ascending area code; a null
 * keyword counts as length 0 and a null code as "".
 */
package kd.ebg.aqap.banks.cmb.dc.area;

import java.util.Comparator;

/**
 * 地区表的排序：城市关键字长的在前，长度相同按地区码升序。CMBStore 的匹配都取第一个命中的地区，
 * 这样地址同时包含 "苏州" 和 "苏州工业园区" 时，先命中更具体的 "苏州工业园区"。关键字为空的排在最后。
 */
public class CMBAreaComparator implements Comparator<CMBArea> {

    @Override
    public int compare(CMBArea a1, CMBArea a2) {
        int len1 = length(a1.getCityKeyword());
        int len2 = length(a2.getCityKeyword());
        if (len1 != len2) {
            // Lengths are never negative, so this subtraction cannot overflow. Example: lengths 6
            // and 2 give 2 - 6 = -4, so the six-character keyword sorts first.
            return len2 - len1;
        }
        // Among equal lengths, a null code is treated as "", so it sorts before every non-empty
        // code.
        String code1 = a1.getAreaCode() == null ? "" : a1.getAreaCode();
        String code2 = a2.getAreaCode() == null ? "" : a2.getAreaCode();
        return code1.compareTo(code2);
    }

    private static int length(String keyword) {
        return keyword == null ? 0 : keyword.length();
    }
}
