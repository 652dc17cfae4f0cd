package kd.ebg.aqap.common.framework.properties;

/**
 * 配置项取值校验
 * 一个校验规则，判断配置项录入的值是否可用
 */
@FunctionalInterface
public interface PropertyChecker {

    /**
     * 值可用时返回true
     */
    boolean check(String value);
}
