/*
 * Maps the integer error codes listed in the static block to localized messages loaded through
 * ResManager, and exposes them through the single shared INSTANCE. A caller first asks isFail
 * whether a code is one of these known failures, then uses convertTrans to get the readable text.
 * The map is filled once, during class initialization, and is only read afterwards.
 */
package kd.ebg.aqap.banks.icbcasia.dc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class PayStatus {

    /**
     * This map is declared before INSTANCE and the static block, so it already exists when the
     * block fills it, because static initializers run in textual order; the constructor never
     * reads it.
     */
    private final static Map<Integer, String> transTypeMap = new HashMap<Integer, String>();
    /**
     * The constructor is private, so this is the only instance; it carries no state of its own and
     * only reads the shared static map.
     */
    public final static PayStatus INSTANCE = new PayStatus();

    static {
        // 400011
        transTypeMap.put(400011, ResManager.loadKDString("参数非法，原因可能为app id为空、app id非法、签名为空、应用系统时间与API平台系统时间不在限定差值以内、时间戳非法", "PayStatus_0", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500018
        transTypeMap.put(500018, ResManager.loadKDString("访问的API不存在", "PayStatus_1", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500020
        transTypeMap.put(500020, ResManager.loadKDString("非法调用", "PayStatus_2", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 400016
        transTypeMap.put(400016, ResManager.loadKDString("app公钥未维护", "PayStatus_3", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 400017
        transTypeMap.put(400017, ResManager.loadKDString("签名验证失败", "PayStatus_4", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 400019
        transTypeMap.put(400019, ResManager.loadKDString("授权验证失败", "PayStatus_5", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500031
        transTypeMap.put(500031, ResManager.loadKDString("速率超限", "PayStatus_6", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500032
        transTypeMap.put(500032, ResManager.loadKDString("并发超限", "PayStatus_7", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500043
        transTypeMap.put(500043, ResManager.loadKDString("网关配置文件错误，无法从配置文件中读取配置", "PayStatus_8", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 400051
        transTypeMap.put(400051, ResManager.loadKDString("app id前缀错误，沙箱测试时app id必须添加sandboxie_前缀", "PayStatus_9", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500052
        transTypeMap.put(500052, ResManager.loadKDString("沙箱测试不支持UI类型的API", "PayStatus_10", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 500091
        transTypeMap.put(500091, ResManager.loadKDString("没有管理权限", "PayStatus_11", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 10650001
        transTypeMap.put(10650001, ResManager.loadKDString("系统内部错误", "PayStatus_12", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 10660001
        transTypeMap.put(10660001, ResManager.loadKDString("报文字段有误", "PayStatus_13", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 10660007
        transTypeMap.put(10660007, ResManager.loadKDString("证书ID不存在", "PayStatus_14", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 10660151
        transTypeMap.put(10660151, ResManager.loadKDString("集团编码或者客户证书不存在", "PayStatus_15", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        // 10680089
        transTypeMap.put(10680089, ResManager.loadKDString("解包错误 ", "PayStatus_16", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
    }

    private PayStatus() {
    }

    /**
     * Returns true exactly when the code is one of the codes put in the static block, for example
     * 500031 gives true; any other code, including 0, gives false, so unknown bank codes are not
     * treated as failures here.
     */
    public boolean isFail(int ebgTypeCode) {
        return transTypeMap.containsKey(ebgTypeCode);
    }

    /**
     * Returns the localized message for a listed code, such as the entry for 10660007, and null
     * for any code not in the map, so callers should check isFail first.
     */
    public String convertTrans(int ebgTypeCode) {
        return transTypeMap.get(ebgTypeCode);
    }

}
