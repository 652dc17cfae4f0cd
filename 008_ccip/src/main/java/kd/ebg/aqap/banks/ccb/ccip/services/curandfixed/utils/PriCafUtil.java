/*
 * Converts values for current/fixed deposit transfer messages. A LocalDate becomes text in a
 * pattern the caller chooses. A two-digit term option becomes the bank's four-digit term code
 * through a static table that is filled once at class load and only read afterwards. Unknown or
 * null terms come back as NIL, so callers test for that value instead of catching an exception.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * 活定互转报文的取值转换：日期格式化，以及定期存期转成建行的存期代码（Dep_Trm_Cd）。
 */
public class PriCafUtil {

    /**
     * 没有对应的银行存期代码
     */
    public static final String NIL = "nil";

    /**
     * 平台的存期选项（两位序号）与建行定期存期代码的对应。定期存期代码以 "01" 开头、后接存期序号，
     * 与通知存款的 "0201"（一天）/"0202"（七天）同一写法：
     * 01 三个月，02 六个月，03 一年，04 二年，05 三年，06 五年。
     */
    private static final Map<String, String> SAVE_TERM = new HashMap<>(8);

    static {
        // Each code is "01" plus the option, so "03" gives "0103"; any option outside "01" to "06"
        // has no entry and maps to NIL.
        SAVE_TERM.put("01", "0101");
        SAVE_TERM.put("02", "0102");
        SAVE_TERM.put("03", "0103");
        SAVE_TERM.put("04", "0104");
        SAVE_TERM.put("05", "0105");
        SAVE_TERM.put("06", "0106");
    }

    private PriCafUtil() {
    }

    /**
     * 按格式输出日期，如 yyyyMMdd 时 2024-03-05 为 "20240305"；日期为 null 时返回空串
     */
    public static String getDateWzFormat(LocalDate date, String pattern) {
        if (date == null) {
            return "";
        }
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 定期存期转成银行存期代码，前后空白忽略；没有对应代码（含 null）时返回 "nil"，由调用方拒绝该笔
     */
    public static String convert2BankSaveTerm(String depositTermValue) {
        if (depositTermValue == null) {
            return NIL;
        }
        String code = SAVE_TERM.get(depositTermValue.trim());
        return code == null ? NIL : code;
    }
}
