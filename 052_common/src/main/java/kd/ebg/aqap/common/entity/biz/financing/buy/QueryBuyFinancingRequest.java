package kd.ebg.aqap.common.entity.biz.financing.buy;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 购买理财结果查询请求
 */
public class QueryBuyFinancingRequest extends EBRequest {
}
