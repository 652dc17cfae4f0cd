package kd.ebg.aqap.business.payment.route;

/**
 * 付款路由的层级，自上而下依次为：业务类型、对私、并笔、同行、用途、币别、单笔、配置项
 * 两条路由在某一层级属于同一节点，当且仅当其上各层级的属性相同（见 PayRoute.isSameNode）
 */
public enum PayRouteEnum {
    /**
     * 业务类型（顶层）
     */
    BIZ_TYPE,
    /**
     * 对私
     */
    INDIVIDUAL,
    /**
     * 并笔
     */
    MERGE,
    /**
     * 同行
     */
    SAME_BANK,
    /**
     * 用途
     */
    USE_CN,
    /**
     * 币别
     */
    CURRENCY,
    /**
     * 单笔
     */
    SINGLE,
    /**
     * 配置项
     */
    BUS_CONFIG
}
