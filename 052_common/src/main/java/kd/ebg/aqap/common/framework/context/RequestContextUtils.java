/*
 * Gives bank-service code one way into the request context returned by EBContext.getContext,
 * failing fast with a service exception when that context or its IParameter is missing. Bank
 * settings are read by key through getBankParameterValue, and the charset, protocol and port
 * helpers are thin wrappers around it. Running params form a per-context string map that
 * setRunningParam creates on first write and getRunningParam reads back.
 */
package kd.ebg.aqap.common.framework.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.conf.IParameter;

/**
 * 上下文工具类
 * 方便后续获取
 */
public class RequestContextUtils {

    /**
     * Every other method here goes through this check, so a missing context always surfaces as the
     * same service exception rather than a NullPointerException further down.
     */
    public static EBContext getRequestContext() {
        EBContext requestContext = EBContext.getContext();
        if (Objects.isNull(requestContext)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误 context (in RequestContextUtils)","RequestContextUtils_0","ebg-aqap-common",new Object[0]));
        }
        return requestContext;
    }

    /**
     * 获取当前上下文中银行相关数据
     * 比如当前的银企连接相关配置
     */
    public static IParameter getParameter() {
        IParameter parameter = getRequestContext().getParameter();
        if (null != parameter) {
            return parameter;
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误 !Parameter不存在!(in RequestContextUtils)","RequestContextUtils_1","ebg-aqap-common",new Object[0]));
    }

    /**
     * 获取银行配置值
     */
    public static String getBankParameterValue(String bankConfigId) {
        IParameter parameter = getParameter();
        String value = parameter.getBankParameter(bankConfigId);
        // 不做非空判断，方便各个接口取用不同配置项
        return value;
    }

    public static String getCharset() {
        return getBankParameterValue("charset");
    }

    public static String getCustomId() {
        return getRequestContext().getCustomID();
    }

    /**
     * 获取交易协议
     */
    public static String getExchangeProtocol() {
        return getBankParameterValue("exchangeProtocol");
    }

    /**
     * 获取交易端口
     */
    public static int getExchangePort() {
        // The port must be present and parse as a decimal int, so "8080" gives 8080.
        // Integer.parseInt does not trim, so " 8080" fails here, and the exception message carries
        // the raw text.
        String exchangePortStr = getBankParameterValue("exchangePort");
        if (null != exchangePortStr) {
            int exchangePort;
            try {
                exchangePort = Integer.parseInt(exchangePortStr);
            } catch (NumberFormatException e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("参数非法,设置的交易端口是%s","RequestContextUtils_4","ebg-aqap-common",new Object[0]), exchangePortStr));
            }
            return exchangePort;
        }

        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("程序错误 !Parameter中exchangePort不存在!","RequestContextUtils_3","ebg-aqap-common",new Object[0]));
    }

    public static void setRunningParam(String key, String value) {
        EBContext requestContext = getRequestContext();
        Map<String, String> runningParams = requestContext.getRunningParams();
        // The map is created lazily and stored back into the context, so later calls on the same
        // context, including getRunningParam, see this value.
        if (Objects.isNull(runningParams)) {
            runningParams = new HashMap<>(16);
            requestContext.setRunningParams(runningParams);
        }
        runningParams.put(key, value);
    }

    public static String getRunningParam(String key) {
        EBContext requestContext = getRequestContext();
        Map<String, String> runningParams = requestContext.getRunningParams();
        // A context that has never had a running param set has no map, so this returns null just
        // as an absent key does.
        if (Objects.isNull(runningParams)) {
            return null;
        }
        return runningParams.get(key);
    }

}
