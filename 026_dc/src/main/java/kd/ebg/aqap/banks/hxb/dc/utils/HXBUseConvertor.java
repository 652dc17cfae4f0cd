/*
 * Turns a payment's purpose into the code the bank expects for individual payments. Only the
 * unified use code "-1" is handled: when the implementation class is IndividualPayImpl the purpose
 * text is looked up in busType, other payments get their text back unchanged, and any other use
 * code raises a service exception.
 */
package kd.ebg.aqap.banks.hxb.dc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank.IndividualPayImpl;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HXBUseConvertor {
    private static final Logger log = LoggerFactory.getLogger(HXBUseConvertor.class);


    public static Map<String, String> busStyle = new HashMap<String, String>(16);//业务类型
    /**
     * Keys are the strings ResManager returns at class load, so a purpose matches only when its
     * text equals one of them exactly.
     */
    public static Map<String, String> busType = new HashMap<String, String>(16);//业务种类
    static {
        //目前只有水电费，工资和其他
        busType.put(ResManager.loadKDString("水电费", "HXBUseConvertor_0", "ebg-aqap-banks-hxb-dc"), "00100");
        busType.put(ResManager.loadKDString("工资", "HXBUseConvertor_1", "ebg-aqap-banks-hxb-dc"), "01200");
        busType.put(ResManager.loadKDString("其他", "HXBUseConvertor_2", "ebg-aqap-banks-hxb-dc"), "09001");
    }

    public static String convert2HXBUseCn(PaymentInfo paymentInfo) {
        String useCode = paymentInfo.getUseCode();
        String useCn = paymentInfo.getUseCn();
        // A null use code fails this test and ends in the exception below.
        if ("-1".equalsIgnoreCase(useCode)) {
            if (isIndividualImpl(paymentInfo)) {
                String hxbUseCn = busType.get(useCn);
                if (!StringUtils.isEmpty(hxbUseCn)) {
                    return hxbUseCn;
                }
                // Unmatched or empty purpose text falls back to the same code as the "other"
                // entry; for example, an unknown purpose returns 09001.
                return "09001";
            } else {
                log.info("开发错误，不是企业财务室指令汇总提交，不需要转换为企业财务室指令的付款用途");
                return paymentInfo.getUseCn();
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s", "HXBUseConvertor_4", "ebg-aqap-banks-hxb-dc"), paymentInfo.getUseCode()));
        }
    }

    public static boolean isIndividualImpl(PaymentInfo paymentInfo) {
        // Compares full class names ignoring case, and a null implementation class name gives
        // false.
        if (IndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName())) {
            return true;
        } else {
            return false;
        }
    }
}
