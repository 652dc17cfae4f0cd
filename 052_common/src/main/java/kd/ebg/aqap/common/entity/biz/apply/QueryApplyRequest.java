package kd.ebg.aqap.common.entity.biz.apply;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 申请结果查询请求
 */
public class QueryApplyRequest extends EBRequest {
}
