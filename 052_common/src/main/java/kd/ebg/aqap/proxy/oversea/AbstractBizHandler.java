/*
 * Runnable base for one step of a scheduled job. run installs the context captured at construction
 * on the running thread, calls the subclass's handle, and removes the context in a finally block.
 */
package kd.ebg.aqap.proxy.oversea;

import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 境外银行调度中的一个处理步骤（如回执、MT940、MT942 文件处理），在线程池中执行
 * 执行时把创建它的调度的请求上下文设到执行线程上，结束后移除
 */
public abstract class AbstractBizHandler implements Runnable {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractBizHandler.class);

    private final EBContext context;

    public AbstractBizHandler(EBContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        EBContext.setContext(context);
        try {
            handle();
        } catch (Exception e) {
            // 线程池中没有调用方接收异常，只能记录
            logger.error(getClass().getName() + " 处理失败", e);
        } finally {
            // Pool threads are reused, so without this removal the next task on the thread could
            // see this context.
            EBContext.removeContext();
        }
    }

    /**
     * 处理本步骤的业务，执行线程上已设好请求上下文（EBContext.getContext()）
     */
    protected abstract void handle();
}
