package kd.ebg.aqap.common.entity.biz.querypay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 付款状态查询请求
 */
public class QueryPayRequest extends EBRequest {
}
