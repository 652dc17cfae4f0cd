/*
 * Maps the bank's instruction status codes "0" through "11" to localised descriptions and returns
 * the chosen description wrapped in Check tags.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class PriCafUtil {

    // 指令状态码与状态描述的对应关系
    private static Map<String, String> staMap = new HashMap<>(12);

    static {
        staMap.put("0", ResManager.loadKDString("提交成功，等待银行答复", "PriCafUtil_0", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("1", ResManager.loadKDString("授权成功等待银行答复", "PriCafUtil_1", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("2", ResManager.loadKDString("等待授权", "PriCafUtil_2", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("3", ResManager.loadKDString("等待二次授权", "PriCafUtil_3", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("4", ResManager.loadKDString("等待银行答复", "PriCafUtil_4", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("5", ResManager.loadKDString("主机返回待处理", "PriCafUtil_5", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("6", ResManager.loadKDString("被银行拒绝", "PriCafUtil_6", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("7", ResManager.loadKDString("处理成功", "PriCafUtil_7", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("8", ResManager.loadKDString("指令被授权拒绝", "PriCafUtil_8", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("9", ResManager.loadKDString("银行正在处理", "PriCafUtil_9", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("10", ResManager.loadKDString("预约指令", "PriCafUtil_10", "ebg-aqap-banks-icbc-cmp", new Object[0]));
        staMap.put("11", ResManager.loadKDString("预约取消", "PriCafUtil_11", "ebg-aqap-banks-icbc-cmp", new Object[0]));
    }


    /**
     * Code "7" gives the processing-success text between <Check> and </Check>. An unknown or null
     * code makes the map return null, which string concatenation renders as the word null inside
     * the tags.
     */
    public static String getStaMsg(String sta) {
        return "<Check>" + staMap.get(sta) + "</Check>";
    }
}
