/*
 * Base for bank atomic-service implementations, adding call throttling and page-tracking helpers
 * on top of AbstractImpl. canDoIt admits a call only once more than getInterval milliseconds have
 * passed since the last admitted call, and it records the admission time in a per-instance
 * timestamp. The page helpers store their state as strings in the request context's running
 * params, so paging state follows the current context rather than this object. Subclasses tune
 * throttling by overriding getBankInterval.
 */
package kd.ebg.aqap.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

import kd.ebg.aqap.common.exception.EBExceptionEnum;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.utils.StrUtil;

/**
 * 负责反射调用的 各个 银行原子服务的 基类
 * 实现部分公共方法
 */

public abstract class AbstractBankXmlImpl extends AbstractImpl implements IBankInterfaceLimit {


    /**
     * Millisecond time of the last call admitted by canDoIt. It starts at 0, so the first check
     * passes whenever the interval is smaller than the current epoch time.
     */
    protected AtomicLong lastInvokeTimestamp = new AtomicLong(0);
    private final static int USE_CODE_LIMIT = -1;//不使用local间隔时间配置

    /**
     * Stage codes reuse the EBExceptionEnum ids, in four groups (direct, proxy, sign, login), each
     * with pack, connection, connected and parse stages.
     */
    public final static int PROCESS_PACK = EBExceptionEnum.PACK_EXCEPTION.getId();
    public final static int PROCESS_CONNECTION = EBExceptionEnum.CONNECTION_EXCEPTION.getId();
    public final static int PROCESS_CONNECTED = EBExceptionEnum.CONNECTED_EXCEPTION.getId();
    public final static int PROCESS_PARSE = EBExceptionEnum.PARSE_EXCEPTION.getId();


    public final static int PROXY_PROCESS_PACK = EBExceptionEnum.PROXY_PACK_EXCEPTION.getId();
    public final static int PROXY_PROCESS_CONNECTION = EBExceptionEnum.PROXY_CONNECTION_EXCEPTION.getId();
    public final static int PROXY_PROCESS_CONNECTED = EBExceptionEnum.PROXY_CONNECTED_EXCEPTION.getId();
    public final static int PROXY_PROCESS_PARSE = EBExceptionEnum.PROXY_PARSE_EXCEPTION.getId();


    public final static int SIGN_PROCESS_PACK = EBExceptionEnum.SIGN_PACK_EXCEPTION.getId();
    public final static int SIGN_PROCESS_CONNECTION = EBExceptionEnum.SIGN_CONNECTION_EXCEPTION.getId();
    public final static int SIGN_PROCESS_CONNECTED = EBExceptionEnum.SIGN_CONNECTED_EXCEPTION.getId();
    public final static int SIGN_PROCESS_PARSE = EBExceptionEnum.SIGN_PARSE_EXCEPTION.getId();

    public final static int LOGIN_PROCESS_PACK = EBExceptionEnum.LOGIN_PACK_EXCEPTION.getId();
    public final static int LOGIN_PROCESS_CONNECTION = EBExceptionEnum.LOGIN_CONNECTION_EXCEPTION.getId();
    public final static int LOGIN_PROCESS_CONNECTED = EBExceptionEnum.LOGIN_CONNECTED_EXCEPTION.getId();
    public final static int LOGIN_PROCESS_PARSE = EBExceptionEnum.LOGIN_PARSE_EXCEPTION.getId();


    /**
     * Keys under which paging state is kept in the running params of the request context.
     */
    private final static String PAGE_KEY = "pageKey";
    private final static String LAST_PAGE_KEY = "lastPageKey";

    @Override
    public final long getInterval() {
        // Because the local value starts at the USE_CODE_LIMIT sentinel, the result comes from
        // getBankInterval.
        long interval = USE_CODE_LIMIT;

        String customID = EBContext.getContext().getCustomID();
        String className = this.getClass().getName();
        if (interval == USE_CODE_LIMIT) {
            interval = this.getBankInterval();
        }
        return interval;
    }

    @Override
    public final synchronized boolean canDoIt() {
        // Example with an interval of 3000 and a last call at 10000: a call at 12999 gives 2999 >
        // 3000, false, and it is not recorded, while a call at 13001 passes and becomes the new
        // timestamp. With the default interval of 0, two calls in the same millisecond give 0 > 0,
        // so only the first passes. The method is synchronized so that the check and the update
        // act as one step.
        long now = System.currentTimeMillis();
        boolean canDo =  now - lastInvokeTimestamp.get() > this.getInterval();
        if (canDo) {
            lastInvokeTimestamp.set(now);
        }
        return canDo;
    }

    protected void setCurrentPage(Object value) {

        // Only text that is blank after String.valueOf is skipped. A null value becomes the text
        // "null", which is not blank, so it is stored.
        String page = String.valueOf(value);
        if (StrUtil.isNotBlank(page)) {
            RequestContextUtils.setRunningParam(PAGE_KEY, page);
        }
    }

    protected String getCurrentPage() {
        return RequestContextUtils.getRunningParam(PAGE_KEY);
    }

    protected void setLastPage(boolean lastPage) {
        RequestContextUtils.setRunningParam(LAST_PAGE_KEY, String.valueOf(lastPage));
    }

    protected boolean isLastPage() {
        // Before setLastPage has been called the param is null, and Boolean.parseBoolean(null)
        // returns false.
        return Boolean.parseBoolean(RequestContextUtils.getRunningParam(LAST_PAGE_KEY));
    }

    /**
     * 银行间隔配置 业务接口需要复写
     */
    public long getBankInterval() {
        // The default of 0 means calls are spaced by at least one millisecond. Subclasses return a
        // larger value in milliseconds to space out bank calls.
        return 0;
    }

}
