package kd.ebg.aqap.common.entity.biz.linkpay;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 关联付款请求
 */
public class LinkPayRequest extends EBRequest {
}
