/*
 * Three descriptive strings each bank service exposes; AbstractImpl returns null for all three.
 */
package kd.ebg.aqap.common.framework.atomic;

/**
 * 银行服务的描述：开发者、业务编码、业务描述
 */
public interface IBankServiceDesc {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
