/*
 * Maps a payment's purpose for ICBC CMP summary-submission instructions, either to a purpose
 * keyword or to a business-type number, using the use code, the individual flag and the Chinese
 * purpose text. Both methods handle only an empty or "-1" use code. Any other code raises a "not
 * yet implemented" service exception, so the Chinese text is the only input that is actually
 * mapped.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.BusTypeUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseConvertor {
    private static Logger logger = LoggerFactory.getLogger(UseConvertor.class);

    /**
     * 将付款用途中文描述转换为工行企业财务室指令使用的付款用途。
     *
     * @param paymentInfo
     * @param interfaceCode
     * @return
     */
    public static String convert2ICBCUseCn(PaymentInfo paymentInfo, String interfaceCode) {
        String useCode = paymentInfo.getUseCode();
        String useCn =paymentInfo.getUseCN();
        if (StringUtils.isEmpty(useCode) || "-1".equalsIgnoreCase(useCode)) {
            // The individual flag picks the conversion path; without it the Chinese text is
            // returned unchanged, with only a log line.
            if (paymentInfo.getIndividual()) {
                String customId = EBContext.getContext().getCustomID();
                String interfaceName = interfaceCode;

                // The bank version is fixed, so keyword entries must be kept under ICBC_CMP for
                // this lookup to find them; the fourth lookup argument is passed empty.
                String bankVersion = "ICBC_CMP";

                // 按客户、用途中文描述、接口及银行版本查询付款用途关键字
                useCode = UseKeyWordService.getUseByKey(customId, useCn, interfaceName, "", bankVersion);
                return useCode;
            } else {
                // 非企业财务室指令不需要转换
                logger.info("开发错误，不是企业财务室指令汇总提交，不需要转换为企业财务室指令的付款用途");
                return paymentInfo.getUseCN();
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s", "UseConvertor_2","ebg-aqap-banks-icbc-cmp",new Object[0]), paymentInfo.getUseCode()));
        }
    }

    /**
     * 将付款用途中文描述转换为业务类型编号。
     *
     * @param paymentInfo
     * @return
     */
    public static String convert2ICBCBusType(PaymentInfo paymentInfo) {

        String useCode = paymentInfo.getUseCode();
        String useCn =paymentInfo.getUseCN();
        if (StringUtils.isEmpty(useCode) || "-1".equalsIgnoreCase(useCode)) {
            if (paymentInfo.getIndividual()) {
                // 类型编号和具体业务对应
                BusTypeUtils.getInstance();
                return BusTypeUtils.busTypeMap.get(useCn);
            } else {
                // Unlike convert2ICBCUseCn, a non-individual payment is rejected here instead of
                // being passed through.
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("开发错误，不是企业财务室指令汇总提交，不需要转换为业务种类编号", "UseConvertor_1","ebg-aqap-banks-icbc-cmp",new Object[0]));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s", "UseConvertor_2","ebg-aqap-banks-icbc-cmp",new Object[0]), paymentInfo.getUseCode()));
        }
    }
}
