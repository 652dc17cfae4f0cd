/*
 * Names the categories that business parameters can be grouped under. Each constant carries a
 * fixed lowercase text, and getName returns that text, which is the form PropertyConfigItem's type
 * setting stores.
 */
package kd.ebg.aqap.common.framework.properties;

/**
 * 银行业务参数的分类
 * 配置项按分类归组，未指定分类的配置项属于一般业务参数
 */
public enum BankPropertyConfigType {
    /**
     * 付款业务参数
     */
    PAY_BIZ_PARAM("pay_biz_param"),
    /**
     * 代发工资参数
     */
    PAY_FOR_SALARY_PARAM("pay_for_salary_param"),
    /**
     * 资金调拨参数
     */
    ALLOCATION_PAY_PARAM("allocation_pay_param"),
    /**
     * 电子回单参数
     */
    RECEIPT_PARAM("receipt_param");

    private final String name;

    BankPropertyConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
