package kd.ebg.aqap.common.entity.biz.pay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 付款请求
 */
public class PayRequest extends EBRequest {
}
