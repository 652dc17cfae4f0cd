/*
 * Converts amounts while request messages are built, using static methods only, since the private
 * constructor blocks instances.
 */
package kd.ebg.aqap.banks.psbc.srdc.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * Description: 组包时的取值转换
 */
public class PackerUtils {

    private PackerUtils() {
    }

    /**
     * 元转为分的整数串，例如 12.34 转为 "1234"，12 转为 "1200"。
     * 金额为空或分以下还有非零位时抛出业务异常，不做舍入，以免上送的金额与付款金额不符。
     *
     * @param yuan 以元为单位的金额
     * @return 以分为单位的整数串
     */
    public static String convertYuan2CentStr(BigDecimal yuan) {
        if (yuan == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("金额为空，无法转换为分。",
                    "PackerUtils_0", "ebg-aqap-banks-psbc-srdc", new Object[0]));
        }
        try {
            // movePointRight(2) turns 12.345 into 1234.5, and setScale(0, UNNECESSARY) throws
            // because it would drop a nonzero 5; 10.500 becomes 1050.0 and then 1050.
            // toPlainString keeps large values out of exponent form.
            return yuan.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).toPlainString();
        } catch (ArithmeticException e) {
            // The amount is shown in plain form and the ArithmeticException is kept as the cause.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金额%s超过两位小数，无法转换为分。",
                    "PackerUtils_1", "ebg-aqap-banks-psbc-srdc", new Object[0]), yuan.toPlainString()), e);
        }
    }
}
