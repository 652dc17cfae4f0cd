package kd.ebg.aqap.common.entity.biz.syncaccount;

/**
 * 账号同步的内容
 */
public class SyncAccountBody {
}
