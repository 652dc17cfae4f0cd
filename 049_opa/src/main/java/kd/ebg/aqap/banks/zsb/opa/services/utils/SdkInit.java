/*
 * Each call overwrites all six czb.sdk.* properties from the current request's bank parameters, so
 * no value from an earlier login is left behind. set trims a value before storing it, or clears
 * the property when the value is empty. timeoutMillis converts the minute setting to milliseconds.
 * init is static synchronized, so it locks the same SdkInit class monitor that callers hold around
 * init and the SDK call.
 */
package kd.ebg.aqap.banks.zsb.opa.services.utils;

import kd.ebg.aqap.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 浙商银行开放平台 SDK 初始化
 * SDK 每次调用时读取 czb.sdk.* 系统属性，这里按当前银行登录的配置（服务请求地址、文件上传下载地址、商户编号、应用编号、应用认证码、超时）设置；
 * 每次调用 SDK 前执行；系统属性为全进程共用，调用方在 synchronized (SdkInit.class) 中执行本方法及随后的 SDK 调用，
 * 使 SDK 调用使用的总是当前请求的银行登录配置
 */
public class SdkInit {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SdkInit.class);

    private static final String PREFIX = "czb.sdk.";

    /**
     * 配置中的超时单位为分钟，SDK 使用毫秒
     */
    private static final long MILLIS_PER_MINUTE = 60000L;

    public static synchronized void init() {
        set("apiUrl", RequestContextUtils.getBankParameterValue("ip"));
        set("fileUrl", RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.fileurl));
        set("openid", RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.openid));
        set("appid", RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appid));
        set("appkey", RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appkey));
        set("timeout", timeoutMillis(RequestContextUtils.getBankParameterValue("timeout")));
        // This logs the URL actually stored, which is empty when the property was cleared.
        logger.info("浙商sdk初始化，服务请求地址：" + System.getProperty(PREFIX + "apiUrl", ""));
    }

    /**
     * 未配置的项清除，SDK 调用时按未配置报错
     */
    private static void set(String name, String value) {
        if (StringUtils.isEmpty(value)) {
            System.clearProperty(PREFIX + name);
        } else {
            // The value is trimmed so stray spaces in the configuration do not reach the SDK.
            System.setProperty(PREFIX + name, value.trim());
        }
    }

    /**
     * 分钟换算为毫秒；未配置或不是正整数时为空，SDK 使用其默认超时
     */
    private static String timeoutMillis(String minutes) {
        if (StringUtils.isEmpty(minutes)) {
            return null;
        }
        try {
            long value = Long.parseLong(minutes.trim());
            // For example, 2 becomes 120000, while 0, negative numbers and non-numbers give null,
            // which clears the property.
            return value > 0 ? String.valueOf(value * MILLIS_PER_MINUTE) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
