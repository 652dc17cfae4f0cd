package kd.ebg.aqap.common.entity.biz.querypay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 跨境付款状态查询请求
 */
public class QueryOverseaPayRequest extends EBRequest {
}
