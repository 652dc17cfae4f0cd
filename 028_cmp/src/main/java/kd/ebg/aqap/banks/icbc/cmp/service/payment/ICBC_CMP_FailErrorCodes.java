/*
 * Holds a fixed, unmodifiable set of fifteen header return codes, B0001 to B0015, and answers
 * whether a given code is one of them.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 工行报文头返回码中可确定付款未被受理的错误码（报文校验类错误，银行不会处理该批指令），付款可直接置为失败。
 * 其余非0返回码（如 A0001 系统繁忙、AE0003 交易未确认）结果不确定，不在此列。
 */
public class ICBC_CMP_FailErrorCodes {

    private static final Set<String> FAIL_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "B0001",
            "B0002",
            "B0003",
            "B0004",
            "B0005",
            "B0006",
            "B0007",
            "B0008",
            "B0009",
            "B0010",
            "B0011",
            "B0012",
            "B0013",
            "B0014",
            "B0015"
    )));

    /**
     * 该返回码是否可确定付款失败
     */
    public static boolean isFailed(String retCode) {
        // Null yields false; surrounding spaces are trimmed, so " B0007 " is true while "A0001" is
        // false.
        return retCode != null && FAIL_CODES.contains(retCode.trim());
    }
}
