/*
 * A single-holder gate that serializes sign-on requests. A caller takes the token with getToken,
 * does its work, then calls unavailableRelease, which keeps the token for a further interval
 * before freeing it. Both methods synchronize on the instance, so the inUse flag is read and
 * written only under its monitor, and wait/notifyAll hand the token between threads.
 */
package kd.ebg.aqap.banks.gzcb.dc.limit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 该类对登录请求进行限流作用。
 */
public class PayLoginAccess {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PayLoginAccess.class);

    private long interval = 1000; // 释放访问权前等待的时间间隔(毫秒), 默认1s
    private boolean inUse; // 访问权是否已被占用
    private String key;

    public PayLoginAccess(String key) {
        this.key = key;
        logger.info(key + ":" + interval + "(ms).");
    }

    public String getKey() {
        return key;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Description:   获取一个访问权, 当与<tt>unavailableRelease()</tt>配合可
     * 控制访问某一资源的访问权. 若在获取时没有访问权, 则线程阻塞.
     */
    public synchronized void getToken() {
        String threadName = getCurrThreadName();
        logger.info(threadName + " 试图获取访问票");
        // A loop is needed rather than an if: after notifyAll every waiter wakes, and only the
        // first to find inUse false goes on, while the rest wait again.
        while (inUse) {
            logger.info(threadName + " 访问票不可用,等待");
            try {
                wait();
            } catch (Exception e) {
                //重新设置状态
                Thread.currentThread().interrupt();
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString(" 获取访问票 wait异常",
                        "PayLoginAccess_0", "ebg-aqap-banks-gzcb-dc"), e);
            }
        }
        logger.info(threadName + " 获取访问票");
        inUse = true;
        notifyAll();
    }

    /**
     * Description:   等待<tt>interval</tt>毫秒后释放访问权并唤醒等待的线程.
     */
    public synchronized void unavailableRelease() {
        String threadName = getCurrThreadName();
        logger.info(threadName + " 正在释放访问票...");
        // The sleep happens inside the synchronized method, so the monitor is held and no thread
        // can enter getToken during the pause; with the default 1000 ms, a waiter gets the token
        // at least one second after release starts.
        sleepQuietly(interval);
        inUse = false;
        logger.info(threadName + " 访问票已释放");
        notifyAll();
    }

    private void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            // An interrupt cuts the pause short, but the release still goes ahead and the
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private String getCurrThreadName() {
        String name = "";
        try {
            name = Thread.currentThread().getName();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return name;
    }

}
