package kd.ebg.aqap.common.entity.biz.monitor;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 银行接口连接检测请求，检测请求头中的前置机
 */
public class MonitorRequest extends EBRequest {
}
