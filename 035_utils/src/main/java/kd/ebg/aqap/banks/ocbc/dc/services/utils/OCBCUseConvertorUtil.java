/*
 * Turns a payment's explanation text into a bank purpose code by calling UseKeyWordService for the
 * current customer and the OCBC_DC bank version. Individual payments use the srv012_individual
 * interface with fallback 201, and all others use srv012_company with fallback 102.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.utils;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * <p>描述：OCBC用途转换工具类</p>
 *
 **/
public class OCBCUseConvertorUtil {
    public static Map<String, String> companyMap = new HashMap<>(16);
    public static Map<String, String> individualMap = new HashMap<>(16);

    public static String convert(PaymentInfo paymentInfo) {
        String useKeyWord = paymentInfo.getExplanation();
        String interfaceName;
        String defaultValue;
        if (paymentInfo.is2Individual()) {//对私付款
            interfaceName = "srv012_individual";
            defaultValue = "201";// 默认用途
        } else {//对公付款
            interfaceName = "srv012_company";
            defaultValue = "102";// 默认用途
        }
        String customID = EBContext.getContext().getCustomID();
        String bankVersionId = "OCBC_DC";//版本号
        // The explanation is passed unchanged as the lookup key, and the fallback code picked
        // above goes in as defaultValue.
        return UseKeyWordService.getUseByKey(customID, useKeyWord, interfaceName, defaultValue, bankVersionId);
    }


}
