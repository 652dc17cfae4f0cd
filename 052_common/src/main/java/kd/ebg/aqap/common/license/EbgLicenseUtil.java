/*
 * Decides whether a tenant may run a bank business and records which module each bank version
 * occupies. checkLicenseValid is the entry point: it skips all checks on the listed test domains
 * or when the checkLicense system property is not "true", then takes the OldLicenseCache path if a
 * LicenseFile exists for the customer and the LicenseCache path otherwise. Both paths check total
 * count, expiry and free count from a cached TenantInfo, return early if the module is already
 * held, re-read the cache, then save a LicenseDetail under a distributed lock. A null result means
 * the call may proceed; any other value is a localized refusal reason.
 */
package kd.ebg.aqap.common.license;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.url.UrlService;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.LicenseDetailService;
import kd.ebg.aqap.common.license.old.OldLicenseCache;
import kd.ebg.aqap.common.model.LicenseFile;
import kd.ebg.aqap.common.model.entity.license.LicenseDetail;
import kd.ebg.aqap.common.model.repository.LicenseFileRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;

public class EbgLicenseUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(EbgLicenseUtil.class);

    public static final String LICENSE_EBG_GROUP_ID = "523";
    public static final String LICENSE_EBG_NOTE_GROUP_ID = "522";

    private static final String CHECK_LICENSE = "checkLicense";
    /**
     * Read once at class load: only "true" in any case enables checks, so "false" or "yes"
     * disables them until restart, while an absent property leaves them on.
     */
    private static boolean isCheckLicense = Boolean.parseBoolean(System.getProperty(CHECK_LICENSE, "true"));

    /**
     * 服务分组数量为0时的提示信息
     */
    private static final String LICENSE_COUNT_ZERO = getLICENSE_COUNT_ZERO();


    /**
     * 服务分组数量为0时的提示信息
     *
     * @return 提示信息
     */
    private static String getLICENSE_COUNT_ZERO() {
        return ResManager.loadKDString("检测到平台返回的银企服务分组数量为0，请确认许可上传后，再点击查询与支付-许可信息页面的同步许可按钮", "EbgLicenseUtil_9", "ebg-aqap-common");

    }

    /**
     * 是否是测试环境
     *
     * @return true：测试环境，false：非测试环境
     */
    public static boolean isTestEnv() {

        // Matching uses contains, so any context URL that includes either prefix, such as a longer
        // path under it, counts as a test environment.
        String clientUrl = UrlService.getDomainContextUrl();

        if (clientUrl.contains("https://test.vendor.example:1024")) {
            return true;
        }
        if (clientUrl.contains("https://test.vendor.example:2019")) {
            return true;
        }
        return false;

    }


    /**
     * 检查许可是否有效
     *
     * @return 提示信息，为空表示许可有效
     */
    public static String checkLicenseValid(String customId, String subBizType, String bankLoginId) {

        // Both early exits return null, the same value a valid license gives, so callers proceed
        // normally.
        if (isTestEnv()) {
            return null;
        }

        if (!isCheckLicense) {
            return null;
        }

        LicenseFileRepository licenseFileRepository = SpringContextUtil.getBean(LicenseFileRepository.class);
        // The choice rests only on whether a LicenseFile row exists for customId, not on its
        // contents.
        LicenseFile licenseFile = licenseFileRepository.findByCustomId(customId);
        //如果之前计费4.0上传过许可文件，则使用4.0的校验方式
        if(licenseFile!=null){
            return checkOldLicense(customId, subBizType, bankLoginId);
        }
        return checkNewLicense(customId, subBizType, bankLoginId);



    }

    private static String checkOldLicense(String customId, String subBizType, String bankLoginId) {
        TenantInfo tenant = OldLicenseCache.getTenant();
        int totalLicenseCount = tenant.getTotalLicenseCount();

        if (totalLicenseCount == 0) {
            return ResManager.loadKDString("检测到4.0银企云分组数量为0，请确认许可上传后重试", "EbgLicenseUtil_1", "ebg-aqap-common");

        }
        String expiredDate = tenant.getExpiredDate();
        // expiredDate must be ISO local date-time text of the form yyyy-MM-ddTHH:mm:ss or
        // LocalDateTime.parse throws; the license counts as expired only when now is strictly
        // after it.
        if (LocalDateTime.now().compareTo(LocalDateTime.parse(expiredDate)) > 0) {
            return ResManager.loadKDString("银企云4.0许可已过期,请重新上传", "EbgLicenseUtil_2", "ebg-aqap-common");
        }


        String moduleName = getModuleName(subBizType);
        String moduleCode = getModuleCode(subBizType);

        //查是否已存在相同的银行+租户+moduleCode，已存在则不占用，不存在则检查是否超限

        int unusedLicenseCount = tenant.getUnusedLicenseCount();

        // A negative free count means occupations exceed the total; it refuses even modules this
        // bank already holds, because this check runs before isModuleExist.
        if (unusedLicenseCount < 0) {
            return ResManager.loadKDString("银企接口4.0许可分组数量小于已占用许可数量，无法进行当前业务，请在银企云4.0许可信息中查看详情", "EbgLicenseUtil_3", "ebg-aqap-common");
        }
        LicenseDetailService licenseDetailService = LicenseDetailService.getInstance();
        EBContext context = EBContext.getContext();
        String bankVersionID = context.getBankVersionID();
        // Occupation is keyed by module code, bank version and customer, so another bank login on
        // the same bank version and module reuses the existing occupation without consuming a
        // slot.
        boolean moduleExist = licenseDetailService.isModuleExist(moduleCode, bankVersionID, customId);

        //存在,放行即可
        if(moduleExist){
            return null;
        }

        //表示还未占用,准备扣减,双重校验limit.可能准备扣减的时候刚被别的线程占用,所以要再次加载tenant，检查是否超限制
        OldLicenseCache.refreshTenant();
        // Re-reading after refreshTenant narrows the window in which another thread took the last
        // free slot since the first read; fewer than one free slot refuses.
        if(OldLicenseCache.getTenant().getUnusedLicenseCount()<1){
            return ResManager.loadKDString("银企接口许可数量不足，无法进行当前业务，请在银企云4.0许可信息中查看详情", "EbgLicenseUtil_4", "ebg-aqap-common");
        }

        logger.info("银行:{}，还未占用4.0许可，准备扣减",bankVersionID);


        //开始扣减
        LicenseDetail licenseDetail = new LicenseDetail();
        licenseDetail.setCustomId(customId);
        licenseDetail.setModuleName(moduleName);
        licenseDetail.setModuleCode(moduleCode);
        licenseDetail.setBankLoginId(bankLoginId);
        licenseDetail.setBankVersion(bankVersionID);
        String userId = RequestContext.get().getUserId();
        licenseDetail.setCreatorid(userId);

        /**
         * 添加分布式锁，避免并发保存导致许可超配
         */
        DLock lock = DLock.create(getCacheKey(), ResManager.loadKDString("许可保存分布式锁", "EbgLicenseUtil_5", "ebg-aqap-common"));
        try {
            // Only the holder of the distributed lock saves the occupation record.
            if (lock.tryLock()) {
                logger.info("线程:{}成功获取锁，开始保存许可占用", Thread.currentThread().getName());
                licenseDetailService.saveLicenseInfo(licenseDetail);
            }
        } catch (Exception e) {
            logger.error("许可占用保存失败", e);
        } finally {
            lock.unlock();
        }

        //保存完毕，刷新一下缓存
        OldLicenseCache.refreshTenant();
        return null;



    }

    /**
     * 分布式锁key
     *
     * @return 分布式锁key
     */
    private static String getCacheKey() {
        // Customer "c1" and bank version "b1" give "eb_c1_b1_EBG_QUERY_PAY"; the module part is
        // always the PAY code, so pay and receipt saves for one bank version share one lock.
        String customID = EBContext.getContext().getCustomID();
        String bankVersionID = EBContext.getContext().getBankVersionID();
        return "eb" + "_" + customID + "_" + bankVersionID + "_" + EbgLicenseModuleEnum.PAY.getModuleCode();
    }

    private static String checkNewLicense(String customId, String subBizType, String bankLoginId) {

        TenantInfo tenant = LicenseCache.getTenant();
        int totalLicenseCount = tenant.getTotalLicenseCount();

        // Follows the same steps as checkOldLicense but reads LicenseCache and uses the prepared
        // zero-count message.
        if (totalLicenseCount == 0) {
            return LICENSE_COUNT_ZERO;
        }
        LocalDate deadline = tenant.getDeadline();
        // Compared by day, so a deadline equal to today still passes; only the day after refuses.
        if (LocalDate.now().compareTo(deadline) > 0) {
            return ResManager.loadKDString("检测到平台返回的银企服务分组许可已过期,请重新上传后再次同步许可", "EbgLicenseUtil_6", "ebg-aqap-common");
        }

        String moduleName = getModuleName(subBizType);
        String moduleCode = getModuleCode(subBizType);

        //查是否已存在相同的银行+租户+moduleCode，已存在则不占用，不存在则检查是否超限

        int unusedLicenseCount = tenant.getUnusedLicenseCount();

        if (unusedLicenseCount < 0) {
            return ResManager.loadKDString("银企接口的许可分组数量小于已占用许可数量，无法进行当前业务，请在许可信息中查看详情", "EbgLicenseUtil_10", "ebg-aqap-common");
        }
        LicenseDetailService licenseDetailService = LicenseDetailService.getInstance();
        EBContext context = EBContext.getContext();
        String bankVersionID = context.getBankVersionID();
        boolean moduleExist = licenseDetailService.isModuleExist(moduleCode, bankVersionID, customId);

        //存在,放行即可
        if(moduleExist){
            return null;
        }

        //表示还未占用,准备扣减,双重校验limit.可能准备扣减的时候刚被别的线程占用,所以要再次加载tenant，检查是否超限制
        LicenseCache.refreshTenant();
        if(LicenseCache.getTenant().getUnusedLicenseCount()<1){
            return ResManager.loadKDString("银企接口许可数量不足，无法进行当前业务，请在许可信息中查看详情", "EbgLicenseUtil_11", "ebg-aqap-common");
        }

        logger.info("银行:{}，还未占用5.0许可，准备扣减",bankVersionID);


        //开始扣减
        LicenseDetail licenseDetail = new LicenseDetail();
        licenseDetail.setCustomId(customId);
        licenseDetail.setModuleName(moduleName);
        licenseDetail.setModuleCode(moduleCode);
        licenseDetail.setBankLoginId(bankLoginId);
        licenseDetail.setBankVersion(bankVersionID);
        String userId = RequestContext.get().getUserId();
        licenseDetail.setCreatorid(userId);

        /**
         * 添加分布式锁，避免并发保存导致许可超配
         */
        DLock lock = DLock.create(getCacheKey(), ResManager.loadKDString("许可保存分布式锁", "EbgLicenseUtil_5", "ebg-aqap-common"));
        try {
            if (lock.tryLock()) {
                logger.info("线程:{}成功获取锁，开始保存许可占用", Thread.currentThread().getName());
                licenseDetailService.saveLicenseInfo(licenseDetail);
            }
        } catch (Exception e) {
            logger.error("许可占用保存失败", e);
        } finally {
            lock.unlock();
        }

        //保存完毕，刷新一下缓存
        LicenseCache.refreshTenant();
        return null;
    }

    /**
     * 获取模块code
     * @param subBizType 业务类型
     * @return 模块code
     */
    private static String getModuleCode(String subBizType) {
        // Only "receipt", in any case, maps to RECEIPT; every other value, including null, falls
        // back to PAY, and NOTE is never chosen here.
        String moduleCode = EbgLicenseModuleEnum.PAY.getModuleCode();
        if ("receipt".equalsIgnoreCase(subBizType)) {
            //电子回单
            moduleCode = EbgLicenseModuleEnum.RECEIPT.getModuleCode();
        }
        return moduleCode;
    }

    /**
     * 获取模块名称
     * @param subBizType 业务类型
     * @return 模块名称
     */
    private static String getModuleName(String subBizType) {
        // Applies the same rule as getModuleCode so the saved name and code describe the same
        // constant; the name is localized when this runs.
        String moduleName = EbgLicenseModuleEnum.PAY.getModuleName();
        if ("receipt".equalsIgnoreCase(subBizType)) {
            //电子回单
            moduleName = EbgLicenseModuleEnum.RECEIPT.getModuleName();
        }
        return moduleName;
    }


}
