package kd.ebg.aqap.common.entity;

/**
 * 请求异常状态
 * A request record's status names the stage that failed, with the same text as the English name
 * in EBExceptionEnum.
 */
public class EBException {

    /**
     * 建立连接或等待响应时失败
     */
    public static final String CONNECTION_EXCEPTION = "connectionException";
}
