package kd.ebg.aqap.common.entity.biz.financing.redeem;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 赎回理财请求
 */
public class RedeemFinancingRequest extends EBRequest {
}
