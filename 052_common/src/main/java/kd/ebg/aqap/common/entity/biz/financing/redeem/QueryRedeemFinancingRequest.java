package kd.ebg.aqap.common.entity.biz.financing.redeem;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 赎回理财结果查询请求
 */
public class QueryRedeemFinancingRequest extends EBRequest {
}
