package kd.ebg.aqap.common.entity.biz.syncbanklogin;

/**
 * 前置机同步请求的内容
 */
public class SyncBankLoginRequestBody {
}
