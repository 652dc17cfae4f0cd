package kd.ebg.aqap.common.model;

/**
 * 银行版本拥有的业务参数
 */
public class BankConfig {
}
