package kd.ebg.aqap.common.framework.frame;

/**
 * 银行接口调用频率限制
 */
public interface IBankInterfaceLimit {
    /**
     * 两次调用的最小间隔，单位毫秒
     */
    long getInterval();

    /**
     * 现在能否调用
     */
    boolean canDoIt();
}
