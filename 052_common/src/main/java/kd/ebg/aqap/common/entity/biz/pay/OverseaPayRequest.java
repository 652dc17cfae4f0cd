package kd.ebg.aqap.common.entity.biz.pay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 跨境付款请求
 */
public class OverseaPayRequest extends EBRequest {
}
