package kd.ebg.aqap.common.entity.biz.querylinkpay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 关联付款状态查询请求
 */
public class QueryLinkPayRequest extends EBRequest {
}
