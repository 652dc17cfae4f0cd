/*
 * Gives scheduled calls the setup the web entry would: the header's customer becomes the platform
 * tenant, a thread context is opened from the header, the call runs under the front-end lock, and
 * the context is removed afterwards even if the call throws.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.mservice.impl.BaseService;

/**
 * 调度直接调用的业务服务（没有 Web API）：按请求头建立请求上下文，客户取平台的租户，持前置机锁调用银行
 */
final class ScheduledCall {
    private ScheduledCall() {
    }

    static <T> T run(EBHeader header, Supplier<T> bankCall) {
        header.setCustomID(RequestContext.get().getTenantId());
        BaseService.openContext(header);
        try {
            return FepLock.call(bankCall);
        } finally {
            EBContext.removeContext();
        }
    }
}
