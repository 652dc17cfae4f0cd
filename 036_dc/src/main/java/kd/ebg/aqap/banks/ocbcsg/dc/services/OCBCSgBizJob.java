/*
 * Scheduled job that picks an enabled login of this bank version for the current tenant, builds a
 * download context and fetches the bank's files. It then submits three handlers built from that
 * same context to a thread pool.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.threads.ThreadPool;
import kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_MT940_Handler;
import kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_MT942_Handler;
import kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_PAY_ACK_Handler;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.business.payment.pool.EBThreadPools;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.properties.SystemPropertyConfig;
import kd.ebg.aqap.common.model.BankLogin;
import kd.ebg.aqap.common.model.repository.BankLoginRepository;
import kd.ebg.aqap.common.utils.CollectionUtil;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractBizHandler;
import kd.ebg.aqap.proxy.oversea.AbstractBizScheduleJob;

import org.slf4j.MDC;

public class OCBCSgBizJob extends AbstractBizScheduleJob {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSgBizJob.class);

    @Override
    public String getBankVersion() {
        return "OCBCSG_DC";
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The tenant comes from the thread's RequestContext, not from the requestContext
        // parameter.
        String customID = RequestContext.get().getTenantId();

        MDC.put("schedule", "true");
        MDC.put("scheduleLog", String.valueOf(SystemPropertyConfig.isScheduleLogOpen()));

        logger.info("开始执行华侨银行定时调度");
        BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        List<BankLogin> lists = bankLoginRepository.findEnableByBankVersionIdAndCustomId(getBankVersion(), customID);
        // With no enabled login for this version and tenant, the job ends before any context is
        // set or file downloaded.
        if (CollectionUtil.isEmpty(lists)) {
            logger.info("华侨银行前置机配置未找到，调度不再执行");
            return;
        }

        // Only the first enabled login is used; any others are ignored on this run.
        BankLogin bankLogin = lists.get(0);
        // Each run gets fresh business and log sequence IDs, an empty request sequence ID and the
        // current time as the log request ID.
        EBContext context = EBContext.builder()
                .createTime(System.currentTimeMillis())
                .customID(customID)
                .requestSeqID("")
                .bizName("downloadFile")
                .subBizName("downloadFile")
                .bankVersionID(getBankVersion())
                .bankLoginID(bankLogin.getKey().getBankLoginId())
                .bizSeqID(Sequence.gen18Sequence())
                .logBizSeqID(Sequence.gen18Sequence())
                .logRequestSeqID(String.valueOf(System.currentTimeMillis()))
                .schedule(true)
                .build();

        // The context is installed and initialised first, and downloadOcbcFile returns before any
        // handler is submitted.
        EBContext.setContext(context);
        EBContext.initParameter();
        OcbcUtil.downloadOcbcFile(getBankVersion());

        List<AbstractBizHandler> handlers = init(context);
        // Submission does not wait: execute returns while handlers may still be running, and the
        // pool is looked up by tenant and version for each handler.
        handlers.forEach(handler -> {
            ThreadPool overseaThreadPool = EBThreadPools.getOverseaThreadPool(customID, getBankVersion());
            overseaThreadPool.execute(handler);
        });

    }

    /**
     * The list order is the submission order, not necessarily the run order.
     */
    private List<AbstractBizHandler> init(EBContext context) {
        OCBCSG_DC_PAY_ACK_Handler ocbcsg_dc_pay_ack_handler = new OCBCSG_DC_PAY_ACK_Handler(context);
        OCBCSG_DC_MT940_Handler ocbcsg_dc_mt940_handler = new OCBCSG_DC_MT940_Handler(context);
        OCBCSG_DC_MT942_Handler ocbcsg_dc_mt942_handler = new OCBCSG_DC_MT942_Handler(context);
        return Lists.newArrayList(
                ocbcsg_dc_pay_ack_handler,
                ocbcsg_dc_mt940_handler,
                ocbcsg_dc_mt942_handler
        );
    }

}
