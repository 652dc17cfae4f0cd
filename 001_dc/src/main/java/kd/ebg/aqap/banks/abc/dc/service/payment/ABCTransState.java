/*
 * Maps ABC transaction-status codes to localized descriptions. The table is filled once when the
 * class loads and reused thereafter; getValue returns the description for a known code, an empty
 * string for an empty code, and a formatted unknown-status message naming any other code.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.utils.StrUtil;

/**
 * <pre>
 * Comment: 农行流水状态描述
 * <pre>
 **/
public class ABCTransState {
    /**
     * Holds codes 1 to 7 and 9; code 8 has no entry and falls to the unknown-status message.
     */
    private static Map<String, String> map = new HashMap<>(16);

    static {
        map.put("1", ResManager.loadKDString("待复核", "ABCTransState_0", "ebg-aqap-banks-abc-dc"));
        map.put("2", ResManager.loadKDString("待发送", "ABCTransState_1", "ebg-aqap-banks-abc-dc"));
        map.put("3", ResManager.loadKDString("正在发送", "ABCTransState_2", "ebg-aqap-banks-abc-dc"));
        map.put("4", ResManager.loadKDString("成功", "ABCTransState_3", "ebg-aqap-banks-abc-dc"));
        map.put("5", ResManager.loadKDString("失败", "ABCTransState_4", "ebg-aqap-banks-abc-dc"));
        map.put("6", ResManager.loadKDString("落地", "ABCTransState_5", "ebg-aqap-banks-abc-dc"));
        map.put("7", ResManager.loadKDString("预约", "ABCTransState_6", "ebg-aqap-banks-abc-dc"));
        map.put("9", ResManager.loadKDString("未知", "ABCTransState_7", "ebg-aqap-banks-abc-dc"));
    }

    /**
     * 获取状态描述
     */
    public static String getValue(String code) {
        // Null or empty input returns an empty string rather than the unknown-status text.
        if (StrUtil.isEmpty(code))
            return "";

        String value = map.get(code);
        if (!StrUtil.isEmpty(value)) {
            return value;
        }

        return String.format(
                ResManager.loadKDString("未知的流水状态(TransSta):%1$s,请咨询银行", "ABCTransState_10", "ebg-aqap-banks-abc-dc"),
                code);
    }
}
