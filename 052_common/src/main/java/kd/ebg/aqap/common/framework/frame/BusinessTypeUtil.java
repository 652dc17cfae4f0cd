/*
 * Classifies request type codes by looking them up in fixed tables built once in the static block.
 * Each is a map from code to a localized label loaded through ResManager. The is-methods answer
 * true when a code has a non-empty label in the matching table, and getBusinessType maps a
 * status-query code to the code of the business it queries. The maps are filled only during class
 * initialization and only read after that, and callers go through the single INSTANCE because the
 * constructor is private.
 */
package kd.ebg.aqap.common.framework.frame;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 业务类型判断，
 * 业务和接口的业务判断
 */

public class BusinessTypeUtil {

    /**
     * Status-query codes (payment, cross-border payment, notes payable and receivable, financing
     * and current/fixed transfers), checked by isMuilPage.
     */
    private static final Map<String, String> replayTypeMap = new HashMap<>();

    /**
     * Codes for standalone operations such as account sync and ping, checked by isOnlyBusiness.
     */
    private static final Map<String, String> businessTypeMap = new HashMap<>();

    /**
     * synTypeMap holds both the query codes and the plain business codes they query, 15 keys
     * checked by isSynBusiness. synMap links 7 query codes to their business code.
     */
    private static final Map<String, String> synTypeMap = new HashMap<>();
    private static final Map<String, String> synMap = new HashMap<>();

    static {
        replayTypeMap.put("queryPay", ResManager.loadKDString("付款同步","BusinessTypeUtil_0","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryOverseaPay", ResManager.loadKDString("跨境付款同步","BusinessTypeUtil_1","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryNotePayable", ResManager.loadKDString("应付票据同步","BusinessTypeUtil_2","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryNoteReceivable", ResManager.loadKDString("应收票据同步","BusinessTypeUtil_3","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryRedeemFinancing", ResManager.loadKDString("查询赎回理财结果","BusinessTypeUtil_4","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryBuyFinancing", ResManager.loadKDString("查询购买理财结果","BusinessTypeUtil_5","ebg-aqap-common",new Object[0]));
        replayTypeMap.put("queryCurrentAndFixed", ResManager.loadKDString("查询定活互转","BusinessTypeUtil_6","ebg-aqap-common",new Object[0]));


        businessTypeMap.put("syncAccount", ResManager.loadKDString("账号同步","BusinessTypeUtil_7","ebg-aqap-common",new Object[0]));
        businessTypeMap.put("listBankLogin", ResManager.loadKDString("银行接口列表","BusinessTypeUtil_8","ebg-aqap-common",new Object[0]));
        businessTypeMap.put("updatePayStatus", ResManager.loadKDString("更新付款状态","BusinessTypeUtil_9","ebg-aqap-common",new Object[0]));
        businessTypeMap.put("ping", ResManager.loadKDString("银行接口连接","BusinessTypeUtil_10","ebg-aqap-common",new Object[0]));
        businessTypeMap.put("noteStatusUpdate", ResManager.loadKDString("更新票据状态","BusinessTypeUtil_11","ebg-aqap-common",new Object[0]));


        synTypeMap.put("pay",ResManager.loadKDString("付款","BusinessTypeUtil_12","ebg-aqap-common",new Object[0]));
        synTypeMap.put("overseaPay",ResManager.loadKDString("跨境付款","BusinessTypeUtil_13","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryNoteReceivable",ResManager.loadKDString("应收同步","BusinessTypeUtil_14","ebg-aqap-common",new Object[0]));
        synTypeMap.put("notePayable",ResManager.loadKDString("应付","BusinessTypeUtil_15","ebg-aqap-common",new Object[0]));
        synTypeMap.put("noteReceivable",ResManager.loadKDString("应收","BusinessTypeUtil_16","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryNotePayable",ResManager.loadKDString("应付同步","BusinessTypeUtil_17","ebg-aqap-common",new Object[0]));
        // These query entries repeat the replayTypeMap resource keys so both tables show the same
        // label.
        synTypeMap.put("queryPay",ResManager.loadKDString("付款同步","BusinessTypeUtil_0","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryOverseaPay",ResManager.loadKDString("跨境付款同步","BusinessTypeUtil_1","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryRedeemFinancing", ResManager.loadKDString("查询赎回理财结果","BusinessTypeUtil_4","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryBuyFinancing", ResManager.loadKDString("查询购买理财结果","BusinessTypeUtil_5","ebg-aqap-common",new Object[0]));
        synTypeMap.put("queryCurrentAndFixed", ResManager.loadKDString("查询定活互转","BusinessTypeUtil_6","ebg-aqap-common",new Object[0]));
        synTypeMap.put("redeemFinancing", ResManager.loadKDString("赎回理财","BusinessTypeUtil_18","ebg-aqap-common",new Object[0]));
        synTypeMap.put("buyFinancing", ResManager.loadKDString("购买理财","BusinessTypeUtil_19","ebg-aqap-common",new Object[0]));
        synTypeMap.put("currentAndFixed", ResManager.loadKDString("定活互转","BusinessTypeUtil_20","ebg-aqap-common",new Object[0]));
        synTypeMap.put("withdrawFromNAcc", ResManager.loadKDString("直接支取通知账户存款","BusinessTypeUtil_21","ebg-aqap-common",new Object[0]));
        // Only query codes are keys here, so getBusinessType("queryPay") gives "pay", while
        // getBusinessType("pay") or a code such as "withdrawFromNAcc" gives null.
        synMap.put("queryNotePayable", "notePayable");
        synMap.put("queryNoteReceivable", "noteReceivable");
        synMap.put("queryPay", "pay");
        synMap.put("queryOverseaPay", "overseaPay");
        //理财查询
        synMap.put("queryRedeemFinancing", "redeemFinancing");
        synMap.put("queryBuyFinancing", "buyFinancing");
        synMap.put("queryCurrentAndFixed", "currentAndFixed");
    }



    public  final static BusinessTypeUtil INSTANCE = new BusinessTypeUtil();

    private BusinessTypeUtil() {

    }

    /**
     * 是否同步状态接口
     *
     * @return true-是 false-否
     */
    public boolean isMuilPage(String replayTypeCode) {
        // For example, "queryPay" is a key and yields true, while "pay" is only in synTypeMap and
        // yields false here.
        String result = replayTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }


    /**
     * 是否单独的业务接口
     *
     * @return true-是 false-否
     */
    public boolean isOnlyBusiness(String replayTypeCode) {
        // Only the five codes in businessTypeMap yield true. Status-query codes such as "queryPay"
        // yield false.
        String result = businessTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }

    /**
     * 是否是ebg提供的同步状态类接口
     *
     * @return true-是 false-否
     */
    public boolean isSynBusiness(String replayTypeCode) {
        // Wider than isMuilPage: it also accepts plain business codes such as "pay" and
        // "withdrawFromNAcc", which have no query counterpart in synMap.
        String result = synTypeMap.get(replayTypeCode);
        return StringUtils.isNotEmpty(result);
    }



    public String getBusinessType(String replayTypeCode) {
        // Returns null for any code that is not one of the 7 query codes, so callers must handle a
        // missing mapping.
        return synMap.get(replayTypeCode);
    }

}
