/*
 * Stateless text helpers for the payment file: formatStringByLength trims and shortens one value,
 * getStrList cuts a string into fixed-size pieces, and addressSplit uses getStrList to add up to
 * three AdrLine elements.
 */
package kd.ebg.aqap.banks.citi.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 花旗付款文件（ISO 20022 pain.001）的文本处理：按长度截取、拆分，地址拆为 AdrLine。
 */
public class Helper {

    /** 一行地址（AdrLine）的最大长度 */
    public static final int ADDRESS_LINE_LENGTH = 35;

    /** 地址最多拆成的行数 */
    public static final int ADDRESS_MAX_LINES = 3;

    /**
     * 去掉首尾空白后截取前 length 个字符；null 得到 ""
     */
    public String formatStringByLength(String str, int length) {
        if (str == null) {
            return "";
        }
        String s = str.trim();
        // Length counts UTF-16 characters: "  abcd  " with length 2 gives ab.
        return s.length() <= length ? s : s.substring(0, length);
    }

    /**
     * 地址按 35 个字符一行拆成 AdrLine 加到 parent 下（最多 3 行，超出部分不送）；地址为空时不加
     */
    public void addressSplit(Element parent, String address, Namespace ns) {
        // An address of spaces only is skipped as well.
        if (StringUtils.isEmpty(address) || address.trim().isEmpty()) {
            return;
        }
        List<String> lines = getStrList(address.trim(), ADDRESS_LINE_LENGTH);
        // An 80-character address gives lines of 35, 35 and 10; one of 120 characters has a fourth
        // piece of 15 that is dropped.
        for (int i = 0; i < lines.size() && i < ADDRESS_MAX_LINES; i++) {
            JDomUtils.addChild(parent, "AdrLine", lines.get(i)).setNamespace(ns);
        }
    }

    /**
     * 按 length 个字符依次拆分，如 "abcdefg" 按 3 拆为 abc、def、g；null 或空串得到空列表
     */
    public static List<String> getStrList(String str, int length) {
        List<String> list = new ArrayList<>(16);
        // A length of zero or less returns an empty list, which keeps start += length from looping
        // forever.
        if (str == null || str.isEmpty() || length <= 0) {
            return list;
        }
        for (int start = 0; start < str.length(); start += length) {
            list.add(str.substring(start, Math.min(str.length(), start + length)));
        }
        return list;
    }
}
