package kd.ebg.aqap.common.entity.biz.syncbanklogin;

/**
 * 前置机同步应答的内容
 */
public class SyncBankLoginResponseBody {
}
