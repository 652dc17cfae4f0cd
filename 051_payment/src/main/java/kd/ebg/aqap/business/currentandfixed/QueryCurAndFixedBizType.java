/*
 * Maps the request header's sub-business-type string to a code string for current/fixed transfer
 * result queries.
 */
package kd.ebg.aqap.business.currentandfixed;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 活定互转结果查询的业务类型：请求头子业务类型（name）与查询业务代码（code）的对应
 */
public enum QueryCurAndFixedBizType {
    /**
     * 活期转定期
     */
    CUR_TO_FIXED("cur2fixed", "1"),
    /**
     * 定期转活期
     */
    FIXED_TO_CUR("fixed2cur", "2"),
    /**
     * 活期转通知存款
     */
    CUR_TO_NOTICE("cur2notice", "3"),
    /**
     * 通知存款转活期
     */
    NOTICE_TO_CUR("notice2cur", "4"),
    /**
     * 通知存款明细
     */
    NOTICE_DETAIL("noticeDetail", "5");

    private final String name;
    private final String code;

    QueryCurAndFixedBizType(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按子业务类型找查询业务类型，不区分大小写；找不到时抛出业务异常
     */
    public static QueryCurAndFixedBizType findCodeByName(String name) {
        // Case is ignored, so "CUR2FIXED" finds CUR_TO_FIXED, whose code is "1". Despite the
        // method's name, it returns the constant, not the code.
        for (QueryCurAndFixedBizType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        // A null name matches nothing, because equalsIgnoreCase(null) is false, so it also reaches
        // this exception and the message shows "null".
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的活定互转业务类型：%s",
                "QueryCurAndFixedBizType_0", "ebg-aqap-business"), name));
    }
}
