package kd.ebg.aqap.common.framework.properties;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 系统参数配置
 * 不属于某个银行的参数，保存在业务属性表的 "SYSTEM" 对象下
 */
public class SystemPropertyConfig extends PropertyConfig {

    /**
     * Saved system-level values are read under this object name, for both the object and the group
     * argument of readValue.
     */
    static final String OBJECT_NAME = "SYSTEM";

    /**
     * 调度日志是否开启
     */
    private static final PropertyConfigItem SCHEDULE_LOG_OPEN = PropertyConfigItem.builder()
            .key("schedule_log_open")
            .mlName(new MultiLangEnumBridge("调度日志是否开启", "SystemPropertyConfig_0", "ebg-aqap-common"))
            .mlDesc(Collections.singletonList(new MultiLangEnumBridge("定时调度执行时是否记录调度日志", "SystemPropertyConfig_1", "ebg-aqap-common")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Only the schedule log item is listed, and singletonList is immutable, so callers cannot
        // add items to the returned list.
        return Collections.singletonList(SCHEDULE_LOG_OPEN);
    }

    /**
     * 调度日志是否开启：取当前客户保存的值，再取系统的值，都没有时为否
     * It can be called before a request context exists, so the customer comes from the platform's
     * request context when the EB context is not set.
     */
    public static boolean isScheduleLogOpen() {
        // With no saved value parseBoolean gives false, the item's default.
        return Boolean.parseBoolean(PropertyConfigItem.readValue(getCustomID(), OBJECT_NAME, OBJECT_NAME, SCHEDULE_LOG_OPEN.getKey()));
    }

    /**
     * The EB context's customer wins. Otherwise the platform request's tenant ID is used, and with
     * neither context the customer is null.
     */
    private static String getCustomID() {
        EBContext context = EBContext.getContext();
        if (context != null) {
            return context.getCustomID();
        }
        RequestContext requestContext = RequestContext.get();
        return requestContext == null ? null : requestContext.getTenantId();
    }
}
