/*
 * Reads the front-end machine's bank connection parameters by key.
 */
package kd.ebg.aqap.common.framework.conf;

/**
 * 当前前置机的银企连接参数
 */
public interface IParameter {
    /**
     * 取参数值，未配置时为null
     */
    String getBankParameter(String bankConfigId);

    /**
     * Trims, then parses; an unset key (null) throws NullPointerException and a non-number throws
     * NumberFormatException.
     */
    default int getBankParameterAsInt(String bankConfigId) {
        return Integer.parseInt(getBankParameter(bankConfigId).trim());
    }
}
