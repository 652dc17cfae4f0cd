/*
 * Common path of the web API entries. The platform's parameter map is turned back into JSON text.
 * Its header is parsed with the customer forced to the platform tenant, and a thread context is
 * opened from that header. The subclass's doBiz then handles the same JSON text. Every outcome
 * becomes an ApiResult, and the context is removed in every case so it never outlives the request
 * on this thread.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * Web API 入口的公共流程
 * 平台传入的参数即请求报文（header + body）：建立请求上下文，交给子类按业务名分发，应答包装为 ApiResult
 */
public abstract class BaseService {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BaseService.class);

    public ApiResult service(Map<String, Object> map) {
        RequestContext requestContext = RequestContext.get();
        EBRequestEnhance ebRequestEnhance = new EBRequestEnhance(requestContext.getTenantId(), requestContext.getUserId());
        try {
            String request = JSON.toJSONString(map);
            // The header is read through the generic EBRequest before the subclass parses the full
            // type. A request without a header gets an empty one.
            EBHeader header = getRequest(EBRequest.class, request, ebRequestEnhance).getHeader();
            openContext(header);
            EBResponse response = doBiz(request, ebRequestEnhance);
            // A response without its own header echoes the request header, which carries the
            // tenant as customer.
            if (response.getHeader() == null) {
                response.setHeader(header);
            }
            return ApiResult.success(response);
        } catch (EBBaseException e) {
            logger.error("业务处理失败：" + e.getMessage());
            return ApiResult.fail(e.getErrorCode(), e.getMessage());
        } catch (RuntimeException e) {
            logger.error("业务处理出现异常", e);
            return ApiResult.fail(e.getMessage());
        } finally {
            EBContext.removeContext();
        }
    }

    /**
     * 按请求头建立本线程的请求上下文，有前置机时加载其银企连接参数
     */
    public static void openContext(EBHeader header) {
        // Both sequence IDs are freshly generated for each context, while the request sequence ID
        // is copied from the header for logging.
        EBContext context = EBContext.builder()
                .createTime(System.currentTimeMillis())
                .customID(header.getCustomID())
                .requestSeqID(header.getRequestSeqID())
                .bizName(header.getBizName())
                .subBizName(header.getSubBizName())
                .bankVersionID(header.getBankVersionID())
                .bankLoginID(header.getBankLoginID())
                .bizSeqID(Sequence.gen18Sequence())
                .logBizSeqID(Sequence.gen18Sequence())
                .logRequestSeqID(header.getRequestSeqID())
                .build();
        EBContext.setContext(context);
        // Parameters are loaded only when the header names a bank login.
        if (header.getBankLoginID() != null) {
            EBContext.initParameter();
        }
    }

    /**
     * 把请求报文解析为业务请求，客户取平台的租户，不取报文中的值
     */
    protected <T extends EBRequest> T getRequest(Class<T> clazz, String request, EBRequestEnhance ebRequestEnhance) {
        T ebRequest = JSON.parseObject(request, clazz);
        if (ebRequest.getHeader() == null) {
            ebRequest.setHeader(new EBHeader());
        }
        // Overwrites any customer ID sent in the request, so the customer always equals the
        // platform tenant.
        ebRequest.getHeader().setCustomID(ebRequestEnhance.getCustomID());
        return ebRequest;
    }

    /**
     * The subclass handles the request text, and the context is already open when it runs.
     */
    abstract EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance);
}
