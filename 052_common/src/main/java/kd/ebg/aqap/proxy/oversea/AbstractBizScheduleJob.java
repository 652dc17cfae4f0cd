package kd.ebg.aqap.proxy.oversea;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * 境外银行的调度任务：平台的调度按计划调用 execute，任务为其银行版本下载并处理银行文件
 */
public abstract class AbstractBizScheduleJob {

    /**
     * 本任务所属的银行版本
     */
    public abstract String getBankVersion();

    /**
     * 调度执行入口
     *
     * @param requestContext 平台请求上下文（租户等）
     * @param map            调度参数
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
