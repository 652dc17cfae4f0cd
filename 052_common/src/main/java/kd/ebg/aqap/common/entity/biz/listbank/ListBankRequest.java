package kd.ebg.aqap.common.entity.biz.listbank;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 银行版本列表请求
 */
public class ListBankRequest extends EBRequest {
}
