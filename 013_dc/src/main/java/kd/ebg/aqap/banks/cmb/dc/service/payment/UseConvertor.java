/*
 * Maps a payment's use fields to bank codes for this bank's agent-payment interfaces, and sorts
 * payments by their use text. Each method that takes a payment accepts only the use code "-1",
 * matched ignoring case. Any other code makes it throw a service exception that names the code.
 * With "-1", the result depends on the free-text use name. Code lookups go to UseKeyWordService
 * with the context's custom ID, an interface name and the bank version "CMB_DC".
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.SingleIndividualPayImpl;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseConvertor {
    /**
     * Used only by convert2CMBUseCn and isSinglePay, and only at info level.
     */
    private static Logger logger = LoggerFactory.getLogger(UseConvertor.class);

    /**
     * Returns the looked-up code only when the payment's implementation class matches the single
     * or batch agent class that isSinglePay picks. A payment routed to any other class gets its
     * use name back unchanged after an info log. The lookup for "AgentRequest" receives "-1" as
     * its starting code.
     */
    public static String convert2CMBUseCn(PaymentInfo paymentInfo) {
        String useCode = paymentInfo.getUseCode();
        String useCn = paymentInfo.getUseCN();
        if ("-1".equalsIgnoreCase(useCode)) {
            // 按单笔/批量代发确定期望的实现类
            String implClassName = isSinglePay(paymentInfo) ? SingleIndividualPayImpl.class.getName() : IndividualPayImpl.class.getName();
            if (implClassName.equalsIgnoreCase(paymentInfo.getImplClassName())) {
                String customId = EBContext.getContext().getCustomID();
                String interfaceName = "AgentRequest";
                String bankVersion = "CMB_DC";
                useCode = UseKeyWordService.getUseByKey(customId, useCn, interfaceName, useCode, bankVersion);
            } else {
                logger.info("开发错误，不是招行代发业务，不需要转换为招行代发的 交易代码名称");
                return paymentInfo.getUseCN();
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s","UseConvertor_5", "ebg-aqap-banks-cmb-dc",new Object[0]), paymentInfo.getUseCode()));
        }
        return useCode;
    }

    /**
     * Looks up the transaction type for the NTAGCAPY interface from a use text, and passes "BYBK"
     * to the lookup as the starting code. Unlike the other public methods, it takes no payment and
     * does no use-code check.
     */
    public static String convert2CMBTRSTYP(String use) throws EBServiceException {
        String useCode = "BYBK";
        String customId = EBContext.getContext().getCustomID();
        String interfaceName = "NTAGCAPY";
        String bankVersion = "CMB_DC";
        String useCn = use;
        useCode = UseKeyWordService.getUseByKey(customId, useCn, interfaceName, useCode, bankVersion);
        return useCode;
    }

    /**
     * Returns true only when the use name equals the localized salary text, ignoring case.
     */
    public static boolean isSalary(PaymentInfo paymentInfo) {
        if ("-1".equalsIgnoreCase(paymentInfo.getUseCode())) {
            return ResManager.loadKDString("工资","UseConvertor_1", "ebg-aqap-banks-cmb-dc",new Object[0]).equalsIgnoreCase(paymentInfo.getUseCN());
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s","UseConvertor_5", "ebg-aqap-banks-cmb-dc",new Object[0]), paymentInfo.getUseCode()));
        }
    }

    /**
     * Returns true when the use name equals either the localized up-transfer text or the
     * down-allocation text, ignoring case. Any other name, including null, gives false.
     */
    public static boolean isTransfer(PaymentInfo paymentInfo) {
        String useCode = paymentInfo.getUseCode();
        String useCn = paymentInfo.getUseCN();
        if ("-1".equalsIgnoreCase(useCode)) {
            if (ResManager.loadKDString("资金上划","UseConvertor_2", "ebg-aqap-banks-cmb-dc",new Object[0]).equalsIgnoreCase(useCn)
                    || ResManager.loadKDString("资金下拨","UseConvertor_3", "ebg-aqap-banks-cmb-dc",new Object[0]).equalsIgnoreCase(useCn)) {
                return true;
            }
            return false;
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s","UseConvertor_5", "ebg-aqap-banks-cmb-dc",new Object[0]),paymentInfo.getUseCode()));
        }
    }

    /**
     * Narrows isTransfer: up-transfer gives true and down-allocation gives false. A name that is
     * neither makes it throw a service exception. The "-1" check runs here before isTransfer
     * repeats it.
     */
    public static boolean isTransUp(PaymentInfo paymentInfo) {
        String useCode = paymentInfo.getUseCode();
        String useCn = paymentInfo.getUseCN();
        if ("-1".equalsIgnoreCase(useCode)) {
            if (isTransfer(paymentInfo)) {
                if (ResManager.loadKDString("资金上划","UseConvertor_2", "ebg-aqap-banks-cmb-dc",new Object[0]).equalsIgnoreCase(useCn)) {
                    return true;
                }
                return false;
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("开发错误，不是资金上划,也不是资金下拨","UseConvertor_4", "ebg-aqap-banks-cmb-dc",new Object[0]));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s","UseConvertor_5", "ebg-aqap-banks-cmb-dc",new Object[0]),paymentInfo.getUseCode()));
        }
    }

    /**
     * 判断是单笔代发还是多笔代发
     * true:单笔代发
     * false:多笔代发
     * @param paymentInfo
     * @return
     */
    private static boolean isSinglePay(PaymentInfo paymentInfo){
        // A payment that is not merged counts as single. A merged payment still counts as single
        // when the bank config says so. Any exception from either call is logged and treated as
        // batch, so convert2CMBUseCn then expects IndividualPayImpl.
        try{
            return !paymentInfo.getMerge() || BankBusinessConfig.isSinglePay();
        }catch(Exception e){
            logger.info(e.toString());
            return false;
        }
    }

}
